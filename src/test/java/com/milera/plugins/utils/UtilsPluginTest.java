/*
 * Exercises the utils plug-in's actions against a real CordovaActivity started by Host. Before
 * each test a host starts with two string extras, and after it the current controller is
 * destroyed. call sends one action with its arguments as a JSON array and returns a fresh
 * callback. started pops the next intent the host launched, and install registers a bare package
 * with Robolectric's package manager. browse swaps the host for the AppBrowser that openUrl
 * launches, so later checks read the browser's own web view and preferences.
 */
package com.milera.plugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milera.manager.DataProvider;
import com.milera.plugins.Host;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginTest {

    /**
     * Package name that tests install or resolve, apart from the app under test.
     */
    private static final String OTHER = "com.milera.other";
    private static final String PAGE = "https://www.example.com/page.html";

    /**
     * Wildcard type because browse replaces it with an AppBrowser controller.
     */
    private ActivityController<? extends CordovaActivity> controller;
    private CordovaActivity host;

    @Before
    public void startHost() {
        // getExtra reads both extras; the key 7 checks that a numeric argument is matched as its
        // string form.
        controller = Host.start(new Intent().putExtra("name", "milera").putExtra("7", "seven"));
        host = controller.get();
    }

    @After
    public void stopHost() {
        // Destroying the screen stops Cordova's page-load timeout timer.
        controller.destroy();
    }

    private Host.Callback call(String action, Object... args) throws Exception {
        Host.Callback callback = new Host.Callback();
        // The arguments keep their order and JSON types, so numbers and booleans reach the plug-in
        // typed.
        Host.plugin(host, "UtilsPlugin").execute(action, new JSONArray(Arrays.asList(args)), callback);
        return callback;
    }

    private Intent started() {
        // Removes the intent it returns and gives null once nothing more was started.
        return shadowOf(host).getNextStartedActivity();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // No activities are declared, so a launcher entry must be added separately, as the
        // startApp test does.
        shadowOf(host.getPackageManager()).installPackage(info);
    }

    private static String status(int status, String msg) {
        // For example, status(1, "m") gives {"status":1,"msg":"m"}; the status is a bare number
        // here, unlike the photo viewer's quoted one.
        return "{\"status\":" + status + ",\"msg\":\"" + msg + "\"}";
    }

    /** Opens the url in AppBrowser, as openUrl does, and returns its web view. */
    private WebView browse(String url) throws Exception {
        call("openUrl", url);
        Intent intent = started();
        assertEquals(AppBrowser.class.getName(), intent.getComponent().getClassName());
        // Destroyed here, because stopHost will only destroy the browser's controller that
        // replaces it.
        controller.destroy();
        // Built from the very intent openUrl produced, so its extras reach the browser unchanged.
        controller = Robolectric.buildActivity(AppBrowser.class, intent).setup();
        host = controller.get();
        return (WebView) Host.webView(host).getView();
    }

    /** Reports a failed load, as the WebView does. */
    private static void failLoad(WebView view, String url) {
        // The client is the one Cordova installed, so its own error handling runs; start then
        // error is the order of a real failed load.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url);
    }

    @Test
    public void getExtraAnswersLaunchIntentStrings() throws Exception {
        // "missing" is not in the launch intent and is left out of the answer instead of sent as
        // null.
        assertEquals("{\"name\":\"milera\",\"7\":\"seven\"}", call("getExtra", "name", 7, "missing").sentOk());
    }

    @Test
    public void startActivityStartsComponentWithFlags() throws Exception {
        install(OTHER);
        Host.Callback callback = call("startActivity", new JSONObject().put("packageName", OTHER)
                .put("className", OTHER + ".Main").put("data", "d").put("newTask", true).put("clearTask", true));
        Intent intent = started();
        assertEquals(new ComponentName(OTHER, OTHER + ".Main"), intent.getComponent());
        assertEquals("d", intent.getStringExtra("data"));
        // Flags must equal exactly NEW_TASK plus CLEAR_TASK, so no extra flag may be added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertEquals(status(0, "成功启动"), callback.sentOk());
    }

    @Test
    public void startActivityByActionStartsAction() throws Exception {
        Host.Callback callback = call("startActivityByAction", new JSONObject().put("action", "com.milera.OPEN")
                .put("categoryDefault", true).put("newTask", true).put("data", "d"));
        Intent intent = started();
        assertEquals("com.milera.OPEN", intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals("d", intent.getStringExtra("data"));
        assertEquals(status(0, "启动成功"), callback.sentOk());
    }

    @Test
    public void startActivityByUriViewsUri() throws Exception {
        Host.Callback callback = call("startActivityByUri", new JSONObject().put("uri", "milera://open?id=1")
                .put("clearTop", true));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("milera://open?id=1"), intent.getData());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
        // No category was requested, so none is added.
        assertNull(intent.getCategories());
        assertEquals(status(0, "启动成功"), callback.sentOk());
    }

    @Test
    public void startAppStartsFirstMainActivity() throws Exception {
        install(OTHER);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = OTHER;
        main.activityInfo.name = OTHER + ".Main";
        // Adds the launcher entry for ACTION_MAIN limited to OTHER, the entry startApp must find
        // to reach Main.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).setPackage(OTHER), main);
        Host.Callback callback = call("startApp", new JSONObject().put("packageName", OTHER).put("data", "d"));
        Intent intent = started();
        assertEquals(new ComponentName(OTHER, OTHER + ".Main"), intent.getComponent());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        // NEW_TASK is set although no flag was passed.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals("d", intent.getStringExtra("data"));
        assertEquals(status(0, "启动成功"), callback.sentOk());
    }

    @Test
    public void checkAppInstallMatchesWholeOrPartOfName() throws Exception {
        install(OTHER);
        // true asks for the exact package name; false accepts any installed package whose name
        // contains the text, so "milera.oth" matches only with false.
        assertEquals(status(0, "应用已安装"), call("checkAppInstall", OTHER, true).sentOk());
        assertEquals(status(0, "应用已安装"), call("checkAppInstall", "milera.oth", false).sentOk());
        assertEquals(status(1, "应用未安装"), call("checkAppInstall", "milera.oth", true).sentOk());
        assertEquals(status(1, "应用未安装"), call("checkAppInstall", "com.absent", false).sentOk());
    }

    @Test
    public void addShortcutBroadcastsNameIconAndIntent() throws Exception {
        call("addShortcut");
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken, so earlier ones in the run don't interfere.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Milera", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.milera.plugins:drawable/icon", icon.resourceName);
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut reopens the host's activity class as a launcher entry.
        assertEquals(CordovaActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void clearCacheClearsWebViewHistoryAndCache() throws Exception {
        call("clearCache");
        WebView view = (WebView) Host.webView(host).getView();
        assertTrue(shadowOf(view).wasClearHistoryCalled());
        assertTrue(shadowOf(view).wasClearCacheCalled());
    }

    @Test
    public void openUrlLoadsPageInAppBrowser() throws Exception {
        WebView view = browse(PAGE);
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        CordovaPreferences preferences = ReflectionHelpers.getField(host, "preferences");
        // The browser's preferences carry -1; the fallback 0 would show if the key were missing.
        assertEquals(-1, preferences.getInteger("SplashScreenDelay", 0));
    }

    @Test
    public void appBrowserLoadErrorShowsDialogThatCloses() throws Exception {
        // With no history to go back to, a failed load opens a dialog.
        failLoad(browse(PAGE), PAGE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertEquals("加载失败,请重试!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Work posted by the click runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void appBrowserLoadErrorWithHistoryShowsToast() throws Exception {
        WebView view = browse(PAGE);
        // Faking history turns the same failure into a toast, with no dialog.
        shadowOf(view).setCanGoBack(true);
        failLoad(view, PAGE);
        assertEquals("加载失败,请重试!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loadErrorOnFilePageReloadsIt() throws Exception {
        String page = "file:///android_asset/www/index.html";
        WebView view = (WebView) Host.webView(host).getView();
        failLoad(view, page);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void sendBroadcastSendsActionFlagsAndExtras() throws Exception {
        // true adds FLAG_INCLUDE_STOPPED_PACKAGES; each extra becomes an int, string or double
        // extra by its JSON type.
        call("sendBroadcast", "com.milera.EVENT", true,
                new JSONObject().put("count", 3).put("name", "x").put("ratio", 1.5));
        call("sendBroadcast", "com.milera.PLAIN", false);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Broadcasts are listed in sending order, so index 0 is the first call.
        Intent event = broadcasts.get(0);
        assertEquals("com.milera.EVENT", event.getAction());
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, event.getFlags());
        assertEquals(3, event.getIntExtra("count", 0));
        assertEquals("x", event.getStringExtra("name"));
        // A delta of 0 needs 1.5 exactly, which binary floating point holds without rounding.
        assertEquals(1.5, event.getDoubleExtra("ratio", 0), 0);
        assertEquals("com.milera.PLAIN", broadcasts.get(1).getAction());
        assertEquals(0, broadcasts.get(1).getFlags());
    }

    @Test
    public void checkSimReportsSimState() throws Exception {
        TelephonyManager telephony = host.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // READY gives status 0, ABSENT 1, and PIN_REQUIRED 2.
        assertEquals(status(0, "sim卡可用"), call("checkSim").sentOk());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(status(1, "未检测到sim卡"), call("checkSim").sentOk());
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertEquals(status(2, "sim卡不可用"), call("checkSim").sentOk());
    }

    @Test
    public void setStatusBarTintColorTintsTranslucentStatusBar() throws Exception {
        call("setStatusBarTintColor", "#3366CC");
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        // The tint view is taken as the last child added to the decor view.
        View tint = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(Color.parseColor("#3366CC"), ((ColorDrawable) tint.getBackground()).getColor());
        assertEquals(View.VISIBLE, tint.getVisibility());
    }

    @Test
    public void getManagerInfoAnswersManagerAppRow() throws Exception {
        // Until a row is inserted the provider's query returns an empty cursor, and the action
        // answers status -1 as an error.
        Robolectric.setupContentProvider(DataProvider.class, "com.milera.manager.DataProvider");
        assertEquals(status(-1, "没有登录信息"), call("getManagerInfo").sentError());
        ContentValues row = new ContentValues();
        row.put("user", "{\"name\":\"li\"}");
        row.put("manageStatus", 2);
        host.getContentResolver().insert(Uri.parse("content://com.milera.manager.DataProvider/dataInfo"), row);
        // The user column is stored as JSON text and comes back nested as an object beside
        // manageStatus.
        assertEquals("{\"user\":{\"name\":\"li\"},\"manageStatus\":2}", call("getManagerInfo").sentOk());
    }

    @Test
    public void exitProcessFinishesAndKillsProcess() throws Exception {
        call("exitProcess");
        assertTrue(host.isFinishing());
        // Robolectric records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void errorsAreSentToCaller() throws Exception {
        // The package is not installed, so both launch actions fail with status 1.
        JSONObject absent = new JSONObject().put("packageName", "com.absent").put("className", "A").put("data", "");
        assertEquals(status(1, "未安装此应用"), call("startActivity", absent).sentError());
        assertEquals(status(1, "未安装此应用"), call("startApp", absent).sentError());
        install(OTHER);
        // Installed but with no launcher entry, startApp answers status 1 with another message.
        assertEquals(status(1, "未找到启动程序"), call("startApp", new JSONObject().put("packageName", OTHER)).sentError());
        // Incomplete launch arguments make each launch action answer status 2.
        assertEquals(status(2, "未知错误"), call("startActivity", new JSONObject().put("packageName", OTHER)).sentError());
        assertEquals(status(2, "未知错误"), call("startActivityByAction", new JSONObject()).sentError());
        assertEquals(status(2, "未知错误"), call("startActivityByUri", new JSONObject()).sentError());
        assertEquals(status(2, "未知错误"), call("startApp", new JSONObject()).sentError());
        // checkAppInstall given one argument and a colour parseColor rejects both answer status 1.
        assertEquals(status(1, "参数错误"), call("checkAppInstall", OTHER).sentError());
        assertEquals(status(1, "参数错误"), call("setStatusBarTintColor", "blue-ish").sentError());
        // This test registers no provider, and the answer is the same status -1.
        assertEquals(status(-1, "没有登录信息"), call("getManagerInfo").sentError());
    }
}
