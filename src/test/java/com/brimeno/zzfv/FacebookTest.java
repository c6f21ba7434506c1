/*
 * Exercises the sections that need sign-in (My Videos, Pages, Friends), VideosActivity and a video
 * row's quality choice, all served by the Graph API replacement that AppTestBase provides as
 * graph. signIn sets the current AccessToken for the user the server knows as u1. A token the
 * server rejects is used to reach the error path. The small helpers find a drawer item, the list's
 * RecyclerView, its item count and the empty view's text, and menu selects a toolbar action and
 * then runs the main looper. Lists load in the background, so each check waits through settle for
 * the count it expects.
 */
package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.brimeno.android.VideoPlayerActivity;
import com.brimeno.android.VideoPlayerFragment;
import com.brimeno.android.download.DownloadService;
import com.brimeno.zzfv.fb.VideoItemAdapter;
import com.brimeno.zzfv.view.MyVideosFragment;
import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.widget.ProfilePictureView;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Facebook sections against the Graph API replacement server.
 */
public class FacebookTest extends AppTestBase {

    private static MenuItem drawerItem(MainActivity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    private static RecyclerView list(Activity activity) {
        return ((SuperRecyclerView) activity.findViewById(R.id.list)).getRecyclerView();
    }

    /**
     * Returns -1 while no adapter is set, so a wait for a count of 0 can't pass before the list
     * has loaded anything.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() != null ? list.getAdapter().getItemCount() : -1;
    }

    private static void menu(Activity activity, int id) {
        // Calls onMenuItemSelected with the options-panel feature, the same route a tap on a
        // toolbar action takes.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id));
        idle();
    }

    private static String emptyText(Activity activity) {
        return ((TextView) ((SuperRecyclerView) activity.findViewById(R.id.list)).getEmptyView().findViewById(android.R.id.title)).getText().toString();
    }

    @Test
    public void aSectionThatNeedsLoginStartsItAndOpensAfterIt() {
        MainActivity activity = launch();
        ProfilePictureView picture = activity.findViewById(R.id.image_user_logo);
        activity.onNavigationItemSelected(drawerItem(activity, R.id.slidemenu_myvideos));
        // With no token the section can't open, so the app starts the login activity for a result
        // with the SDK's login request code, and the library stays in place.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login.requestCode);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof com.brimeno.zzfv.view.LibraryFragment);

        signIn();
        // The drawer's profile picture follows the current token as soon as it changes.
        assertEquals("u1", picture.getProfileId());
        // Only the login result, delivered with RESULT_OK, opens the section that was asked for.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyVideosFragment);

        // The login/logout item clears the token and, with it, the picture's profile id.
        activity.findViewById(R.id.slidemenu_loginout).performClick();
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(picture.getProfileId());
    }

    /**
     * Signed in, My Videos shows the first page of ten, then the list asks for more as it shows its
     * end.
     */
    private MainActivity openMyVideos() {
        signIn();
        MainActivity activity = launch();
        activity.onNavigationItemSelected(drawerItem(activity, R.id.slidemenu_myvideos));
        idle();
        final RecyclerView rows = list(activity);
        // 12 is the count once both the first page and the extra load at the list's end are in.
        settle(() -> count(rows) == 12);
        return activity;
    }

    @Test
    public void myVideosPageTheUploadsSwitchTypeAndShowErrors() {
        MainActivity activity = openMyVideos();
        final RecyclerView rows = list(activity);
        assertEquals("Video 1|1:16", rows(rows).get(0));
        assertEquals("Party|1:17", rows(rows).get(1));

        MyVideosFragment fragment = (MyVideosFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        SuperRecyclerView list = activity.findViewById(R.id.list);
        // Asking for more with the progress shown and all 12 items loaded must end with the
        // progress hidden and no new items, as there are no further pages.
        list.showMoreProgress();
        fragment.onMoreAsked(12, 1, 11);
        settle(() -> list.getMoreProgressView().getVisibility() == View.GONE);
        assertEquals(12, count(rows));

        // Switching to tagged videos replaces the list with the single tagged video, whose first
        // quality carries the URL the server gave.
        menu(activity, R.id.action_vtype_tags);
        settle(() -> count(rows) == 1);
        assertEquals("Tagged|0:09", rows(rows).get(0));
        assertEquals("https://127.0.0.1/v13.mp4", ((VideoItemAdapter) rows.getAdapter()).getItems().get(0).getQalities()[0].getUrl());
        menu(activity, R.id.action_vtype_uploaded);
        settle(() -> count(rows) == 12);

        // The server rejects this token, so the refresh clears the list and the empty view shows
        // the server's error message.
        AccessToken.setCurrentAccessToken(new AccessToken("bad", "u1", new Date(System.currentTimeMillis() + 60000)));
        fragment.onRefresh();
        settle(() -> count(rows) == 0 && emptyText(activity).equals("Invalid OAuth access token."));
        // asking again after the failed first page loads the first page
        signIn();
        fragment.onMoreAsked(0, 0, 0);
        settle(() -> count(rows) >= 10);
    }

    @Test
    public void pagesAndFriendsListFilterAndOpenTheOwnersVideos() throws Exception {
        signIn();
        MainActivity activity = launch();
        // Each pair is a drawer item and the number of entries its section should list; the loop
        // runs the same checks on Pages and then on Friends.
        int[][] sections = { { R.id.slidemenu_pages, 55 }, { R.id.slidemenu_fridends, 52 } };
        String[] firsts = { "1. Cats Daily", "1. Bob" };
        String[] ids = { "p1", "f1" };
        for (int s = 0; s < 2; s++) {
            final int all = sections[s][1];
            activity.onNavigationItemSelected(drawerItem(activity, sections[s][0]));
            idle();
            final RecyclerView rows = list(activity);
            settle(() -> count(rows) == all);
            assertEquals(firsts[s], rows(rows).get(0));
            // a row bound again before the picture of its earlier owner (the 30th) arrives keeps its own
            RecyclerView.ViewHolder holder = rows.getChildViewHolder(rows.getChildAt(0));
            // Binding the holder to position 29 starts that owner's picture load; binding it to 0
            // right after must keep the position-0 picture when the late one arrives.
            rows.getAdapter().onBindViewHolder(holder, 29);
            rows.getAdapter().onBindViewHolder(holder, 0);
            TextView title = holder.itemView.findViewById(R.id.lbl_title);
            Drawable picture = title.getCompoundDrawables()[0];
            // About a second of looper and real time lets the picture for position 29 finish
            // before the check.
            for (int i = 0; i < 50; i++) {
                idle();
                Thread.sleep(20);
            }
            assertSame(picture, title.getCompoundDrawables()[0]);

            SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
            // Typing without submitting only fills the suggestions: 2 pages match "cat" and 4
            // friends match "friend 5".
            search.setQuery(s == 0 ? "cat" : "friend 5", false);
            assertEquals(s == 0 ? 2 : 4, search.getSuggestionsAdapter().getCursor().getCount());
            // Submitting the same query filters the list itself to that many rows; clearing the
            // query brings back all entries.
            search.setQuery(s == 0 ? "cat" : "friend 5", true);
            settle(() -> count(rows) == (all == 55 ? 2 : 4));
            search.setQuery("", false);
            settle(() -> count(rows) == all);

            rows.getChildAt(0).performClick();
            Intent videos = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideosActivity.class.getName(), videos.getComponent().getClassName());
            assertEquals(ids[s], videos.getStringExtra(VideosActivity.EXTRA_OWNER_ID));
            // Rows are numbered, as in "1. Cats Daily", so substring(3) drops "1. " and leaves the
            // owner's name carried in the extra.
            assertEquals(firsts[s].substring(3), videos.getStringExtra(VideosActivity.EXTRA_OWNER_NAME));
        }
    }

    @Test
    public void videosActivityPagesTheOwnersVideosAndGoesUp() {
        signIn();
        // The owner id and name normally come from a tapped Pages or Friends row; here they are
        // set directly.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(VideosActivity.EXTRA_OWNER_ID, "p1").putExtra(VideosActivity.EXTRA_OWNER_NAME, "Cats Daily");
        intent.setClassName("com.brimeno.zzfv", VideosActivity.class.getName());
        VideosActivity activity = Robolectric.buildActivity(VideosActivity.class, intent).setup().get();
        assertEquals("Videos of Cats Daily", activity.getSupportActionBar().getSubtitle());
        final RecyclerView rows = list(activity);
        // The owner's uploads load on their own once the activity is set up.
        settle(() -> count(rows) == 12);

        // This activity's toolbar has the id action_bar, not toolbar, so the menu helper can't be
        // used here.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_vtype_tags));
        // This owner has no tagged videos, so the list empties and shows the empty tip rather than
        // an error.
        settle(() -> count(rows) == 0 && emptyText(activity).equals("Nothing here yet"));

        // Up goes to the parent that the manifest names
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void aVideoRowOpensTheQualityChoiceToPlayOrDownload() {
        MainActivity activity = openMyVideos();
        final RecyclerView rows = list(activity);

        rows.getChildAt(0).performClick();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ListView qualities = (ListView) shadowOf(choice).getView();
        // The dialog's list adapter builds the first quality's row; its cache button shows the
        // file name and size.
        View row = qualities.getAdapter().getView(0, null, qualities);
        assertEquals("Video 1.mp4 (4.0 KB)", ((TextView) row.findViewById(R.id.btn_cache)).getText().toString());

        row.findViewById(R.id.btn_play).performClick();
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Play fills the player's static playlist with the chosen quality's URL and the video's
        // file name as title before starting the player.
        assertEquals(graph.getUrl() + "/v1.mp4", VideoPlayerFragment.Playlist.sVideos.get(0).getUrl());
        assertEquals("Video 1.mp4", VideoPlayerFragment.Playlist.sVideos.get(0).getTitle());

        row.findViewById(R.id.btn_cache).performClick();
        // Cache adds one download at once; the confirming snackbar shows only after the looper
        // runs.
        assertEquals(1, DownloadService.getDownloadManager(activity).getDownloadListCount());
        idle();
        assertEquals("Download added", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }
}
