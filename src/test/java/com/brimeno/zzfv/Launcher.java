/*
 * Runs the app by hand against local replacement servers rather than checking anything. The static
 * block starts the servers and publishes their addresses as system properties. start() then sets
 * the download folder and the sign-in, opens the chosen section, and dumps the screen both as text
 * and as a PNG. The two parts share only the data folder, passed through the "launcher.data"
 * property. It runs under Robolectric with native graphics, so drawing the decor view produces
 * real pixels.
 */
package com.brimeno.zzfv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.brimeno.stubs.GraphApiServer;
import com.brimeno.stubs.RestServer;
import com.brimeno.zzfv.conf.SettingsConf;
import com.facebook.AccessToken;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start (not a test): mvn test -Dtest=Launcher [-Ddata=FOLDER] [-Dtoken=TOKEN]
 * [-Dsection=library|myvideos|pages|friends]. Starts the Graph API and REST replacement servers on
 * FOLDER (none: empty data), points the app at them, launches MainActivity as a phone does, prints
 * what the screen shows and writes it to target/screen.png. FOLDER/library, when there, is the
 * download folder; a token of FOLDER/graph.json signs its user in, any other token signs in
 * nobody the server knows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    static {
        // The servers are started once, when the class is initialized, so the properties are set
        // before start() builds MainActivity.
        try {
            String data = System.getProperty("data", "");
            // Without -Ddata a fresh, empty temporary folder is used, so both servers start with
            // no data.
            File dir = data.isEmpty() ? Files.createTempDirectory("zzfv-data").toFile() : new File(data).getAbsoluteFile();
            GraphApiServer graph = (GraphApiServer) new GraphApiServer(dir).start();
            RestServer rest = (RestServer) new RestServer(dir).start();
            System.setProperty("facebook.graph.url", graph.getUrl());
            // The standard http.proxyHost and http.proxyPort properties send plain-HTTP requests
            // through the REST replacement server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(rest.getPort()));
            System.setProperty("launcher.data", dir.getPath());
            System.out.println("Graph API replacement on " + graph.getUrl() + ", REST replacement on " + rest.getUrl());
        } catch (Exception e) {
            // A static initializer can't throw checked exceptions, so any start-up failure is
            // wrapped and fails the class load.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("launcher.data"));
        File library = new File(dir, "library");
        if (library.isDirectory()) {
            // A library subfolder becomes the download folder; without one the app keeps its own
            // cache path.
            new SettingsConf(RuntimeEnvironment.getApplication()).setCachePath(library.getPath());
        }
        String token = System.getProperty("token");
        File graphData = new File(dir, "graph.json");
        if (token != null && graphData.isFile()) {
            // graph.json's "tokens" object maps each token to a user id; optString falls back to
            // "unknown", so an unlisted token still signs in, as a user the server doesn't know.
            JSONObject tokens = new JSONObject(new String(Files.readAllBytes(graphData.toPath()), StandardCharsets.UTF_8)).getJSONObject("tokens");
            // The token expires 86400000 ms (one day) after now, so it stays valid for the whole
            // run.
            AccessToken.setCurrentAccessToken(new AccessToken(token, tokens.optString(token, "unknown"), new Date(System.currentTimeMillis() + 86400000L)));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        String section = System.getProperty("section", "library");
        int[] sections = { R.id.slidemenu_library, R.id.slidemenu_myvideos, R.id.slidemenu_pages, R.id.slidemenu_fridends };
        // indexOf gives 0 for library and -1 for an unknown name; both leave the library showing,
        // since only an index above 0 selects a section.
        int index = java.util.Arrays.asList("library", "myvideos", "pages", "friends").indexOf(section);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        if (index > 0) {
            // as a person does it: open the drawer, tap the section; the drawer slides shut
            drawerLayout.openDrawer(GravityCompat.START, false);
            activity.onNavigationItemSelected(drawer.findItem(sections[index]));
        }
        // 60 rounds of 50 ms make about three seconds: computeScroll advances the drawer's closing
        // slide, the looper runs its posted work, and the sleep lets background loads finish.
        for (int i = 0; i < 60; i++) {
            drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < drawer.size(); i++) {
            items.append(i > 0 ? ", " : "").append(drawer.getItem(i).getTitle());
        }
        System.out.println("Drawer: " + items);
        View content = activity.findViewById(R.id.fragment_container);
        SuperRecyclerView list = content.findViewById(R.id.list);
        if (list != null && list.getRecyclerView().getChildCount() > 0) {
            for (int i = 0; i < list.getRecyclerView().getChildCount(); i++) {
                View row = list.getRecyclerView().getChildAt(i);
                // The length and message labels may be absent from a row, so the printed line
                // includes them only when present.
                TextView title = row.findViewById(R.id.lbl_title);
                TextView length = row.findViewById(R.id.lbl_timelength);
                TextView message = row.findViewById(R.id.lbl_message);
                System.out.println("Row: " + title.getText() + (length != null ? " | " + length.getText() : "")
                        + (message != null ? " | " + message.getText() : ""));
            }
        } else if (list != null) {
            System.out.println("Empty: " + ((TextView) list.getEmptyView().findViewById(android.R.id.title)).getText());
        }
        // A dialog still showing after the wait, such as an error, is printed from its message
        // view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + (message != null ? message.getText() : ""));
        }

        View decor = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 480×800 pixels to match the bitmap
        // before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
