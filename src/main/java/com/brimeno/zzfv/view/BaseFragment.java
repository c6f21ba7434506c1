/*
 * Base for the app's fragments: messages sent to messageHandler reach dispatchMessage only while
 * the fragment is attached, and subclasses override the empty hooks for back press, search, query
 * and refresh.
 */
package com.brimeno.zzfv.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    
    public static final String ARGS_POSITION = "com.brimeno.zzfv.view.ARGS_POSITION";
    
    protected Handler messageHandler;
    
    public BaseFragment() {
        // The no-argument Handler binds to the Looper of the thread that constructs the fragment.
        messageHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive after the fragment is detached are dropped, so subclasses
                // never update views they no longer have.
                if (isAdded()) {
                    BaseFragment.this.dispatchMessage(msg);
                }
            }
        };
    }
    
    protected void dispatchMessage(Message msg) {
    }
    
    public int getPosition() {
        // Expects an arguments Bundle to have been set; a missing key yields 0.
        return getArguments().getInt(ARGS_POSITION, 0);
    }
    
    public boolean isNeedLogin() {
        return true;
    }
    
    public boolean onBackPressed() {
        return false;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    public boolean onSearchRequested() {
        return false;
    }
    
    public void performQuery(String query) {
    }
    
    public void performRefresh() {
    }
}
