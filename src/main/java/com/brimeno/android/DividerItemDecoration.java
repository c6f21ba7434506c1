/*
 * Adds nothing to the support library's DividerItemDecoration; the constructor just forwards the
 * context and orientation.
 */
package com.brimeno.android;

import android.content.Context;

/**
 * The list divider between rows: the support library's decoration under the name the screens use.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
