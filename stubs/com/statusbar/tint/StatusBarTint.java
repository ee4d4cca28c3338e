/*
 * Stand-in for com.statusbar.tint.StatusBarTint, which no registry serves. It holds only what
 * UtilsPlugin calls and hands each call on to SystemBarTintManager's status-bar tint.
 */
package com.statusbar.tint;

import android.app.Activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class StatusBarTint {

    private final SystemBarTintManager manager;

    public StatusBarTint(Activity activity) {
        manager = new SystemBarTintManager(activity);
    }

    public void setTintEnabled(boolean enabled) {
        manager.setStatusBarTintEnabled(enabled);
    }

    public void setTintColor(int color) {
        manager.setStatusBarTintColor(color);
    }
}
