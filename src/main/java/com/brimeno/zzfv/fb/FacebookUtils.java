/*
 * Holds two string constants used as video type values.
 */
package com.brimeno.zzfv.fb;

public class FacebookUtils {

    public static final String VIDEO_TYPE_UPLOADED = "uploaded";
    public static final String VIDEO_TYPE_TAGS = "tags";
}
