// Stand-in for the Facebook SDK's FacebookSdk: nothing to set up; the Graph base URL is taken from the system property facebook.graph.url (Facebook's own by default).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * Empty, unlike the SDK, which needs an app id here.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static String getGraphBaseUrl() {
        return System.getProperty("facebook.graph.url", "https://graph.facebook.com");
    }
}
