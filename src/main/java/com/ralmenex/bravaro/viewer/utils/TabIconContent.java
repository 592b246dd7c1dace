/*
 * Switches one tab icon between two drawables; the caller decides which to show by calling enable
 * or disable.
 */
package com.ralmenex.bravaro.viewer.utils;

import android.widget.ImageView;

/**
 * A tab's icon view with the drawable it shows while its tab is selected and the one it shows
 * otherwise.
 */
public class TabIconContent {
    private ImageView icon;
    private int enabledDrawable;
    private int disabledDrawable;

    public TabIconContent(ImageView icon, int enabledDrawable, int disabledDrawable) {
        this.icon = icon;
        this.enabledDrawable = enabledDrawable;
        this.disabledDrawable = disabledDrawable;
    }

    /**
     * No state is kept, so calling enable twice just sets the same resource again.
     */
    public void enable() {
        icon.setImageResource(enabledDrawable);
    }

    public void disable() {
        icon.setImageResource(disabledDrawable);
    }
}
