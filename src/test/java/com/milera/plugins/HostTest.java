/*
 * Checks that a freshly started host registers both plug-ins under their feature names with the
 * expected classes; instanceof is false for null, so a missing entry also fails.
 */
package com.milera.plugins;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.milera.plugins.photoview.PhotoViewPlugin;
import com.milera.plugins.utils.UtilsPlugin;

import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void hostCreatesBothPluginsFromConfigXml() {
        CordovaActivity host = Host.start(new Intent()).get();
        assertTrue(Host.plugin(host, "PhotoViewPlugin") instanceof PhotoViewPlugin);
        assertTrue(Host.plugin(host, "UtilsPlugin") instanceof UtilsPlugin);
    }
}
