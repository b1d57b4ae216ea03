/*
 * Drives WebViewActivity under Robolectric through each way a page reaches native code: the intent
 * sent by HQModule.showWebView, WebView settings and in-view navigation, the js2mobile bridge, JS
 * alerts, the image-backed file input, back-key handling and the status bar colour. Each test
 * opens the screen from an Intent carrying UNIAPP_URL and then calls the WebView's shadow clients
 * directly, without loading a page. The answers list records every value the page's file callback
 * receives, so a test can check how often it was answered and with what.
 */
package com.talvivik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talvivik.module.HQModule;
import com.talvivik.module.HQModuleTest;
import com.talvivik.uniplugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WebView screen, always on a url at this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Only compared with what the shadow WebView records as loaded, so nothing has to serve it.
     */
    private static final String URL = "http://127.0.0.1:8084/#/LessonMain";
    /**
     * JUnit makes a new instance per test, so this starts empty each time; a null entry is a
     * cancel or refusal answer.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebViewActivity open() {
        return open(new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("UNIAPP_URL", URL));
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private void chooseFile(WebViewActivity activity) {
        // Calls the chrome client as the WebView would for a file input, with answers::add as the
        // page's callback and null for the chooser parameters.
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), answers::add, null);
    }

    @Test
    public void showWebViewOpensTheScreenOnTheUrl() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        HQModuleTest.attach(page).showWebView(URL);

        // The screen must be started for a result with HQModule.REQUEST_CODE, and the activity is
        // then opened from that same intent, so the test covers what the module actually sends.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(HQModule.REQUEST_CODE, started.requestCode);
        WebView webView = webView(open(started.intent));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());

        // A true return means the activity handles the navigation itself, and the last loaded url
        // shows it loads the new url in the same WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, URL + "/next"));
        assertEquals(URL + "/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void jsBridgeToastsAndCloses() throws Exception {
        WebViewActivity activity = open();
        // Looked up by name on the object registered as js2mobile, the way page JS calls it, and
        // made accessible before invoking.
        Object js2mobile = shadowOf(webView(activity)).getJavascriptInterface("js2mobile");
        Method some = js2mobile.getClass().getDeclaredMethod("some", String.class);
        Method closeWindow = js2mobile.getClass().getDeclaredMethod("closeWindow");
        some.setAccessible(true);
        closeWindow.setAccessible(true);

        some.invoke(js2mobile, "hello");
        assertEquals("提示:hello", ShadowToast.getTextOfLatestToast());
        closeWindow.invoke(js2mobile);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertShowsDialogWhoseButtonAnswersThePage() {
        WebView webView = webView(open());
        // A one-element array lets the lambda record the result that reaches the JsResult.
        boolean[] confirmed = {false};
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        assertTrue(chrome.onJsAlert(webView, URL, "保存成功", new JsResult(r -> confirmed[0] = r.getResult())));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存成功", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's click is delivered through the main looper, so idling it lets the confirm
        // reach the JsResult before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void fileInputGetsThePickedImage() {
        // With read access already granted, the uploader skips the permission request and starts
        // the picker at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WebViewActivity activity = open();
        chooseFile(activity);

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // receiveResult goes through the activity's onActivityResult, which has to forward it to
        // the uploader for the page to get the Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{image}, answers.get(0));
    }

    @Test
    public void fileInputAnsweredWithNullOnCancelOrRefusal() {
        WebViewActivity activity = open();
        chooseFile(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without a grant the uploader asks first: the only activity started for a result so far
        // is the permission request, which carries the uploader's code, so no picker has opened
        // yet.
        assertEquals(asked.requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList(null), answers);
        // A refusal answers the page without opening the picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The page can choose again after a refusal; this time the grant leads to the picker, and
        // a cancelled pick still answers null.
        chooseFile(activity);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void threeBackPressesWithinASecondCloseAndOtherKeysPassOn() throws Exception {
        WebViewActivity activity = open();
        // Keys other than back return false so the system handles them.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // This first press is more than a second old by the next press, so it falls outside their
        // window: the following two presses leave the screen open and only the third closes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Thread.sleep(1100);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusBarColourIsSet() {
        // The activity must set exactly this colour on the window's status bar when it is created.
        assertEquals(0x0FFF, open().getWindow().getStatusBarColor());
    }
}
