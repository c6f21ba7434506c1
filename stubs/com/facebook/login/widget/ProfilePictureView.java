// Stand-in for the Facebook SDK's ProfilePictureView: a plain placeholder picture, blue for a
// signed-in user's id and grey without one.
package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

    private String profileId;

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProfileId(null);
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
        // Only a color; the SDK's view downloads the profile picture.
        setBackgroundColor(profileId != null ? Color.rgb(0x19, 0x76, 0xD2) : Color.GRAY);
    }
}
