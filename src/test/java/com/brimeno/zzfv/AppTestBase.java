package com.brimeno.zzfv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    protected static File serverData;
    protected static GraphApiServer graph;
    protected static RestServer rest;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File cacheDir;

    @BeforeClass
    public static void startServers() throws Exception {
        if (graph != null) {
            return;
        }
        serverData = Files.createTempDirectory("zzfv-servers").toFile();
        write(new File(serverData, "rest.json"), "{\"apps\": {\"zzfv\": {"
                + "\"versions\": [{\"versionCode\": 10, \"versionName\": \"1.0.0\", \"file\": \"zzfv.apk\"}],"
                + "\"ad\": {\"adProvider\": 5, \"adAmazonKey\": \"\", \"adBudizzKey\": \"inter-unit\", \"adMobKey\": \"banner-unit\"}}}}");
        write(new File(serverData, "graph.json"), "{\"tokens\": {\"tok-ann\": \"u1\"}, \"objects\": {"
                + "\"u1\": {\"name\": \"Ann\", \"picture\": \"/ann.png\", \"friends\": [\"u2\", \"u3\"], \"likes\": [\"p1\", \"p2\", \"p3\"],"
                + " \"uploaded\": [\"v1\", \"v2\", \"v3\"], \"tagged\": [\"v4\"]},"
                + "\"u2\": {\"name\": \"Bob\", \"picture\": \"/bob.png\", \"uploaded\": [\"v4\"]},"
                + "\"u3\": {\"name\": \"Cid\", \"picture\": \"/cid.png\"},"
                + "\"p1\": {\"name\": \"Cats Daily\", \"picture\": \"/p1.png\", \"uploaded\": [\"v1\"]},"
                + "\"p2\": {\"name\": \"Dogs\", \"picture\": \"/p2.png\"},"
                + "\"p3\": {\"name\": \"Catamarans\", \"picture\": \"/p3.png\"},"
                + "\"v1\": {\"title\": \"Beach\", \"picture\": \"/v1.png\", \"source\": \"/v1.mp4\", \"updated_time\": \"2026-01-02 10:00:00\", \"length\": 75},"
                + "\"v2\": {\"description\": \"Party\", \"picture\": \"/v1.png\", \"source\": \"/v1.mp4\", \"updated_time\": \"2026-01-03 10:00:00\", \"length\": 3725},"
                + "\"v3\": {\"title\": \"Snow\", \"picture\": \"/v1.png\", \"source\": \"/v1.mp4\", \"updated_time\": \"2026-01-04 10:00:00\", \"length\": 5},"
                + "\"v4\": {\"title\": \"Tagged\", \"picture\": \"/v1.png\", \"source\": \"/v1.mp4\", \"updated_time\": \"2026-01-05 10:00:00\", \"length\": 9}}}");
        Files.write(new File(serverData, "v1.mp4").toPath(), new byte[4096]);
        graph = (GraphApiServer) new GraphApiServer(serverData).start();
        rest = (RestServer) new RestServer(serverData).start();
        System.setProperty("facebook.graph.url", graph.getUrl());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(rest.getPort()));
    }

    protected static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void useCacheFolder() throws Exception {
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
        System.setProperty("http.proxyPort", String.valueOf(rest.getPort()));
    }

    protected static void signIn() {
        AccessToken.setCurrentAccessToken(new AccessToken("tok-ann", "u1", new java.util.Date(System.currentTimeMillis() + 3600000)));
    }

    protected MainActivity launch() {
        return launch(null);
    }

    protected MainActivity launch(Intent intent) {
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
                Thread.currentThread().interrupt();
            }
        }
        idle();
        assertTrue("the screen did not settle", condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The rows that a list shows, as "title|length" (length only where the row has one).
     */
    protected static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.lbl_title);
            TextView length = row.findViewById(R.id.lbl_timelength);
            rows.add(title.getText() + (length != null ? "|" + length.getText() : ""));
        }
        return rows;
    }
}
