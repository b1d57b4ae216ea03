/*
 * Hosts a full-screen WebView that loads a page URL passed in the launching intent's extras,
 * exposes a small JavaScript bridge, and hands file-chooser requests to ImageUploader. onCreate
 * inflates the layout and calls initView, which configures settings, installs the web and chrome
 * clients, registers the bridge under the name js2mobile and loads the page. ImageUploader relies
 * on this activity forwarding onActivityResult and onRequestPermissionsResult to it, because those
 * callbacks arrive here. The back key is always consumed and only closes the activity after three
 * presses within one second.
 */
package com.talvivik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.talvivik.uniplugin.R;
import com.talvivik.util.ImageUploader;
import com.talvivik.util.StatusBarUtil;

import java.util.LinkedList;
import java.util.Queue;

public class WebViewActivity extends FragmentActivity {

    private WebView webView;
    private FrameLayout frameLayout;
    /**
     * Built with this activity during field initialization, before onCreate runs; it receives the
     * chooser callback later and completes it through the forwarded result callbacks.
     */
    private ImageUploader imageUploader=new ImageUploader(this);
    private Bundle bundle;
    private Js2Mobile js2mobile = new Js2Mobile();
    /**
     * Timestamps of the most recent back presses, kept to at most three entries by onKeyDown.
     */
    private Queue<Long> backtimes = new LinkedList<Long>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        frameLayout=findViewById(R.id.web_frame);
        webView = findViewById(R.id.webview);
        // Extras are null when the activity is started without any, in which case initView keeps
        // its built-in URL.
        bundle = getIntent().getExtras();
        initView();
        // Light status bar flags exist only from API 23, so the fullscreen layout and status bar
        // color are applied only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            StatusBarUtil.setStatusBarColor(this,  0x0FFF);
        }
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    private void initView()
    {
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setPluginState( WebSettings.PluginState.ON);
        // A fixed desktop browser user agent replaces the WebView default, so the server sees a
        // desktop browser rather than a mobile one.
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.77 Safari/537.36");
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log("url: "+url);
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
                b.setIcon(android.R.drawable.ic_dialog_info);
                b.setTitle(" ");
                b.setMessage(message);
                b.setCancelable(false);
                b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.show();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat with its level, source file and line.
                log("[" + consoleMessage.messageLevel() + "]" + consoleMessage.message() + " " + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + ")");
                return super.onConsoleMessage(consoleMessage);
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                imageUploader.openFileChooserImplForAndroid5(filePathCallback);
                return true;
            }

        });
        // The annotated methods of Js2Mobile become callable from page script as
        // window.js2mobile.some(...) and window.js2mobile.closeWindow().
        webView.addJavascriptInterface(this.js2mobile,"js2mobile");
        String url = "http://192.168.31.63:8084/#/LessonMain?token=YOUR_TOKEN&terminal=app&teacherId=TEACHER_ID&sectionName=高中";
        if(bundle!=null)
        {
            // When extras exist the URL comes from the UNIAPP_URL key that HQModule.showWebView
            // sets; extras without that key yield null.
            url = bundle.getString("UNIAPP_URL");
        }
        log("Loading:"+url);
        webView.loadUrl(url);
    }
    /**
     * Bridge object for page script; WebView invokes its methods on a background thread, not the
     * UI thread.
     */
    private class Js2Mobile{
        @JavascriptInterface
        public void some(String msg)
        {
            Toast.makeText(WebViewActivity.this,"提示:"+msg,Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public void closeWindow(){
            WebViewActivity.this.finish();
        }
    }
    private void log(String msg)
    {
        Log.i("console","[LOG]"+msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: presses at 0, 400 and 900 ms leave [0,400,900], head 0, and 900 minus 0 is at
        // most 1000, so the activity finishes; a press at 1500 instead drops 0, head 400, and 1100
        // exceeds 1000, so it stays.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            long tick = System.currentTimeMillis();
            backtimes.offer(tick);
            while (backtimes.size() > 3) {
                backtimes.poll();
            }//构建一个固定大小为3的队列

            Long backTime = backtimes.element();
            log("backtimes=" + JSON.toJSONString(backtimes));
            if (backtimes.size() == 3 && (backTime != null && (tick - backTime) <= 1000)) {

                finish();

            }
            // The back key is swallowed even when the activity stays open, so WebView history is
            // never navigated back.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so ImageUploader can deliver the picked file to the pending WebView callback.
        imageUploader.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        imageUploader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
