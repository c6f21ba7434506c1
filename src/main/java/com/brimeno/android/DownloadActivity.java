/*
 * Hosts DownloadFragment as the activity's whole content.
 */
package com.brimeno.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows DownloadFragment, which closes this screen once its list is empty.
 */
public class DownloadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding another would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DownloadFragment())
                    .commit();
        }
    }
}
