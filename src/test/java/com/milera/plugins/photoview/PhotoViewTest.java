/*
 * Drives the photo viewer end to end under Robolectric with native graphics, so PNG bytes are
 * really encoded and decoded. Every test calls show, which starts a host and invokes the plug-in's
 * show action. It then takes the activity the plug-in started for a result, builds that viewer and
 * waits until its loading indicator is hidden. show also stores host and request, which close
 * later uses to hand the viewer's result code back to the host, so the plug-in answers through
 * callback. view and shown read the viewer's widgets by resource name.
 */
package com.milera.plugins.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milera.plugins.Host;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CordovaActivity host;
    /**
     * Shared by every show in a test, so after several closes it holds only the latest answer.
     */
    private Host.Callback callback = new Host.Callback();
    /**
     * Set by the latest show; close replays its intent to the host.
     */
    private ShadowActivity.IntentForResult request;

    /** Calls "show" as a web app does and opens the viewer that the host was asked to start. */
    private PhotoViewActivity show(Object path, Object title, boolean showDelete) throws Exception {
        host = Host.start(new Intent()).get();
        Host.plugin(host, "PhotoViewPlugin").execute("show",
                new JSONArray().put(path).put(title).put(showDelete), callback);
        request = shadowOf(host).getNextStartedActivityForResult();
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, request.intent)
                .setup().get();
        View loading = view(viewer, "photo_loading");
        // Sleeping lets background work progress, and idling runs what it posted to the main
        // looper; the loop ends once the indicator leaves VISIBLE or after 1000 rounds of 10 ms,
        // about ten seconds.
        for (int i = 0; i < 1000 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Holds after both a successful and a failed load, and fails here if the loop ran out of
        // rounds.
        assertEquals(View.INVISIBLE, loading.getVisibility());
        return viewer;
    }

    private static <T extends View> T view(PhotoViewActivity viewer, String id) {
        // The generic return is unchecked, so a wrong T fails only at the caller's use of the
        // view.
        return viewer.findViewById(PhotoViewActivity.getResourceId(viewer, "id", id));
    }

    private static Bitmap shown(PhotoViewActivity viewer) {
        ImageView image = view(viewer, "iv_photo");
        // Null means no image was set; a drawable that is not a BitmapDrawable makes the cast
        // throw.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value; tests tell which image appeared by its
        // width.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File imageFile(int width, int height) throws Exception {
        // newFile throws if photo.png already exists, so a test can call this only once.
        File file = folder.newFile("photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(width, height));
        }
        return file;
    }

    /** Hands the viewer's result back to the host, as Android does when the viewer finishes. */
    private void close(PhotoViewActivity viewer) {
        // Robolectric does not deliver results by itself; receiveResult matches request.intent and
        // calls the host's onActivityResult with the viewer's result code and no data.
        shadowOf(host).receiveResult(request.intent, shadowOf(viewer).getResultCode(), null);
    }

    @Test
    public void localImageIsShownWithTitle() throws Exception {
        File file = imageFile(40, 30);
        for (String path : new String[]{file.getPath(), "file://" + file.getPath()}) {
            PhotoViewActivity viewer = show(path, "Title", false);
            assertEquals(40, shown(viewer).getWidth());
            assertEquals("Title", ((TextView) view(viewer, "photo_title")).getText().toString());
            assertEquals(View.GONE, view(viewer, "photo_hint").getVisibility());
        }
    }

    @Test
    public void networkImageIsShownWithDefaultTitle() throws Exception {
        // Port 0 makes the system pick a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a new 20x10 PNG with its exact length on every request.
        server.createContext("/photo.png", exchange -> {
            byte[] body = png(20, 10);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            PhotoViewActivity viewer = show("http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png", "", false);
            assertEquals(20, shown(viewer).getWidth());
            // An empty title makes the viewer show its default caption.
            assertEquals("预览", ((TextView) view(viewer, "photo_title")).getText().toString());
        } finally {
            // Stops with no delay, in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void imageThatCannotBeLoadedShowsHint() throws Exception {
        // A missing file and a local port expected to refuse connections cover the file and
        // network failure paths.
        for (String path : new String[]{folder.getRoot() + "/missing.png", "http://127.0.0.1:1/photo.png"}) {
            PhotoViewActivity viewer = show(path, "Title", false);
            assertNull(shown(viewer));
            TextView hint = view(viewer, "photo_hint");
            assertEquals(View.VISIBLE, hint.getVisibility());
            assertEquals("加载失败", hint.getText().toString());
        }
    }

    @Test
    public void closingReportsBackOrDeleteToCaller() throws Exception {
        String path = imageFile(4, 4).getPath();
        PhotoViewActivity viewer = show(path, "Title", false);
        // With showDelete false the delete control stays hidden.
        assertEquals(View.GONE, view(viewer, "photo_delete").getVisibility());
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        close(viewer);
        // The answer is a JSON object whose status is a quoted string: "0" after a plain close by
        // the back key or back button.
        assertEquals("{\"status\":\"0\"}", callback.sentOk());

        viewer = show(path, "Title", true);
        view(viewer, "photo_back").performClick();
        close(viewer);
        assertEquals("{\"status\":\"0\"}", callback.sentOk());

        viewer = show(path, "Title", true);
        View delete = view(viewer, "photo_delete");
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Delete finishes the viewer by itself, and close then reports status "1".
        delete.performClick();
        assertTrue(viewer.isFinishing());
        close(viewer);
        assertEquals("{\"status\":\"1\"}", callback.sentOk());
    }
}
