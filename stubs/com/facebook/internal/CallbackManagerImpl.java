// Stand-in for the Facebook SDK's CallbackManagerImpl: its request codes; no callback is registered
// with it, so a result is never its own.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

public final class CallbackManagerImpl implements CallbackManager {

    private static final int REQUEST_CODE_BASE = 0xface;

    public enum RequestCodeOffset {
        Login(0);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return REQUEST_CODE_BASE + offset;
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
