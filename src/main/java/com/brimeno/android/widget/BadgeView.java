/*
 * Builds a round, filled count label in code. When the target already has a parent, the target is
 * wrapped in a new FrameLayout at the same child index with the same layout params, and the badge
 * is pinned top-end above it. The badge starts GONE; callers set its text and switch it with show
 * and hide.
 */
package com.brimeno.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown over the top right corner of its target view. It takes the target's place in
 * the target's parent, inside a frame that holds both.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(12);
        setGravity(Gravity.CENTER);
        // Padding and minimum width are dp values scaled by density: at density 2 the side padding
        // is 8 px and the badge is at least 40 px wide, so a single digit still gives a round
        // shape.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setMinWidth((int) (20 * getResources().getDisplayMetrics().density));
        setVisibility(View.GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        // With no parent nothing is wrapped and the badge stays outside any layout, so show has no
        // visible effect.
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            // The target has to leave its parent before frame.addView, because a view can have
            // only one parent.
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(target);
            frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            // Reusing the old index and params puts the frame in the target's former slot with its
            // size and margins.
            parent.addView(frame, index, params);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
