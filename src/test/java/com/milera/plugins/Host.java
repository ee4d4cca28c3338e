/*
 * Lets Robolectric tests boot Cordova's CordovaActivity and reach its plug-ins. start runs the
 * full activity lifecycle and loads a blank page so the web view and plug-in manager exist.
 * webView reads the activity's appView field by reflection, and plugin looks up a plug-in by
 * feature name through that view, so both need an activity from start. Callback takes the place of
 * the JavaScript bridge: it keeps the last PluginResult, which sentOk and sentError unpack by
 * status.
 */
package com.milera.plugins;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts Cordova's own CordovaActivity, as an app's main screen does, and reaches its plug-ins. */
public final class Host {

    public static ActivityController<CordovaActivity> start(Intent intent) {
        // setup() drives create, start, resume and visible before the page is loaded.
        ActivityController<CordovaActivity> host = Robolectric.buildActivity(CordovaActivity.class, intent).setup();
        host.get().loadUrl("about:blank");
        return host;
    }

    public static CordovaWebView webView(CordovaActivity activity) {
        // appView is not public on CordovaActivity, so it is read by reflection.
        return ReflectionHelpers.getField(activity, "appView");
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String feature) {
        return webView(activity).getPluginManager().getPlugin(feature);
    }

    /** Records what a plug-in sends back to JavaScript. */
    public static class Callback extends CallbackContext {
        /**
         * Only the latest result is kept; each send overwrites it.
         */
        public PluginResult result;

        public Callback() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
        }

        public String sentOk() {
            // PluginResult keeps its status as an int, hence the ordinal; any other status gives
            // null, and a callback that received nothing throws NullPointerException.
            return result.getStatus() == PluginResult.Status.OK.ordinal() ? result.getMessage() : null;
        }

        public String sentError() {
            return result.getStatus() == PluginResult.Status.ERROR.ordinal() ? result.getMessage() : null;
        }
    }
}
