package com.velvavan.tec;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.velvavan.tec.base.BaseActivity;
import com.velvavan.tec.male.R;
import com.velvavan.tec.ui.activity.chat2.h5.ChatH5Activity;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import config.AppConfig;
import constant.Constants;
import location.AgreeClickListener;
import location.CancelClickListener;
import location.LocationHelper;
import logging.AppLog;
import manager.ActivationManager;
import mvp.BasePresenter;
import mvp.BaseView;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.PermissionRequest;
import com.yanzhenjie.permission.source.ActivitySource;
import stat.StatManager;

import java.util.HashMap;
import java.util.List;

/**
 * X5 内核 webView activity
 *
 */


public class X5BrowserActivity extends BaseActivity<BaseView, BasePresenter<BaseView>> {

    /**
     * Single-Uri chooser callback stored by openFileChooser; onActivityResult answers it under
     * request code 1 and then nulls it, so it is delivered at most once.
     */
    public ValueCallback<Uri> fileCallback;
    /**
     * Multi-Uri chooser callback stored by onShowFileChooser; onActivityResult answers it under
     * request code 2, sending an empty array when nothing was picked, then nulls it.
     */
    public ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Kept as a field so reload can reset its loadErrorState to 0 before every load.
     */
    public MainWebViewClient   mainWebClient;
    public WebSettings         settings;
    /**
     * Taken from the "html5url" extra; initTitle loads it first, and the reload button always
     * reloads this URL rather than the page that failed.
     */
    public String              browserUrl;

    /**
     * Read from the "gomain" extra; when true, goBack sets RESULT_OK before finishing.
     */
    public boolean fromMain    = false;
    /**
     * Read from the "ads_article" extra; it has the same effect on the result as fromMain.
     */
    public boolean adsArticle;

    //Toolbar
    public TextView titleView;

    /**
     * Maps URL to page title for pages containing "?type=baike&". onPageFinished only inserts
     * while the map is empty, so it holds the first such page. goBack reads it to restore that
     * title after going back.
     */
    public HashMap<String, String> titleCache = new HashMap<>();
    /**
     * Secondary view that is made visible in place of webView for doctor_info links; goBack hides
     * it and blanks it again.
     */
    public WebView subWebView;
    /**
     * Last URL seen by MainWebViewClient.shouldOverrideUrlLoading, except diverted doctor_info
     * links. goBack finishes the activity instead of going back when it matches the hospital-list
     * or booking URL.
     */
    public String currentUrl  = "";
    public View askLayout;

    /**
     * Stays empty until a same-page reload of a URL containing "LINKID=" fills it. Once it is
     * non-empty, onPageFinished injects the send-button hooks.
     */
    public String linkId    = "";
    /**
     * Filled from the "id=" query parameter by parseQuery and by the appnewsdetail branch of
     * onPageFinished.
     */
    public String articleId;
    public WebView webView;
    public TextView reloadTextView;
    public ProgressBar progressBar;
    public View reloadLayout;
    /**
     * Runtime permissions requested before a tel: link is dialed; the denial handler walks the
     * same array.
     */
    public String[]          permissions = new String[]{// 要申请的权限
            Manifest.permission.CALL_PHONE};

    /**
     * Static, so the value is shared by every instance of this activity. The ask button sets it to
     * 3, the booking and quickask schemes to 1 and 2, and depart_2 links to 5. gotoNextActivity
     * switches on it.
     */
    public static int goType;
    /**
     * The no-argument Handler binds to the thread that creates the activity, so posted runnables
     * run on the UI thread. A message with what == 1 calls gotoNextActivity. onDestroy removes
     * everything still queued here.
     */
    public Handler handler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    gotoNextActivity();
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * For goType 3 this starts ChatH5Activity with chatId 0L and from 0. A goType of 5, set by
     * depart_2 links, matches no case and starts nothing.
     */
    public void gotoNextActivity() {
        AppLog.debug("gotoNextActivity : goType = " + goType);
        switch (goType) {
            case 1:

                break;
            case 2:

                break;
            case 3:
                final Intent chatIntent = new Intent(X5BrowserActivity.this, ChatH5Activity.class);
                // fromType 2 (baike detail) gives type_from 5; fromType 0 or 1 gives type_from 6.
                if (fromType == 2) {
                    chatIntent.putExtra("type_from", 5);
                } else {
                    chatIntent.putExtra("type_from", 6);
                }
                chatIntent.putExtra("chatId", 0L);
                chatIntent.putExtra("from", 0);
                startActivity(chatIntent);
                break;
            case 4:

                break;
        }
    }

    @Override
    public final BasePresenter<BaseView> createPresenter() {
        return new BasePresenter<>();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_x5_browser;
    }

    @Override
    public final void initViews() {
        Intent intent = getIntent();
        browserUrl = intent.getStringExtra("html5url");
        // A "#fullscreen" marker anywhere in the URL hides the whole app bar. Otherwise the
        // toolbar becomes the action bar with its built-in title off, because titleView shows page
        // titles instead.
        if (browserUrl != null && browserUrl.contains("#fullscreen")) {
            findViewById(R.id.appbar).setVisibility(View.GONE);
        } else {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
        }

        adsArticle = intent.getBooleanExtra("ads_article", false);
        linkId = "";
        fromMain = intent.getBooleanExtra("gomain", false);

        if (intent.getExtras() != null && intent.getExtras().containsKey("typeParent")) {
            String typeParent = intent.getStringExtra("typeParent");
            String typeChild = intent.getStringExtra("typeChild");
        }


        reloadTextView = findViewById(R.id.reload_textview);
        progressBar = findViewById(R.id.reload_ProgressBar);
        reloadLayout = findViewById(R.id.reload);

        // Always reloads the starting browserUrl, whatever page was on screen when loading failed.
        reloadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload(browserUrl);
            }
        });

        // The toolbar arrow shares goBack with the hardware back key, so both follow the same
        // sub-view/history/finish order.
        ImageView imageview = findViewById(R.id.toolbar_back);
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        titleView = findViewById(R.id.toolbar_title);

        webView = findViewById(R.id.x5_webview);
        settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Images stay blocked until the first onPageFinished of MainWebViewClient unblocks them,
        // so page text is laid out before images download.
        settings.setBlockNetworkImage(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setGeolocationEnabled(true);
        // Both views share these private app-cache, database and geolocation directories, so DOM
        // and database storage written in one view is visible in the other.
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
        settings.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        mainWebClient = new MainWebViewClient();
        webView.setWebViewClient(mainWebClient);
        // LOAD_NO_CACHE is applied after the app cache settings, so page loads still go to the
        // network even though the app cache is enabled.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebChromeClient(new WebChromeHandler());

        // Configured like the main view except that network images are never blocked here, because
        // SubWebViewClient does not unblock them.
        subWebView = findViewById(R.id.x5_webview1);
        WebSettings settings1 = subWebView.getSettings();
        settings1.setAllowFileAccess(true);
        settings1.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        settings1.setSupportZoom(true);
        settings1.setBuiltInZoomControls(true);

        settings1.setUseWideViewPort(true);
        settings1.setSupportMultipleWindows(false);
        settings1.setLoadWithOverviewMode(true);
        settings1.setAppCacheEnabled(true);
        settings1.setDatabaseEnabled(true);
        settings1.setDomStorageEnabled(true);
        settings1.setJavaScriptEnabled(true);
        settings1.setGeolocationEnabled(true);
        settings1.setAppCacheMaxSize(Long.MAX_VALUE);
        settings1.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
        settings1.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        settings1.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE).getPath());
        settings1.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings1.setRenderPriority(WebSettings.RenderPriority.HIGH);

        SubWebViewClient subWebViewClient = new SubWebViewClient();
        subWebView.setWebViewClient(subWebViewClient);
        subWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        subWebView.setWebChromeClient(new WebChromeHandler());

        // The bridge is attached only to the main view, under the name "stub". The scripts
        // injected in onPageFinished call window.stub.jsClickCount through it.
        webView.addJavascriptInterface(new JsBridge(), "stub");

        askLayout = findViewById(R.id.ask_layout);
        // Chooses whether to open the chat right away or show the location dialog first. gps_err
        // true means go straight on: either location was denied less than a day ago, or
        // ACCESS_COARSE_LOCATION is already granted. When the dialog is shown, gotoNextActivity is
        // not called here; what happens next depends on the two location listeners.
        askLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goType = 3;
                boolean gps_err = false;
                // 24 小时内拒绝过定位权限则不再提示
                long currentTime = ActivationManager.getPreferences(X5BrowserActivity.this).getLong("denied", 0);
                if ((System.currentTimeMillis() - currentTime) < DateUtils.DAY_IN_MILLIS) {
                    gps_err = true;
                }
                if (!gps_err) {
                    LocationHelper.context = X5BrowserActivity.this;
                    if (getPackageManager().checkPermission("android.permission.ACCESS_COARSE_LOCATION",
                            LocationHelper.context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        LocationHelper.context = X5BrowserActivity.this;
                        AlertDialog.Builder builder = new AlertDialog.Builder(LocationHelper.context);
                        builder.setTitle("权限说明");
                        builder.setMessage("请您开启位置权限，我们将精确为您匹配医生");
                        builder.setNegativeButton("取消", new CancelClickListener());
                        builder.setPositiveButton("同意", new AgreeClickListener());
                        builder.show();
                    } else {
                        gps_err = true;
                    }
                }

                if (gps_err) {
                    gotoNextActivity();
                }

                if (browserUrl.contains("appnewsdetail.php?")) {
                    StatManager.getInstance(X5BrowserActivity.this);
                } else {
                    StatManager.getInstance(X5BrowserActivity.this);
                }
            }
        });

    }

    @Override
    public final void initTitle() {
        titleView.setText("咨询列表");
        reload(browserUrl);
    }

    /**
     * Only the text between the first and second "?" is scanned. For "x.php?id=42&medapptype=3",
     * articleId becomes "42". The other two values stay local. With no "?" it returns without
     * changing articleId. A "#fragment" stays attached to the last value.
     */
    public final void parseQuery(String currentUrl) {
        String args[] = currentUrl.split("\\?");
        if (args.length < 2) {
            return;
        }

        String[] params = args[1].split("&");
        String articleMedapptype = null;
        String articleMepappChildType = null;
        for (String param : params) {
            if (param.startsWith("id=")) {
                articleId = param.subSequence("id=".length(), param.length()).toString();
            } else if (param.startsWith("medapptype=")) {
                articleMedapptype = param.subSequence("medapptype=".length(), param.length()).toString();
            } else if (param.startsWith("mepappChildType=")) {
                articleMepappChildType = param.subSequence("mepappChildType=".length(), param.length()).toString();
            }
        }

    }

    /**
     * Back order: the secondary view if visible, then main-view history if the current page allows
     * it, otherwise finish with a result.
     */
    public final void goBack() {
        if (subWebView.isShown()) {
            if (subWebView.canGoBack()) {
                // A user_info page in the secondary view closes it instead of stepping back.
                // Loading about:blank and clearing history means the next doctor_info link opens
                // in a fresh view.
                if (subWebView.getUrl().contains("famous_doctors/user_info.php")) {
                    AppLog.debug("loadByWebview  ");
                    webView.setVisibility(View.VISIBLE);
                    subWebView.setVisibility(View.GONE);
                    subWebView.loadUrl("about:blank");
                    reloadLayout.setVisibility(View.GONE);
                    subWebView.clearHistory();
                } else {
                    subWebView.goBack();
                }
            } else {
                AppLog.debug("loadByWebview  ");
                webView.setVisibility(View.VISIBLE);
                subWebView.setVisibility(View.GONE);
                subWebView.loadUrl("about:blank");
                reloadLayout.setVisibility(View.GONE);
                subWebView.clearHistory();
            }
            return;
        }

        // Going back in history requires history, a currentUrl that is neither the hospital-list
        // page nor the booking scheme, and a non-null page URL outside famous_doctors/index.php.
        // In every other case the activity finishes.
        if (webView.canGoBack() && !currentUrl.contains("http://new.site.example/h5_new/server/hospitallist.php") && !currentUrl.contains("app://webview/booking/") && (webView.getUrl() != null && !webView.getUrl()
                .contains("famous_doctors/index.php"))) {
            if (reloadLayout.isShown()) {
                reloadLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
            webView.goBack();
            // goBack is asynchronous, so the new URL is read 500 ms later. A cached baike title is
            // then restored, and askLayout hidden, only when the cache holds a non-empty title for
            // that exact URL.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView.getUrl() != null && webView.getUrl().contains("?type=baike&")) {
                        String cacheTitle = titleCache.get(webView.getUrl());
                        if (!TextUtils.isEmpty(cacheTitle)) {
                            titleView.setText(cacheTitle);
                            askLayout.setVisibility(View.GONE);
                        }
                    }
                }
            }, 500);
        } else {
            // Either flag gives RESULT_OK with no data; when neither is set, the caller gets the
            // default result.
            if (fromMain) {
                setResult(RESULT_OK, null);
            }

            if (adsArticle) {
                setResult(RESULT_OK, null);
            }
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (null != webView) {
            webView.clearHistory();
            webView.clearCache(true);         // 清除缓存
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
        if (null != subWebView) {
            subWebView.clearHistory();
            subWebView.clearCache(true);         // 清除缓存
            subWebView.removeAllViews();
            subWebView.destroyDrawingCache();
            subWebView.freeMemory();
            subWebView.destroy();
            subWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * loadErrorState is 1 after onReceivedError and 0 after reload or a doctor_info diversion;
     * onPageFinished reads it to choose between the reload button and the page. currentPageUrl is
     * the last URL passed to onPageStarted, and shouldOverrideUrlLoading compares against it.
     */
    public final class MainWebViewClient extends WebViewClient {
        public int    loadErrorState;
        public String currentPageUrl;

        @Override
        public void onPageStarted(WebView webView, final String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            progressBar.setVisibility(View.VISIBLE);
            reloadTextView.setVisibility(View.GONE);
            currentPageUrl = url;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (settings != null) {
                settings.setBlockNetworkImage(false);
                if (!settings.getLoadsImagesAutomatically()) {
                    settings.setLoadsImagesAutomatically(true);
                }
            }
            if (loadErrorState == 1) {
                progressBar.setVisibility(View.GONE);
                reloadTextView.setVisibility(View.VISIBLE);
            } else if (loadErrorState == 0) {
                reloadLayout.setVisibility(View.GONE);
                X5BrowserActivity.this.webView.setVisibility(View.VISIBLE);
            }
            // The cache key comes from webView.getUrl() while lookups use the url parameter, so a
            // restored title depends on those two strings matching.
            if (url.contains("?type=baike&")) {
                if (titleCache.size() == 0) {
                    titleCache.put(webView.getUrl(), webView.getTitle());
                    titleView.setText(webView.getTitle());
                } else {
                    String cacheTitle = titleCache.get(url);
                    if (!TextUtils.isEmpty(cacheTitle)) {
                        titleView.setText(cacheTitle);
                    }
                }
            }
            // Article pages set fromType 1 and take articleId from "id="; baike detail pages set
            // fromType 2 and show askLayout after 1 s; every other page shows askLayout at once.
            if (url.contains("appnewsdetail.php?")) {
                askLayout.setVisibility(View.VISIBLE);
                fromType = 1;
                String[] args = url.split("\\?");
                if (args.length >= 2) {
                    String[] params = args[1].split("&");
                    String qtype = null;
                    for (String param : params) {
                        if (param.startsWith("id=")) {
                            articleId = param.subSequence("id=".length(), param.length()).toString();
                        } else if (param.startsWith("qtype=")) {
                            qtype = param.subSequence("qtype=".length(), param.length()).toString();
                        }
                    }
                }
                handleNetworkReady();
            } else if (url.contains("?type=baikedetail")) {
                fromType = 2;
                parseQuery(url);
                handleNetworkReady();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        askLayout.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            } else {
                askLayout.setVisibility(View.VISIBLE);

            }
            // Applies only after linkId is known, on pages whose URL contains one of the two
            // markers. The script replaces the page's send-button handler so that it still calls
            // the page's own send function and then reports through window.stub.jsClickCount.
            if (!TextUtils.isEmpty(linkId)) {
                if (url.contains("kuaishang")) {
                    String js = "javascript:(function(){"
                            + "var obj = document.getElementById(\"sendBt\");"
                            +//先通过Id找到想要的控件
                            "     obj.ontouchend=function() " +
                            "     {" +//设置点击监听事件，这里触发的是点击离开事件，click触发的是点击事件
                            "       sendMsg(); " +
                            " window.stub.jsClickCount(this.src); " +
                            "     } " +
                            " })()";
                    webView.loadUrl(js);
                } else if (url.contains("zoos")) {
                    String js = "javascript:(function(){"
                            + "var obj = document.getElementById(\"sentButton\");"
                            +//先通过Id找到想要的控件
                            "     obj.onclick=function() " +
                            "     {" +//设置点击监听事件
                            "      " +
                            " User_Send();  " +
                            " window.stub.jsClickCount(this.src); " +
                            "     } " +
                            " })()";
                    webView.loadUrl(js);
                }

                CookieManager cookieManager = CookieManager.getInstance();
                String CookieStr = cookieManager.getCookie(url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request, Bundle bundle) {
            return super.shouldInterceptRequest(webView, request, bundle);
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                reportWebError(errorCode, failingUrl);
            }
            loadErrorState = 1;
            webView.stopLoading();
            webView.clearView();
            reloadLayout.setVisibility(View.VISIBLE);
            X5BrowserActivity.this.webView.setVisibility(View.GONE);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            int errorCode = errorResponse.getStatusCode();
            if (400 == errorCode || 404 == errorCode || 500 == errorCode || 502 == errorCode || 504 == errorCode) {
                reportWebError(errorCode, request.getUrl().toString());
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) {
                String path = request.getUrl().getPath();
                if (path.endsWith("/favicon.ico")) {
                    try {
                        return new WebResourceResponse("image/png", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            if (url.toLowerCase().contains("/favicon.ico")) {
                try {
                    return new WebResourceResponse("image/png", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.contains("/famous_doctors/doctor_info.php")) {
                AppLog.debug("loadByWebview1  ");
                X5BrowserActivity.this.webView.stopLoading();
                X5BrowserActivity.this.webView.setVisibility(View.GONE);
                subWebView.setVisibility(View.VISIBLE);
                // The overlay serves as the loading screen for the secondary view until
                // SubWebViewClient.onPageFinished hides it.
                reloadLayout.setVisibility(View.VISIBLE);
                loadErrorState = 0;
                subWebView.loadUrl(url);
                subWebView.clearHistory();
                return true;
            }
            currentUrl = url;
            if (url.contains("app://webview/booking/")) {
                goType = 1;
            } else if (url.contains("app://webview/quickask/")) {
                goType = 2;
            } else if (url.contains("app://out/openurl/")) {
                // Everything after the marker is parsed as a Uri and handed to whichever app
                // handles ACTION_VIEW, outside this WebView.
                String openUrl = url.split("app://out/openurl/")[1];

                Uri uri = Uri.parse(openUrl);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            } else if (url.contains("medapp://out/payment2/")) {
                // A user id below 0 gets the login toast; any other id gets the parameter-error
                // toast. Both cases consume the link.
                if (ActivationManager.getUserId(X5BrowserActivity.this) < 0) {
                    Toast.makeText(X5BrowserActivity.this, "您还未登录,请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(X5BrowserActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (url.contains("medapp://out/payment3/")) {
                if (ActivationManager.getUserId(X5BrowserActivity.this) < 0) {
                    Toast.makeText(X5BrowserActivity.this, "您还未登录,请先登录", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(X5BrowserActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if (url.contains("app://webview/ads/")) {
                String args[] = url.split("app://webview/ads/");
                Toast.makeText(X5BrowserActivity.this, "html5url", Toast.LENGTH_SHORT).show();
            } else if (url.contains("tel:")) {
                // Drops the first four characters, which assumes the URL begins with "tel:";
                // "tel:10086" gives "10086".
                final String cmd = url.substring(4);

                // Requests CALL_PHONE at runtime. Only the granted path dials, through
                // PermissionCallback with the stripped number.
                PermissionRequest request = AndPermission.with(X5BrowserActivity.this).runtime().permission(permissions);
                PermissionCallback callback = new PermissionCallback(cmd);
                request.onGranted(callback);
                request.onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> denied) {
                        ActivitySource activitySource = new ActivitySource(X5BrowserActivity.this);
                        int length = permissions.length;
                        for (int i = 0; i < length; i++) {
                            if (!activitySource.isShowRationalePermission(permissions[i]))
                                break;
                        }
                    }
                });
                request.start();
            } else if (url.contains("medapp://home/depart_2/")) {
                // Expects two numeric path segments after the marker. ".../depart_2/12/34" parses
                // both and calls gotoNextActivity with goType 5. ".../depart_2/12" gives the "6"
                // toast; ".../depart_2/a/b" throws NumberFormatException and gives the "5" toast.
                goType = 5;
                String numStr = url.split("medapp://home/depart_2/")[1];
                String nums[] = numStr.split("/");
                if (nums.length < 2) {
                    Toast.makeText(X5BrowserActivity.this, "未找到该科室6", Toast.LENGTH_SHORT).show();
                    return true;

                }
                try {

                    Integer.parseInt(nums[0]);
                    Integer.parseInt(nums[1]);
                    gotoNextActivity();
                } catch (Exception e) {
                    Toast.makeText(X5BrowserActivity.this, "未找到该科室5", Toast.LENGTH_SHORT).show();
                    return true;
                }
            } else {

                // A URL equal to the page that just started is loaded directly and consumed. The
                // first URL with exactly one "LINKID=" sets linkId to the text after it, for
                // example "p?LINKID=abc" gives "abc". The load is asynchronous, so its
                // onPageFinished already sees the new linkId.
                if (currentPageUrl != null && currentPageUrl.equals(url)) {
                    webView.loadUrl(url);
                    if (url.contains("LINKID=") && TextUtils.isEmpty(linkId)) {
                        String[] params = url.split("LINKID=");
                        if (params.length == 2) {
                            linkId = params[1];
                        }
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, url);
            }

            // Scheme branches that did not return earlier end here and are consumed; the booking
            // and quickask links only record goType.
            return true;
        }

        /**
         * Carries the stripped phone number from the tel: branch to the granted callback.
         */
        public final class PermissionCallback implements Action<List<String>> {
            public final String phone;

            public PermissionCallback(String phone) {
                this.phone = phone;
            }

            @Override
            public void onAction(List<String> result) {
                // runOnUiThread makes DialRunnable run on the main thread, whatever thread the
                // permission library calls back on.
                runOnUiThread(new DialRunnable(this));
            }
        }
    }

    /**
     * Methods callable from page script through window.stub. JavaScript-interface calls do not
     * arrive on the main thread, which is why JsSetUrl routes its view change through handler.
     */
    public final class JsBridge {

        @JavascriptInterface
        public void JsSetUrl(String url) {
            // Repeats the baike-detail handling of onPageFinished for URL changes reported by the
            // page: it sets articleId, sets fromType 2 and shows askLayout 500 ms after a posted
            // runnable.
            if (url.contains("?type=baikedetail")) {
                parseQuery(url);
                handleNetworkReady();
                fromType = 2;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                askLayout.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                    }
                });
            }

        }

        @JavascriptInterface
        public void startMiniProgram(String originId, String path, String type) {
        }

        @JavascriptInterface
        public void jsToWeixin(String content) {
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            startActivityForResult(intent, 0);
            Toast.makeText(X5BrowserActivity.this, "请在微信中搜索", Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void jsMethod(String content) {
            String[] result = content.split("---");
            if (result.length == 2) {
                String houseOrder = result[0];
                String zoneName = result[1];
            } else if (result.length == 1) {
                String zoneName = result[0];
            }
        }

        @JavascriptInterface
        public void jsClickCount(String content) {
            String context = AppConfig.baseUrl;
            String linkId = X5BrowserActivity.this.linkId;
            Integer type = Constants.appType;
            ActivationManager.getAccount(X5BrowserActivity.this);
        }

        @JavascriptInterface
        public void dialogclose() {
            finish();
        }

    }

    /**
     * Client for the secondary view: it shares the spinner and overlay with the main client but
     * keeps no error state. It loads every link inside itself.
     */
    public final class SubWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
            progressBar.setVisibility(View.VISIBLE);
            reloadTextView.setVisibility(View.GONE);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Clearing history whenever a doctor_info page is visited makes that page the root.
            // canGoBack is then false there, and goBack closes the secondary view.
            super.doUpdateVisitedHistory(view, url, isReload);
            if (url.contains("famous_doctors/doctor_info.php")) {
                subWebView.clearHistory();
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            progressBar.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The payment scheme is consumed with a login or parameter-error toast, using the same
            // user-id rule as the main client.
            if (url.contains("medapp://out/payment/")) {
                if (ActivationManager.getUserId(X5BrowserActivity.this) < 0) {
                    Toast.makeText(X5BrowserActivity.this, "您还未登录,请先登录", Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    Toast.makeText(X5BrowserActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            // Every other URL, whatever its scheme, is loaded in this view and consumed, so
            // navigation never leaves the secondary view.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                reportWebError(errorCode, failingUrl);
            }
            webView.stopLoading();
            webView.clearView();
            reloadLayout.setVisibility(View.VISIBLE);
            subWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by both views. A title is shown unless it is a substring of the page URL, such as the
     * URL itself reported for a page without a title.
     */
    public final class WebChromeHandler extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (title != null && !view.getUrl().contains(title)) {
                titleView.setText(title);
            }
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            fileUploadCallback = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            startActivityForResult(chooserIntent, 2);
            return true;
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }
    }

    
    @SuppressLint("MissingSuperCall")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result = null;
        if (intent != null && resultCode == RESULT_OK) {
            result = intent.getData();
        }
        switch (requestCode) {
            case 1:
                if (fileCallback == null) {
                    return;
                }
                fileCallback.onReceiveValue(result);
                fileCallback = null;
                break;
            case 2:
                if (fileUploadCallback == null) {
                    return;
                }

                if (result != null) {
                    fileUploadCallback.onReceiveValue(new Uri[]{result});
                } else {
                    fileUploadCallback.onReceiveValue(new Uri[]{});
                }
                fileUploadCallback = null;
                break;
            case 5:
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the overlay and clears the error flag before loading. If no error arrives,
     * onPageFinished hides the overlay again.
     */
    public final void reload(String url) {
        reloadLayout.setVisibility(View.VISIBLE);
        mainWebClient.loadErrorState = 0;
        webView.loadUrl(url);
        AppLog.debug("reLoad  browserUrl" + url);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Set by onPageFinished and JsSetUrl; gotoNextActivity maps it to type_from, and
     * handleNetworkReady checks it.
     */
    public int fromType = 0;//0 browsershow , 1 articledetailshow ,2 baikedetail

    /**
     * Proceeds only for a user id above 0 and a fromType other than 0, then branches on whether
     * articleId is empty.
     */
    public void handleNetworkReady() {
        if (ActivationManager.getUserId(X5BrowserActivity.this) > 0 && fromType != 0) {
            if (TextUtils.isEmpty(articleId)) {

            } else {

            }
        }
    }

    /**
     * Both web view clients call this; it only writes the code and URL to the debug log.
     */
    public void reportWebError(int errorCode, String url) {
        AppLog.debug("webviewError code: " + errorCode + " errorUrl:" + url);
    }
}
