/*
 * Bridges a Cordova "show" call to PhotoViewActivity and reports how the viewer closed. execute
 * stores the callback, reads the path, title and delete flag from the argument array, and starts
 * the activity for a result. onActivityResult later answers that stored callback with status "0"
 * for back or "1" for delete.
 */
package com.milera.plugins.photoview;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewPlugin extends CordovaPlugin {

  /**
   * Holds the callback of the latest execute call, and each call overwrites it, so a result always
   * goes to the most recent caller.
   */
  public CallbackContext callbackContext;

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
    this.callbackContext = callbackContext;

    if (action.equals("show")) {
      String path = null;
      try {
        // A missing or unreadable argument leaves path null, which the activity turns into an
        // empty path.
        path= args.getString(0);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      String title = null;
      try {
           // A null title is replaced by the activity's default title.
           title = args.getString(1);
      } catch (JSONException e) {
          e.printStackTrace();
      }
      boolean showDelete = false;

      try {
          // Stays false when a third argument is absent or cannot be read as a boolean.
          showDelete = args.getBoolean(2);
      } catch (JSONException e) {
          e.printStackTrace();
      }
      startPhotoView(path,title,showDelete);

      return true;
    }
    // Returning false tells Cordova the action is unknown.
    return false;
  }


  public void startPhotoView(String path,String title, boolean showDelete) {
    final Intent intent = new Intent(cordova.getActivity(), PhotoViewActivity.class);
    intent.putExtra("path", path);
    intent.putExtra("title", title);
    intent.putExtra("showDelete", showDelete);
    // onActivityResult checks this same request code to route the result here.
    cordova.startActivityForResult(this, intent, 195543262);
  }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 195543262) {
            // Comes from the back button or the back key.
            if (resultCode == Activity.RESULT_CANCELED) {

                JSONObject obj = new JSONObject();
                try {
                    obj.put("status", "0");
                } catch (JSONException e) {
                }
                callbackContext.success(obj);

            }
            else if(resultCode == Activity.RESULT_FIRST_USER){

                // Comes from the delete button.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("status", "1");
                } catch (JSONException e) {
                }
                callbackContext.success(obj);
            }
        }
    }
}
