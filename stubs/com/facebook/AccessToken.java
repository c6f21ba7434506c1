// Stand-in for the Facebook SDK's AccessToken (a sign-in service): nobody is signed in until a
// test's or a try's own call sets a token with setCurrentAccessToken.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Tells every tracking AccessTokenTracker when the token changes.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        // Trackers are called at once on the caller's thread, unlike the SDK, which notifies them
        // through a local broadcast.
        if (old != accessToken) {
            for (AccessTokenTracker tracker : new ArrayList<>(AccessTokenTracker.TRACKERS)) {
                tracker.onCurrentAccessTokenChanged(old, accessToken);
            }
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
