/*
 * Hosts a separate Cordova web view that loads the URL passed in its "url" intent extra, with the
 * splash screen settings switched off. When a page fails to load, it shows a toast if the view has
 * history to go back to. Otherwise it shows a dialog whose only button closes the activity. The
 * two private helpers build and show that dialog.
 */
package com.milera.plugins.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.cordova.CordovaActivity;

public class AppBrowser extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Both are set before loadUrl so no splash screen setting applies to this browser page.
        preferences.set("SplashScreen", null);
        preferences.set("SplashScreenDelay", -1);
        super.loadUrl(url);
    }

    @Override
    public void onReceivedError(int errorCode, String description,
                                String failingUrl) {
        // With history, the user can still go back, so a brief toast is enough. On the first page
        // there is nothing to return to, so the dialog ends the activity instead.
        if (appView.canGoBack()) {
            Toast.makeText(this, "加载失败,请重试!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = createBuilder();
            builder.setMessage("加载失败,请重试!");
            builder.setTitle("提示");
            builder.setCancelable(true);
            builder.setNeutralButton("确定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            showDialog(builder);
        }
    }

    @SuppressLint("NewApi")
    private AlertDialog.Builder createBuilder() {
        AlertDialog.Builder builder;
        // The two-argument themed constructor needs API 11. Older devices get the default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        return builder;
    }

    @SuppressLint("NewApi")
    private void showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        // setTextDirection exists only from API 17, hence the version check. The message then
        // follows the locale's text direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TextView msgTxt = (TextView) dialog.findViewById(android.R.id.message);
            msgTxt.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        }
    }
}
