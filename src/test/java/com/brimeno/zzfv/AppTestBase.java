/*
 * Base for whole-app Robolectric tests that run MainApplication. startServers writes the fixture
 * data, a blank video and two pictures into a temp folder once per JVM, starts the Graph API and
 * REST servers on it and points the Graph URL property and the http proxy at them. Each test gets
 * its own cache folder through SettingsConf, and resetStatics restores shared static state
 * afterwards. Subclasses call installZZPlayer or signIn as they need, launch MainActivity, wait
 * with settle or idle and read lists through rows.
 */
package com.brimeno.zzfv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brimeno.android.VideoPlayerFragment;
import com.brimeno.stubs.GraphApiServer;
import com.brimeno.stubs.RestServer;
import com.brimeno.zzfv.conf.DeployConf;
import com.brimeno.zzfv.conf.SettingsConf;
import com.facebook.AccessToken;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as a phone runs it: MainApplication from the manifest, the Graph API and REST
 * replacement servers on 127.0.0.1 (the Graph setting and the http proxy point at them).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so every subclass in the run shares one pair of servers and one data folder.
     */
    protected static File serverData;
    protected static GraphApiServer graph;
    protected static RestServer rest;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File cacheDir;

    @BeforeClass
    public static void startServers() throws Exception {
        // JUnit runs @BeforeClass once per test class, so a non-null graph keeps later classes
        // from starting a second pair of servers.
        if (graph != null) {
            return;
        }
        serverData = Files.createTempDirectory("zzfv-servers").toFile();
        // The REST data lists a single release with version code 10, plus the ad settings for the
        // zzfv app.
        write(new File(serverData, "rest.json"), "{\"apps\": {\"zzfv\": {"
                + "\"versions\": [{\"versionCode\": 10, \"versionName\": \"1.0.0\", \"file\": \"zzfv.apk\"}],"
                + "\"ad\": {\"adProvider\": 5, \"adAmazonKey\": \"\", \"adBudizzKey\": \"inter-unit\", \"adMobKey\": \"banner-unit\"}}}}");
        // u1 (Ann, token tok-ann) has 12 uploaded videos and one tagged, 55 liked pages and 52 friends;
        // p1 has the same 12 videos
        JSONObject objects = new JSONObject();
        JSONArray uploaded = new JSONArray();
        for (int i = 1; i <= 12; i++) {
            // Only v2 has a JSON null title; every uploaded video shares one source, and its
            // length is 75 + i, so 76 for v1 and 87 for v12.
            objects.put("v" + i, new JSONObject().put("title", i == 2 ? JSONObject.NULL : "Video " + i).put("description", "Party")
                    .put("picture", "/v.png").put("source", "/v1.mp4").put("updated_time", "2026-01-02 10:00:00").put("length", 75 + i));
            uploaded.put("v" + i);
        }
        objects.put("v13", new JSONObject().put("title", "Tagged").put("picture", "/v.png").put("source", "https://127.0.0.1/v13.mp4").put("length", 9));
        JSONArray likes = new JSONArray();
        for (int i = 1; i <= 55; i++) {
            // Only p1 to p3 get their own names, two of them starting with "Cat", and every page
            // lists the same 12 uploaded videos.
            objects.put("p" + i, new JSONObject().put("name", i == 1 ? "Cats Daily" : i == 2 ? "Dogs" : i == 3 ? "Catamarans" : "Page " + i)
                    .put("picture", i == 30 ? "/p30.png" : "/p.png").put("uploaded", uploaded));
            likes.put("p" + i);
        }
        JSONArray friends = new JSONArray();
        for (int i = 1; i <= 52; i++) {
            objects.put("f" + i, new JSONObject().put("name", i == 1 ? "Bob" : "Friend " + i).put("picture", i == 30 ? "/f30.png" : "/f.png"));
            friends.put("f" + i);
        }
        objects.put("u1", new JSONObject().put("name", "Ann").put("uploaded", uploaded).put("tagged", new JSONArray().put("v13"))
                .put("likes", likes).put("friends", friends));
        write(new File(serverData, "graph.json"), new JSONObject().put("tokens", new JSONObject().put("tok-ann", "u1"))
                .put("objects", objects).toString());
        // v1.mp4 is 4096 zero bytes, a file to download that holds no real video.
        Files.write(new File(serverData, "v1.mp4").toPath(), new byte[4096]);
        // the only pictures served: those of p30 and f30
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(serverData, "p30.png"));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(serverData, "f30.png"));
        // The result of start is cast back to the server type to reach getUrl and getPort.
        graph = (GraphApiServer) new GraphApiServer(serverData).start();
        rest = (RestServer) new RestServer(serverData).start();
        System.setProperty("facebook.graph.url", graph.getUrl());
        // http.proxyHost and http.proxyPort send the JVM's plain http requests through the REST
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(rest.getPort()));
    }

    protected static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void useCacheFolder() throws Exception {
        // A new folder for each test, set as the cache path, so files one test saves are not seen
        // by the next.
        cacheDir = folder.newFolder("ZZFVideo");
        new SettingsConf(RuntimeEnvironment.getApplication()).setCachePath(cacheDir.getPath());
    }

    /**
     * The app's static state outlives a test in the same sandbox: put it back as a new start has it.
     */
    @After
    public void resetStatics() {
        DeployConf.adConf.setAdProvider(65536);
        AccessToken.setCurrentAccessToken(null);
        VideoPlayerFragment.Playlist.reset();
        // A test may change http.proxyPort, so it is pointed back at the REST server here.
        System.setProperty("http.proxyPort", String.valueOf(rest.getPort()));
    }

    protected static void installZZPlayer() {
        PackageInfo zzPlayer = new PackageInfo();
        zzPlayer.packageName = DeployConf.ZZPLAYER_PACKAGE;
        // Only a package manager entry is added, with no APK behind it.
        zzPlayer.versionCode = 202;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(zzPlayer);
    }

    protected static void signIn() {
        // The token stays valid for one hour and is the one the Graph data maps to user u1.
        AccessToken.setCurrentAccessToken(new AccessToken("tok-ann", "u1", new java.util.Date(System.currentTimeMillis() + 3600000)));
    }

    protected MainActivity launch() {
        return launch(null);
    }

    protected MainActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume before the looper is idled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the main looper (and the frames) while background work ends, until the condition holds.
     */
    protected static void settle(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt sets the flag again and the polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        idle();
        assertTrue("the screen did not settle", condition.getAsBoolean());
    }

    protected static void idle() {
        // idleFor moves the looper's clock ahead by 50 ms, so posts delayed by up to that much
        // also run, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The rows that a list shows, as "title|length" (length only where the row has one).
     */
    protected static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only rows laid out as children are read, so rows scrolled away or not yet bound are not
        // returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.lbl_title);
            TextView length = row.findViewById(R.id.lbl_timelength);
            // A row without lbl_timelength gives only its title; every row must have lbl_title, or
            // getText throws a NullPointerException.
            rows.add(title.getText() + (length != null ? "|" + length.getText() : ""));
        }
        return rows;
    }
}
