/*
 * Exposes native Android operations to Cordova JavaScript: launching activities and apps, sending
 * broadcasts, checking installed packages and SIM state, reading launch-intent extras, tinting the
 * status bar, clearing the web view cache, adding a home-screen shortcut, reading a content
 * provider, and exiting the process. execute dispatches each action name to a helper and stores
 * the call's callback context in a shared field, which the helpers, sendResult and sendError then
 * answer through. Replies are mostly JSON objects shaped {status, msg}, with status 0 for success
 * and 1, 2 or -1 for failures. openUrl hands URLs to AppBrowser, and onMessage reloads local pages
 * that fail to load.
 */
package com.milera.plugins.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilsPlugin extends CordovaPlugin {
    /**
     * Overwritten at the start of every execute call and read by every helper that replies, so it
     * only ever holds the most recent call's context.
     */
    public CallbackContext callbackContext;
    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Must be set before dispatch, because the helpers call sendResult and sendError without
        // receiving the context as a parameter.
        this.callbackContext = callbackContext;
        if(action.equals("getExtra")){
            this.getExtra(args);
            return true;
        }else if(action.equals("startActivity")){
            this.startActivity(args);
            return true;
        }else if(action.equals("startActivityByAction")){
            this.startActivityByAction(args);
            return true;
        }else if(action.equals("startActivityByUri")){
            this.startActivityByUri(args);
            return true;
        }else if(action.equals("startApp")){
            this.startApp(args);
            return true;
        }else if(action.equals("checkAppInstall")){
            this.checkAppInstall(args);
            return true;
        }else if(action.equals("addShortcut")){
            this.addShortcut();
            return true;
        }else if(action.equals("clearCache")){
            this.clearCache();
            return true;
        }else if(action.equals("openUrl")){
            this.openUrl(args);
            return true;
        }else if(action.equals("sendBroadcast")){
            this.sendBroadcast(args);
            return true;
        }else if(action.equals("checkSim")){
            this.checkSim();
            return true;
        }else if(action.equals("setStatusBarTintColor")){
            // A missing first argument is caught here. An unparseable colour is rejected inside
            // setStatusBarTintColor instead.
            try {
                this.setStatusBarTintColor(args.getString(0));
            } catch (JSONException e) {
                sendError(1,"参数错误");
            }
            return true;
        }else if(action.equals("getManagerInfo")){
            this.queryManagerInfo();
            return true;
        }else if(action.equals("exitProcess")){
            this.exitApp();
            return true;
        }
        // Unrecognised action names return false, which Cordova reports to JavaScript as an
        // invalid action.
        return false;
    }

    /**
     * Kills the whole process right after asking the activity to finish, so no reply is ever sent
     * back to JavaScript.
     */
    private void exitApp() {
        cordova.getActivity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取管家应用的用户信息
     */
    private void queryManagerInfo() {
        // Reads only the first row of the provider. The user column holds JSON text that is parsed
        // into a nested object, and manageStatus is copied as an integer.
        Uri uri = Uri.parse("content://com.milera.manager.DataProvider/dataInfo");
        ContentResolver resolver = cordova.getActivity().getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            JSONObject jsonObject = new JSONObject();
            String userStr = cursor.getString(cursor.getColumnIndex("user"));
            int manageStatus = cursor.getInt(cursor.getColumnIndex("manageStatus"));
            // The cursor is closed as soon as both columns are read, before the JSON reply is
            // built.
            cursor.close();
            if(userStr != null){
                // A null or unparseable user value just leaves the user key out, and the reply
                // still succeeds with manageStatus.
                try {
                    jsonObject.put("user",new JSONObject(userStr));
                } catch (JSONException e) {

                }
            }
            try {
                jsonObject.put("manageStatus",manageStatus);
            } catch (JSONException e) {

            }
            callbackContext.success(jsonObject);
        }else{
            // An empty cursor still needs closing. A null cursor and an empty one both report
            // status -1.
            if(cursor != null) cursor.close();
            sendError(-1,"没有登录信息");
        }
    }

    /**
     * Holds the URL that onMessage last reloaded. A repeated error on that same URL is not
     * reloaded again, which stops an endless reload loop, while an error on a different URL
     * replaces it.
     */
    private String reloadedUrl;

    /**
     * Reloads local file URLs into the view when a load error is reported, once in a row per URL.
     */
    @Override
    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id)) {
            JSONObject d = (JSONObject) data;
            try {
                if (d.getString("url").startsWith("file://") && !d.getString("url").equals(reloadedUrl)) {
                    reloadedUrl = d.getString("url");
                    webView.loadUrlIntoView(d.getString("url"), false);
                    // A non-null return tells Cordova's plugin manager that this message has been
                    // handled.
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Expects [action, includeStopped, optional extras object]. No success reply is sent; an error
     * goes back only if the first two arguments are missing or of the wrong type.
     */
    private void sendBroadcast(JSONArray args){
        try {
            String action = args.getString(0);
            boolean includeStopped = args.getBoolean(1);
            Intent intent = new Intent(action);
            if(includeStopped){
                // Lets the broadcast also reach receivers in packages that are in the stopped
                // state, such as apps that have never been launched.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            if(args.length() > 2){
                JSONObject intentObject = args.getJSONObject(2);
                Iterator<String> keys = intentObject.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    try {
                        Object value = intentObject.get(key);
                        // Only Integer, String, Double and Float values become extras. Booleans,
                        // longs, nested objects and arrays are skipped without notice.
                        if(value instanceof Integer){
                            int i = (int) value;
                            intent.putExtra(key,i);
                        }else if(value instanceof String){
                            String s = (String) value;
                            intent.putExtra(key,s);
                        }else if(value instanceof Double){
                            Double d = (Double) value;
                            intent.putExtra(key,d);
                        }else if(value instanceof Float){
                            Float f = (Float) value;
                            intent.putExtra(key,f);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            cordova.getActivity().sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(1,"参数错误");
        }
    }

    /**
     * Starts AppBrowser, which reads this "url" extra in its onCreate. Like sendBroadcast, it
     * sends no success reply.
     */
    private void openUrl(JSONArray args){
        try {
            String url = args.getString(0);
            Intent intent = new Intent(cordova.getActivity(), AppBrowser.class);
            intent.putExtra("url",url);
            cordova.getActivity().startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(1,"参数错误");
        }
    }

    /**
     * Looks up each argument as an extra name on the activity's launch intent and replies with the
     * ones found as a single object. An integer argument such as 5 is used as the key "5", and
     * arguments of other types are ignored.
     */
    public void getExtra(JSONArray args){
        Intent intent = cordova.getActivity().getIntent();
        JSONObject dataObj = new JSONObject();
        try {
            for(int i=0;i<args.length();i++){
                Object obj = args.get(i);
                if(obj instanceof String){
                    String key = (String) obj;
                    if(intent.hasExtra(key)){
                        // Extras are read as strings. For an extra of another type the value is
                        // null, and put with null drops the key, so only string extras appear in
                        // the reply.
                        String value = intent.getStringExtra(key);
                        dataObj.put(key,value);
                    }
                }else if(obj instanceof Integer){
                    String key = String.valueOf(obj);
                    if(intent.hasExtra(key)){
                        String value = intent.getStringExtra(key);
                        dataObj.put(key,value);
                    }
                }
            }
            callbackContext.success(dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(dataObj);
        }
    }

    /**
     * 启动一个activity
     */
    public void startActivity(JSONArray args){
        // packageName, className and data are all required, and a missing one ends in the outer
        // catch with status 2. A non-boolean newTask is ignored by its inner catch, but a
        // non-boolean clearTask falls through to the outer catch.
        try {
            JSONObject object = args.getJSONObject(0);
            String packageName = object.getString("packageName");
            String className = object.getString("className");
            String data = object.getString("data");
            boolean newTask = false;
            boolean clearTask = false;
            if(object.has("clearTask")){
                clearTask = object.getBoolean("clearTask");
            }
            if(isAppInstalled(cordova.getActivity(),packageName)){
                if(object.has("newTask")){
                    try{
                        newTask = object.getBoolean("newTask");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                launchComponent(packageName,className,data,newTask,clearTask);
            }else{
                sendError(1,"未安装此应用");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2,"未知错误");
        }
    }

    public void startActivityByAction(JSONArray args){
        try {
            // Builds an implicit intent from action. categoryDefault and newTask are optional,
            // data is attached as a string extra if present, and status 0 is replied once
            // startActivity returns.
            JSONObject object = args.getJSONObject(0);
            String action = object.getString("action");
            boolean hasDefaultCategory = false;
            boolean newTask = false;
            if(object.has("categoryDefault")){
                // A non-boolean categoryDefault falls through to the outer catch, unlike newTask,
                // whose inner catch just leaves it false.
                hasDefaultCategory = object.getBoolean("categoryDefault");
            }
            if(object.has("newTask")){
                try{
                    newTask = object.getBoolean("newTask");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(action);
            if(hasDefaultCategory){
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            }
            if(newTask){//在新的任务栈打开activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if(object.has("data")){
                intent.putExtra("data",object.getString("data"));
            }
            cordova.getActivity().startActivity(intent);
            sendResult(0,"启动成功");
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2,"未知错误");
        }
    }

    public void startActivityByUri(JSONArray args){
        try {
            // Takes the same options as startActivityByAction plus clearTop, but the intent is
            // ACTION_VIEW on the parsed uri, so the receiving activity is chosen by the uri's
            // scheme and data.
            JSONObject object = args.getJSONObject(0);
            String uriStr = object.getString("uri");
            Uri uri = Uri.parse(uriStr);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            boolean hasDefaultCategory = false;
            boolean newTask = false;
            boolean clearTop = false;
            if(object.has("categoryDefault")){
                hasDefaultCategory = object.getBoolean("categoryDefault");
            }
            if(object.has("newTask")){
                try{
                    newTask = object.getBoolean("newTask");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            if(object.has("clearTop")){
                try{
                    clearTop = object.getBoolean("clearTop");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            if(clearTop){//如果目标实例正在运行，销毁目标实例上的其它activity，并通过onNewIntent()回调把intent传递到目标实例，而不是新建一个实例入栈。
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if(hasDefaultCategory){
                intent.addCategory(Intent.CATEGORY_DEFAULT);
            }
            if(newTask){//在新的任务栈打开activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if(object.has("data")){
                intent.putExtra("data",object.getString("data"));
            }
            cordova.getActivity().startActivity(intent);
            sendResult(0,"启动成功");
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(2,"未知错误");
        }
    }

    /**
     * 启动一个app
     */
    private void startApp(JSONArray args){
        try {
            JSONObject object = args.getJSONObject(0);
            String packageName = object.getString("packageName");
            String data = null;
            if(object.has("data")){
                data = object.getString("data");
            }
            if(isAppInstalled(cordova.getActivity(),packageName)){
                PackageManager pckMan = cordova.getActivity().getPackageManager();
                // getPackageInfo throws the checked NameNotFoundException for an unknown package.
                // The broad catch below turns that into status 2.
                PackageInfo packageInfo = pckMan.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
                Intent resolveIntent = new Intent(Intent.ACTION_MAIN,null);
                resolveIntent.setPackage(packageInfo.packageName);
                // The query has no category, so any activity in the package that handles
                // ACTION_MAIN can match, and the first entry returned is the one launched.
                List<ResolveInfo> resolveInfoList = pckMan.queryIntentActivities(resolveIntent,0);
                if(resolveInfoList != null && resolveInfoList.size() != 0){
                    ResolveInfo resolveInfo = resolveInfoList.get(0);
                    String className = resolveInfo.activityInfo.name;
                    ComponentName cn = new ComponentName(packageName,className);
                    Intent intent = new Intent();
                    // data is null when the caller gave none, and the extra is still put.
                    intent.putExtra("data",data);
                    intent.setComponent(cn);
                    // NEW_TASK starts the app in its own task, as a launcher would.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    cordova.getActivity().startActivity(intent);
                    sendResult(0,"启动成功");
                }else{
                    sendError(1,"未找到启动程序");
                }
            }else{
                sendError(1,"未安装此应用");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendError(2,"未知错误");
        }
    }


    /**
     * clearTask only takes effect together with newTask. Both together set NEW_TASK and
     * CLEAR_TASK, newTask alone sets NEW_TASK, and clearTask alone sets no flag. Status 0 is
     * replied after startActivity returns.
     */
    private void launchComponent(String packageName,String className,String data,boolean newTask,boolean clearTask){
        Intent intent = new Intent();
        if(newTask && clearTask){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }else if(newTask){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ComponentName cn = new ComponentName(packageName,className);
        intent.setComponent(cn);
        intent.putExtra("data",data);
        cordova.getActivity().startActivity(intent);
        sendResult(0,"成功启动");
    }

    /**
     * Arguments are [packageName, checkAppName]. true uses an exact package lookup, and false
     * scans the installed packages for a substring match. Both outcomes reply through success,
     * with status 0 for installed and 1 for not installed; only bad arguments reach the error
     * channel.
     */
    private void checkAppInstall(JSONArray args){
        try {
            String packageName = args.getString(0);
            boolean checkAppName = args.getBoolean(1);
            if(checkAppName){
                if(isAppInstalled(cordova.getActivity(),packageName)){
                    sendResult(0,"应用已安装");
                }else{
                    sendResult(1,"应用未安装");
                }
            }else{
                if(isPackageInstalled(cordova.getActivity(),packageName)){
                    sendResult(0,"应用已安装");
                }else{
                    sendResult(1,"应用未安装");
                }
            }
        } catch (JSONException e) {
            sendError(1,"参数错误");
        }
    }

    private void clearCache(){
        // WebView methods must run on the UI thread, hence runOnUiThread. No reply is sent to
        // JavaScript.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView != null){
                    System.out.println("UtilsPlugin clearCache");
                    webView.clearHistory();
                    webView.clearCache();
                }
            }
        });
    }

    /**
     * Broadcasts the launcher install-shortcut intent. The label and icon are looked up by the
     * names app_name and icon, and tapping the shortcut opens this plugin's activity class with
     * the launcher category. No reply is sent.
     */
    private void addShortcut() {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        //功能：点击快捷图标时，是否重复创建
        shortcutIntent.putExtra("duplicate", false);
        //设置快捷方式名称
        String shortcutLabel = cordova.getActivity().getString(getResourceId(cordova.getActivity(),"string","app_name"));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutLabel);
        //设置快捷方式图标
        Intent.ShortcutIconResource iconRes =  Intent.ShortcutIconResource.fromContext(cordova.getActivity(), getResourceId(cordova.getActivity(),"drawable","icon"));
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        //设置快捷方式入口
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.setClass(cordova.getActivity(), cordova.getActivity().getClass());
        homeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, homeIntent);
        //广播
        cordova.getActivity().sendBroadcast(shortcutIntent);
    }

    /**
     * Replies on the success channel with {status, msg}. sendError sends the same shape on the
     * error channel, so JavaScript tells them apart by which callback fires, and a status of 1 can
     * arrive on either.
     */
    private void sendResult(int status,String msg){
        JSONObject object = new JSONObject();
        try {
            object.put("status",status);
            object.put("msg",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.success(object);
    }

    private void sendError(int status,String msg){
        JSONObject object = new JSONObject();
        try {
            object.put("status",status);
            object.put("msg",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callbackContext.error(object);
    }

    /**
     * Maps READY to 0, ABSENT to 1, and every other SIM state to 2. All three are sent as
     * successful replies.
     */
    private void checkSim(){
        TelephonyManager mgr = (TelephonyManager) cordova.getActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        int state = mgr.getSimState();
        if(state == TelephonyManager.SIM_STATE_READY){
            sendResult(0,"sim卡可用");
        }else if(state == TelephonyManager.SIM_STATE_ABSENT){
            sendResult(1,"未检测到sim卡");
        }else{
            sendResult(2,"sim卡不可用");
        }
    }

    /**
     * 判断应用是否安装
     */
    public boolean isAppInstalled(Context context, String packageName) {
        // GET_UNINSTALLED_PACKAGES also finds packages that were removed but kept their data. A
        // null or empty name returns false without a lookup.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 设置状态栏颜色
     */
    public void setStatusBarTintColor(final String statusBarTintColor) {
        // parseColor is called here only to validate, so an invalid string is rejected with status
        // 1 instead of throwing later on the UI thread. For example, "#3F51B5" passes and "#3F5"
        // fails.
        try {
            Color.parseColor(statusBarTintColor);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            sendError(1,"参数错误");
            return;
        }
        // Below KitKat nothing is applied, and in neither case is a success reply sent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStatusBarTint(cordova.getActivity(),true,statusBarTintColor);
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setStatusBarTint(Activity activity, boolean on,String statusBarTintColor) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);

        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor(statusBarTintColor));

    }

    /**
     * 检查包是否安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Runs a substring test on every installed package name, so "abc" also matches
        // "com.abc.app". A null or empty name checks nothing and returns false.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo pi = packageInfos.get(i);
            if(packageName != null && packageName.length() > 0){
                if(pi.packageName.contains(packageName)){
                    return true;
                }
            }
        }
        return false;
    }

    public static int getResourceId(Context context,String type,String name){
        // getIdentifier returns 0 when no resource of that type and name exists in this app's
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
