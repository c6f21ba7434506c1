/*
 * Hosts VideoPlayerFragment as the activity's whole content, with an Up arrow in the action bar
 * that closes the screen.
 */
package com.brimeno.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Shows VideoPlayerFragment full screen over the static Playlist; Up and Back leave it.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is added only on first creation, because a recreated activity gets its
        // fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new VideoPlayerFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The fragment gets the Up item before the activity finishes, and its return value is
            // ignored.
            getSupportFragmentManager().findFragmentById(android.R.id.content).onOptionsItemSelected(item);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
