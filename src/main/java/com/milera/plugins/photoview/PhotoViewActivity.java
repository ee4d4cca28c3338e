/*
 * Shows one image full screen with pinch-zoom, then closes with a result that tells its caller
 * whether the user chose back or delete. onCreate reads a path, a title and a delete-button flag
 * from the launching Intent, finds each view by name through getResourceId, and starts loadImage.
 * loadImage decodes on a background thread, using loadNetworkBitmap for http or https paths and
 * loadLocalBitmap for anything else, then shows the bitmap or a failure hint on the main thread.
 * Back, either the on-screen button or the key, finishes with RESULT_CANCELED, and the delete
 * button finishes with RESULT_FIRST_USER.
 */
package com.milera.plugins.photoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends Activity {

    ImageView imageView;
    /**
     * Wraps imageView for zoom gestures and has to be updated after the bitmap changes.
     */
    PhotoViewAttacher attacher;
    /**
     * Progress view that is hidden once decoding ends, whatever the outcome.
     */
    View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout and ids are looked up by name at run time, so they must exist under these
        // names in the app package.
        setContentView(getResourceId(PhotoViewActivity.this, "layout", "activity_photo_view"));
        imageView = (ImageView) findViewById(getResourceId(PhotoViewActivity.this, "id", "iv_photo"));
        attacher = new PhotoViewAttacher(imageView);

        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        String title = intent.getStringExtra("title");

        if (title == null || title.length() == 0) {
            title = "预览";
        }
        // An empty path simply fails to decode and ends in the failure hint, where a null path
        // would throw in decodeBitmap's startsWith.
        if(path==null) path="";
        boolean showDelete = intent.getBooleanExtra("showDelete", false);
        // The delete button keeps its layout visibility unless asked for, but its click listener
        // is attached either way.
        if (showDelete) {
            View imageDelete = findViewById(getResourceId(PhotoViewActivity.this, "id", "photo_delete"));
            imageDelete.setVisibility(View.VISIBLE);
        }

        // This runs before loadingView is set, which still works because onPostExecute is posted
        // to the main thread and can only run after onCreate returns.
        loadImage(path);


        TextView photo_title = (TextView) findViewById(getResourceId(PhotoViewActivity.this, "id", "photo_title"));
        photo_title.setText(title);
        loadingView = findViewById(getResourceId(PhotoViewActivity.this, "id", "photo_loading"));


        View imageBack = findViewById(getResourceId(PhotoViewActivity.this, "id", "photo_back"));
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        View imageDelete = findViewById(getResourceId(PhotoViewActivity.this, "id", "photo_delete"));
        imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware back key reports the same result as the back button.
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void loadImage(String imagePath) {

        final AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return decodeBitmap((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showBitmap((Bitmap) result);
            }

            protected Bitmap decodeBitmap(String... params) {
                String imagePath = params[0];
                if (imagePath.startsWith("http:") || imagePath.startsWith("https:")) return loadNetworkBitmap(imagePath);
                return loadLocalBitmap(imagePath);
            }

            protected void showBitmap(Bitmap result) {
                super.onPostExecute(result);

                loadingView.setVisibility(View.INVISIBLE);
                // A null bitmap means loading or decoding failed, so the hint is shown and the
                // image is cleared below.
                if (result == null) {
                    TextView photo_hint = (TextView) findViewById(getResourceId(PhotoViewActivity.this, "id", "photo_hint"));
                    photo_hint.setText("加载失败");
                    photo_hint.setVisibility(View.VISIBLE);
                }

                imageView.setImageBitmap(result);
                // Lets the attacher refresh its zoom state for the new drawable.
                attacher.update();
            }
        };
        task.execute(new String[]{imagePath});

    }

    public static Bitmap loadLocalBitmap(String imagePath) {
        if (imagePath.indexOf("://") > 0) {
            imagePath = imagePath.substring(imagePath.indexOf("://") + 3);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        // Integer-divides each side by 1536 and keeps the smaller result, so a 4000x3000 image
        // gives min(2, 1) = 1 and decodes at full size. Any side under 1536 gives 0, which the
        // decoder treats as 1.
        options.inSampleSize = Math.min(options.outWidth / 1536, options.outHeight / 1536);
        return BitmapFactory.decodeFile(imagePath, options);
    }

    public static Bitmap loadNetworkBitmap(String imageUrl) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Bounds only the connect phase, at 6 seconds.
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream inputStream = conn.getInputStream();


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The body is buffered once because both decode passes need the same bytes and the
            // stream can only be read once.
            byte[] data = readStream(inputStream);
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.min(options.outWidth / 1536, options.outHeight / 1536);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            inputStream.close();
        } catch (Exception e) {
            // Any exception leaves bitmap null for the caller. An undecodable body also yields
            // null from decodeByteArray.
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return bitmap;
    }

    /**
     * Reads to end of stream in 1 KB chunks, then closes the input stream before returning the
     * collected bytes.
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int length = 0;
        byte buffer[] = new byte[1024];
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.close();
        inputStream.close();
        return outputStream.toByteArray();
    }

    // Looks up a resource id by type and name in the app's package.
    public static int getResourceId(Context context, String type, String name) {
        // Returns 0 when no resource of that type and name exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
