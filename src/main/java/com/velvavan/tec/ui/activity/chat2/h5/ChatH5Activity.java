/*
 * Hosts a web customer-chat page in a WebView and mirrors its conversation into a native
 * RecyclerView. initViews configures the WebView, registers JsBridge under the name the injected
 * scripts call, connects ChatManager and loads ChatManager.CHAT_URL. When a page finishes,
 * PageClient picks a platform from the URL and injects a script that watches the page's message
 * container and reports each new node back through JsBridge. handleMessage then parses that HTML,
 * forwards the text to ChatService and appends it to the list. Sending goes the other way: the
 * bottom bar's text is written into the page's own input by generated JavaScript.
 */
package com.velvavan.tec.ui.activity.chat2.h5;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.Toaster;
import com.velvavan.tec.base.BaseActivity;
import com.velvavan.tec.chat.ChatManager;
import com.velvavan.tec.chat.ChatService;
import com.velvavan.tec.male.R;
import com.velvavan.tec.model.data.base.ChatMessage;
import com.velvavan.tec.ui.adapter.ChatAdapter;
import com.velvavan.tec.hichat.widget.BottomActionListener;
import com.velvavan.tec.hichat.widget.ChatBottomView;
import com.velvavan.tec.ui.widget.SpaceItemDecoration;
import com.zhy.autolayout.AutoFrameLayout;
import com.zhy.autolayout.AutoLinearLayout;

import androidx.appcompat.app.AlertDialog;

import common.StringUtils;
import utils.AppUtils;
import mvp.BasePresenter;
import tools.DateUtil;
import helper.ImageLoader;
import utils.Logger;
import helper.PreferenceUtils;
import ui.ChatPage;

import java.util.ArrayList;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class ChatH5Activity extends BaseActivity implements ChatPage, ChatAdapter.OnLinkClickListener {

    public static final int ZERO_INDEX = 0;
    /**
     * Conversation state as a stateName value, shared by the bridge, PageClient and onStop. It
     * starts at stateName(1), an agent message moves 1 or 3 to 2, and a 404 moves 1 or 2 to 3. A
     * blocked notice in checkMessage moves 2 to 3, and onStop moves 2 to 4. Each change is
     * reported through updateState.
     */
    public String state = StringUtils.stateName(1);
    /**
     * Selects the send script in the bottom-bar listener; onPageFinished overwrites it with "kst"
     * or "swt" depending on the loaded host.
     */
    public String platform = "kst";
    /**
     * Backing list of chatAdapter, changed only inside runOnUiThread blocks so adapter
     * notifications match its size.
     */
    public ArrayList<ChatMessage> messages = new ArrayList<>();//消息列表

    public String appraisalText;
    public int rating;

    public ImageView photoView;
    public TextView statusText;
    public AutoLinearLayout loadingLayout;
    public RelativeLayout headerLayout;
    public Button appraisalButton;
    public ChatBottomView bottomView;
    /**
     * Pending callback from the page's file input; set by onShowFileChooser and answered and
     * cleared in onActivityResult for request code 2.
     */
    public ValueCallback<Uri[]> fileCallback;

    public WebView webView;
    public RecyclerView recyclerView;
    public ChatAdapter chatAdapter;

    /**
     * Chat page address; also the host reference that shouldOverrideUrlLoading compares clicked
     * links against.
     */
    public String url;
    /**
     * Class markers reported by the injected script; message() checks whether a node's HTML
     * contains one of these to tell customer from agent.
     */
    public String clientName;
    public String serverName;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_chat_h5;
    }

    @Override
    public final BasePresenter createPresenter() {
        return new ChatPresenter();
    }

    @Override
    public final void initViews() {
        photoView = findViewById(R.id.iv_photo);
        statusText = findViewById(R.id.tv_status);
        loadingLayout = findViewById(R.id.chat_header_loading);
        headerLayout = findViewById(R.id.chat_header_top);
        appraisalButton = findViewById(R.id.btn_appraisal);
        AutoFrameLayout bottomLayout = findViewById(R.id.ChatBottom);
        bottomView = findViewById(R.id.chat_action_send);
        webView = findViewById(R.id.x5_web_view);
        webView.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.recycler_view);

        // Initialised before initListeners assigns its actionListener.
        bottomView.init();

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        // JavaScript is required: both the injected scraping scripts and the send scripts run
        // inside the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

        // The later call switches file-URL access off again, so file-URL pages end up with neither
        // file-URL nor universal access.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        //js交互
        webView.setWebViewClient(new PageClient());

        webView.setWebChromeClient(new ChromeClient());

        //js桥梁
        webView.addJavascriptInterface(new JsBridge(), "RanknowJavascriptBridge");

        // Lets the embedded chat page keep cookies set by its other domains.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Order matters: init, then connect, then unpause; onStop pauses again.
        ChatManager.init();
        ChatManager.connect();
        ChatManager.setPaused(false);

        // The header is shown as online at once, with the loading view hidden; the bridge only
        // changes state, not this text.
        statusText.setText("在线");
        headerLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.INVISIBLE);
        ImageLoader.getInstance().load(this, photoView);

        //获取聊天地址
        url = ChatManager.CHAT_URL;
        // Loaded only after the client classes and the bridge are registered, so onPageFinished
        // and the injected scripts can reach RanknowJavascriptBridge.
        webView.loadUrl(url);
        state = StringUtils.stateName(1);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 needs nothing here; code 2 belongs to the chooser started in
        // onShowFileChooser.
        if (requestCode == 1) {
            return;
        }

        if (requestCode == 2) {
            if (fileCallback == null) return;

            // A cancelled pick or missing intent gives null, which is answered with an empty array
            // rather than skipped, because the page waits for a reply.
            Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();

            if (result != null) {
                fileCallback.onReceiveValue(new Uri[]{result});
            } else {
                fileCallback.onReceiveValue(new Uri[]{});
            }

            // Cleared so a later chooser stores a fresh callback and this one is never answered
            // twice.
            fileCallback = null;
        }
    }

    @Override
    public final void onDestroy() {
        // The WebView is torn down after the superclass, and the field is nulled so RefreshTask
        // and other delayed work skip it.
        super.onDestroy();
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Only a conversation in stateName(2) is reported as moving to stateName(4) when the
        // screen leaves the foreground.
        if (state == StringUtils.stateName(2)) {
            state = StringUtils.stateName(4);
            updateState(state);
        }

        // Pausing stops ChatManager work while the page is hidden. The sync flag is reset and a
        // retry is scheduled, so messages are synced again later.
        ChatManager.setPaused(true);
        //更新同步状态为false
        if (ChatManager.chatService != null) {
            ChatManager.chatService.setSyncChatH5MsgState(false);
        }
        if (ChatManager.chatService != null) {
            ChatManager.chatService.scheduleSyncRetry();
        }
        // Keeps the keyboard closed when the activity returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public final void initRecyclerView() {
        // The presenter is reset to chatState 0 and handed to ChatManager.start with mode 2 before
        // the list is built; updateState later sets chatState to 1.
        if (presenter != null) {
            ChatPresenter chatPresenter = (ChatPresenter) presenter;
            chatPresenter.chatState = 0;
            ChatManager.start(2, chatPresenter);
        }
        // The adapter is created once and bound to the same messages list that showMessage and
        // handleMessage append to.
        if (chatAdapter == null) chatAdapter = new ChatAdapter(messages);
        chatAdapter.setOnClickLinkListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        SpaceItemDecoration decoration = new SpaceItemDecoration();

        recyclerView.addItemDecoration(decoration);

        recyclerView.setAdapter(chatAdapter);
    }

    @Override
    public final void initListeners() {
        // Back navigation just finishes the activity; onStop and onDestroy do the cleanup.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Action 1 is the send button; other action codes are ignored.
        bottomView.actionListener = new BottomActionListener() {
            @Override
            public void onAction(int action) {
                if (action == 1) {
                    //监听发送按钮的点击事件
                    String msgText = bottomView.getTextMsgForSend().trim();
                    // Whitespace-only input is trimmed to empty and rejected with a prompt before
                    // any script is built.
                    if (TextUtils.isEmpty(msgText)) {
                        Toaster.show("请输入您要咨询的问题");
                        return;
                    }
                    //转义引号和换行，避免破坏js字符串
                    String escapedText = msgText.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");

                    String javascript = null;
                    // For "kst" the text is written into the page's edit box and the page's own
                    // button handler is triggered. The box is then set to a single space so the
                    // page's field doesn't keep the text. For example, it's becomes it\'s and a
                    // newline becomes \n inside the quoted string.
                    if (platform.equals("kst")) {
                        javascript = "javascript:function modifyInputText() {" +
                                "document.getElementById('ksEditInstance').value='" + escapedText + "';\n" +
                                "analogBtnClick();\n" +//按钮点击操作
                                "document.getElementById('ksEditInstance').value=' ';\n" +
                        "}\n";
                        // Pages whose URL carries one of these two cas values get the older
                        // handler chain instead of analogBtnClick.
                        if (url.contains("cas=LEGACY_CAS_ID_1") || url.contains("cas=LEGACY_CAS_ID_2")) {
                            javascript = "javascript:" +
                                    "function modifyInputText() {" +
                                    "document.getElementById('ksEditInstance').value='" + escapedText + "';\n" +
                                    "analogBtnClick_old();stopP(event);checkSend(ksComm.$('ksEditInstance'));hideBaidu();\n" +//按钮点击操作
                                    "document.getElementById('ksEditInstance').value=' ';\n" +
                                    "}\n";
                        }

                    } else if (platform.equals("swt")) {
                        // For "swt" the text goes through the page's f19 helper and User_Send.
                        javascript = "javascript:" +
                                "function modifyInputText() {" +
                                "f19('" + escapedText + "',false);\n" +
                                "User_Send(event);\n" +//按钮点击操作
                                "}\n";
                    }

                    AppUtils.log("ChatH5Activity", "sendClickMsg...javascript=" + javascript);
                    // The script is run through EvaluateJsTask posted to the UI thread, since
                    // WebView calls must happen there.
                    runOnUiThread(new EvaluateJsTask(ChatH5Activity.this, javascript));
                }
            }

        };
        // Opens the rating dialog prefilled from rating and appraisalText.
        appraisalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAppraisalDialog(ChatH5Activity.this);
            }
        });
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                AppUtils.log("ChatH5Activity", "bottom=" + bottom + ";oldBottom=" + oldBottom);
                // The list's bottom edge moving up, for example from 1800 to 1100 when the
                // keyboard opens, means fewer rows fit. The list then scrolls to the last message.
                if (bottom < oldBottom) {
                    // Delayed 100 ms so the scroll runs after the shrunken layout has settled.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollToBottom(ChatH5Activity.this);
                        }
                    }, 100);
                }
            }
        });
    }

    @Override
    public final void onStatusChanged(String status) {

    }

    @Override
    public final void onMessageLoaded(String msgs) {

    }

    @Override
    public final void onSendSucceeded() {
        AppUtils.log("ChatH5Activity", "chatSendMsgSuccess...");
    }

    @Override
    public final void onSendError(String tips) {

    }

    @Override
    public final void onSendFailed() {
        AppUtils.log("ChatH5Activity", "chatSendMsgFail...");
    }

    @Override
    public final void showMessage(ChatMessage message) {
        // Called from outside the UI thread, so the add and the insert notification are posted
        // together to keep list and adapter in step.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messages.add(message);
                chatAdapter.notifyItemInserted(messages.size() - 1);
                scrollToBottom(ChatH5Activity.this);
            }
        });
    }

    /**
     * Methods called by the injected page scripts through the name RanknowJavascriptBridge.
     * Annotated methods run on a WebView background thread, so anything that touches views or the
     * message list is posted to the UI thread.
     */
    public final class JsBridge {

        /**
         * How many container children the inserted-node fallback has already scanned, so each scan
         * resumes from there. For example, index 3 with 6 children scans nodes 3 to 5 and then
         * stores 6.
         */
        public int lastMessageIndex = 0;

        @JavascriptInterface
        public void getSource(String html) {
            String msg = "getSource...response=" + html;
            // The page's KS object is logged only in debug builds.
            if (AppUtils.debug) {
                Logger.log(242, "ChatH5Activity", msg);
            }
        }

        @JavascriptInterface
        public void mainContent(String html) {
            AppUtils.log("ChatH5Activity", "mainContent..." + html);
        }

        @JavascriptInterface
        public void setClientServerName(String client, String server) {
            AppUtils.log("ChatH5Activity", "setClientServerName" + client + "|" + server);
            // Written from the bridge thread and read in message(); a node is classified only
            // after these are set.
            clientName = client;
            serverName = server;
        }

        @JavascriptInterface
        public void refreshHtmlContent(String html) {
            AppUtils.logLong("ChatH5Activity", "refreshHtmlContent...html=" + html);
            // The page asks for a refresh; the reload runs 5 seconds later on the WebView's
            // handler through RefreshTask.
            webView.postDelayed(new RefreshTask(), 5000L);
        }

        @JavascriptInterface
        public void message(String html, String maxid) {
            AppUtils.log("ChatH5Activity", "message..." + "text=" + html.trim() + "; maxId=" + maxid);
            // Empty HTML and the literal "undefined", which JavaScript gives for a missing value,
            // are dropped.
            if (!html.isEmpty() && !html.equalsIgnoreCase("undefined")) {
                if (html.contains(clientName)) {
                    // maxid must parse as a decimal long, because Long.valueOf throws otherwise. A
                    // customer node is handled only if maxid is above the stored h5_msg_user_id,
                    // which is then raised. For example, with 100 stored, 120 is shown and stored,
                    // and a later 110 is skipped.
                    long userId = ((ChatPresenter) presenter).getUserId();
                    //客户
                    //判断是否是新消息
                    if (Long.valueOf(maxid) > PreferenceUtils.getLong("h5_msg_user_id")) {
                        handleMessage(html, maxid, userId);
                        PreferenceUtils.putLong("h5_msg_user_id", Long.valueOf(maxid));
                    }
                } else if (html.contains(serverName)) {
                    //客服
                    if (state.equals(StringUtils.stateName(1)) || state.equals(StringUtils.stateName(3))) {
                        // The first agent message moves stateName(1) or stateName(3) to
                        // stateName(2), which onStop later checks.
                        state = StringUtils.stateName(2);
                        updateState(state);
                    }

                    // Agent messages keep their own high-water mark, h5_msg_server_id, and are
                    // passed to handleMessage with sender id 1.
                    if (Long.valueOf(maxid) > PreferenceUtils.getLong("h5_msg_server_id")) {
                        handleMessage(html, maxid, 1);
                        PreferenceUtils.putLong("h5_msg_server_id", Long.valueOf(maxid));
                    }
                }
            }
        }

        @JavascriptInterface
        public void checkMessage(String html) {
            AppUtils.log("ChatH5Activity", "checkMessage..." + "text=" + html.trim());
            // Sender id -1 tells handleMessage to check for a blocked notice only, without adding
            // anything to the list.
            handleMessage(html, "0", -1);
        }

        @JavascriptInterface
        public void ajaxBegin() {
            AppUtils.log("ChatH5Activity", "ajaxBegin...");
        }

        @JavascriptInterface
        public synchronized int getLastMessageIndex() {
            return lastMessageIndex;
        }

        @JavascriptInterface
        public synchronized void setLastMessageIndex(int index) {
            lastMessageIndex = index;
        }

        /**
         * Reloads only while the WebView still exists, since onDestroy nulls the field before this
         * delayed task may run.
         */
        public final class RefreshTask implements Runnable {
            @Override
            public void run() {
                if (webView != null) {
                    webView.reload();
                }
            }
        }

    }

    /**
     * Picks the platform and injects the scraping script once each http page finishes loading, and
     * keeps links to other hosts out of this WebView.
     */
    public final class PageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            AppUtils.log("ChatH5Activity", "onPageStarted...");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AppUtils.log("ChatH5Activity", "onPageFinished...url=" + url);
            // Only http or https pages get scripts; other schemes, such as about or data pages,
            // are left alone.
            if (url.startsWith("http")) {
                String javascript = "";
                // The first call sends the page's KS object to getSource for logging; the second
                // installs the message watcher.
                if (url.contains("kuaishang.cn")) {
                    platform = "kst";
                    javascript = "javascript:window.RanknowJavascriptBridge.getSource(JSON.stringify(KS))";
                    view.loadUrl(javascript);

                    // Finds the message container by element id and sets the customer and agent
                    // class markers a and b to match. It sends them to setClientServerName and
                    // resets the pane's top offset every second. On each inserted node it either
                    // reports the node with a timestamp taken from its HH:MM:SS text (today's
                    // date, in seconds, minus a fixed offset) as maxid, or rescans the container
                    // from lastMessageIndex and reports matching children with maxid 0. The
                    // listener only acts when type was set in the else branch.
                    javascript = "javascript:{\n" +
                            "var a='msg-client';\n" +
                            "var b='msg-agent';\n" +
                            "var pane='mainContent';\n" +
                            "var h = 'header';\n" +
                            "var maxid = 0;\n" +
                            "var type = 'shangwutong';\n" +
                            "var __msgs = document.getElementById('contentTable');   /* kst */\n" +
                            "var __msgs2 = document.getElementById('msgArea');   /* kst2 */\n" +
                            "console.log('matches123='+-1+'__msgs='+__msgs+'__msgs2'+__msgs); \n" +
                            "if( !__msgs && !__msgs2 ){\n" +
                            "    maxid = typeof(MaxID)=='undefined' ? 0 : MaxID;\n" +
                            "    __msgs = document.getElementById('chatMessageArea');\n" +
                            "    if( !__msgs ){\n" +
                            "       __msgs = document.getElementById('scroller');\n" +
                            "       if (!__msgs) {\n" +
                            "            console.log('matches123='+-1); \n" +
                            "            __msgs = document.getElementById('messages');\n" +
                            "            a = 'msg-client';\n" +
                            "            b = 'msg-agent';\n" +
                            "            pane = 'wrapper';\n" +
                            "            h = 'topHeader';\n" +
                            "       }else{\n" +
                            "            console.log('matches123='+0); \n" +
                            "            a = 'msg-client';\n" +
                            "            b = 'msg-server';\n" +
                            "            pane = 'wrapper';\n" +
                            "       }\n" +
                            "    }\n" +
                            "}else{\n" +
                            "     console.log('matches123='+1); \n" +
                            "     a='right\"';\n" +
                            "     b='left_box';\n" +
                            "     pane='content';\n" +
                            "     h = 'fixedTop';\n" +
                            "     type = 'kuaishangtong';\n" +
                            "     if( !__msgs )\n" +
                            "            __msgs = __msgs2;\n" +
                            "}\n" +
                            "/* alert('a='+a+' b='+b+' pane='+pane+' h='+h+' maxid='+maxid+' type='+type);*/ \n" +
                            "RanknowJavascriptBridge.setClientServerName(a,b);\n" +//设置客户和客服name
                            "RanknowJavascriptBridge.mainContent(__msgs);\n" +
                            "/* (elem=document.getElementById(h)).parentNode.removeChild(elem); */\n" +
                            "/*document.getElementById(h).setAttribute('style','display:none');*/\n" +
                            "if( document.getElementById(pane) ){\n" +
                            "    console.log('matches123='+2); \n" +
                            "    window.setInterval(function(){document.getElementById(pane).setAttribute('style','top:0px') },1000);\n" +
                            "}\n" +
                            "__msgs.addEventListener('DOMNodeInserted', function(e) {\n" +
                            "    if( type=='kuaishangtong' ){\n" +
                            "        var matches = e.target.outerHTML.match(/(\\d{2}\\:\\d{2}\\:\\d{2})/g);\n" +
                            "        console.log('matches123='+3+'matches='+matches+'html='+e.target.outerHTML); \n" +
                            "        if( matches != null ){\n" +
                            "            console.log('matches123='+3+'-1'); \n" +
                            "            var newDate = new Date();\n" +
                            "            var stringTime = newDate.format('yyyy-MM-dd '+matches[0]);\n" +
                            "            var timestamp2 = Date.parse(new Date(stringTime));\n" +
                            "            timestamp2 = timestamp2 / 1000 - 1460000000;\n" +
                            "            if( e.target.outerHTML.indexOf('msg_cs') >= 0 || e.target.outerHTML.indexOf('msg_cus') >= 0 ){\n" +
                            "                console.log('matches123='+4); \n" +
                            "                a = 'msg_cus';\n" +
                            "                b = 'msg_cs';\n" +
                            "                RanknowJavascriptBridge.setClientServerName(a,b);\n" +
                            "             }\n" +
                            "                console.log('matches123='+5); \n" +
                            "                RanknowJavascriptBridge.message( e.target.outerHTML, timestamp2.toFixed(0));\n" +
                            "         }else{\n" +
                            "            console.log('matches123='+6+'-1'); \n" +
                            "            var __index = RanknowJavascriptBridge.getLastMessageIndex();\n" +
                            "            for (var i = __index; i < __msgs.childNodes.length; ++i) {\n" +
                            "                if( __msgs.childNodes[i] ){\n" +
                            "                    if( __msgs.childNodes[i].outerHTML ){\n" +
                            "                        if( __msgs.childNodes[i].outerHTML.indexOf(a) >= 0 || __msgs.childNodes[i].outerHTML.indexOf(b) >= 0 ) {\n" +
                            "                            console.log('matches123='+6); \n" +
                            "                            RanknowJavascriptBridge.message(__msgs.childNodes[i].outerHTML, 0);\n" +
                            "                        }\n" +
                            "                    }\n" +
                            "                }\n" +
                            "            }\n" +
                            "            console.log('matches123='+'__index='+__index+'length='+__msgs.childNodes.length); \n" +
                            "            if (__index < __msgs.childNodes.length) {\n" +
                            "                console.log('matches123='+7); \n" +
                            "                RanknowJavascriptBridge.setLastMessageIndex(__msgs.childNodes.length);\n" +
                            "            }\n" +
                            "        }\n" +
                            "    }\n" +
                            "}, false);\n" +
                            "}";
                    // Runs the watcher in the loaded page; each time an http page finishes
                    // loading, the script is injected into it.
                    view.loadUrl(javascript);
                } else if (url.contains("zoosnet.net")) {
                    // "swt" makes the send button use the f19 and User_Send script.
                    platform = "swt";
                    javascript = "javascript:window.RanknowJavascriptBridge.getSource(JSON.stringify(KS))";
                    view.loadUrl(javascript);
                    // Same container search as above. In this variant, inserted nodes without an
                    // HH:MM:SS time switch the markers to msg_cus and msg_cs when present. Nodes
                    // containing a marker are reported with maxid 0, and all others with the
                    // string "0&". Nodes that do carry a time and contain msg are passed to a
                    // bridge method named exception.
                    javascript = "javascript:{\n" +
                            "var a='msg-client';\n" +
                            "var b='msg-agent';\n" +
                            "var pane='mainContent';\n" +
                            "var h = 'header';\n" +
                            "var maxid = 0;\n" +
                            "var type = 'shangwutong';\n" +
                            "var __msgs = document.getElementById('contentTable');   \n" +
                            "var __msgs2 = document.getElementById('msgArea');   \n" +
                            "console.log('Web='+" + 0 + "+'__msgs='+__msgs+'__msgs2='+__msgs2); \n" +
                            "if( !__msgs && !__msgs2 ){\n" +
                            "    maxid = typeof(MaxID)=='undefined' ? 0 : MaxID;\n" +
                            "    __msgs = document.getElementById('chatMessageArea');\n" +
                            "    if( !__msgs ){\n" +
                            "       __msgs = document.getElementById('scroller');\n" +
                            "       if (!__msgs) {\n" +
                            "            console.log('Web='+" + 1 + "); \n" +
                            "            __msgs = document.getElementById('messages');\n" +
                            "            a = 'msg-client';\n" +
                            "            b = 'msg-agent';\n" +
                            "            pane = 'wrapper';\n" +
                            "            h = 'topHeader';\n" +
                            "       }else{\n" +
                            "            console.log('Web='+" + 2 + "); \n" +
                            "            a = 'msg-client';\n" +
                            "            b = 'msg-server';\n" +
                            "            pane = 'wrapper';\n" +
                            "       }\n" +
                            "    }\n" +
                            "}else{\n" +
                            "     console.log('Web='+" + 3 + "); \n" +
                            "     a='right\"';\n" +
                            "     b='left_box';\n" +
                            "     pane='content';\n" +
                            "     h = 'fixedTop';\n" +
                            "     type = 'shangwutong';\n" +
                            "     if( !__msgs )\n" +
                            "            __msgs = __msgs2;\n" +
                            "}\n" +
                            "RanknowJavascriptBridge.setClientServerName(a,b);\n" +
                            "RanknowJavascriptBridge.mainContent(__msgs);\n" +
                            "if( document.getElementById(pane) ){\n" +
                            "    console.log('Web='+" + 4 + "); \n" +
                            "    window.setInterval(function(){document.getElementById(pane).setAttribute('style','top:0px') },1000);\n" +
                            "}\n" +
                            "__msgs.addEventListener('DOMNodeInserted', function(e) {\n" +
                            "    if( type=='shangwutong' ){\n" +
                            "        var matches = e.target.outerHTML.match(/(\\d{2}\\:\\d{2}\\:\\d{2})/g);\n" +
                            "        console.log('Web='+" + 5 + "+';matches='+matches+';html='+e.target.outerHTML); \n" +
                            "        if( matches == null ){\n" +
                            "            console.log('Web='+" + 6 + "); \n" +
                            "            if( e.target.outerHTML.indexOf('msg_cs') >= 0 || e.target.outerHTML.indexOf('msg_cus') >= 0 ){\n" +
                            "                console.log('Web='+" + 7 + "); \n" +
                            "                a = 'msg_cus';\n" +
                            "                b = 'msg_cs';\n" +
                            "                RanknowJavascriptBridge.setClientServerName(a,b);\n" +
                            "             }\n" +
                            "             console.log('Web='+'" + 8 + ";a='+a+';b='+b); \n" +
                            "            if( e.target.outerHTML.indexOf(a) >= 0 || e.target.outerHTML.indexOf(b) >= 0 ){\n" +
                            "                console.log('Web='+" + 9 + "); \n" +
                            "                RanknowJavascriptBridge.message( e.target.outerHTML, 0);\n" +
                            "             }else{\n" +
                            "                console.log('Web='+" + 10 + "); \n" +
                            "                RanknowJavascriptBridge.message( e.target.outerHTML, 0+'&');\n" +
                            "              }\n" +
                            "         }else{\n" +
                            "                console.log('Web='+" + 11 + "); \n" +
                            "                if( e.target.outerHTML.indexOf('msg') >= 0 ) {\n" +
                            "                     console.log('Web='+" + 12 + "); \n" +
                            "                     RanknowJavascriptBridge.exception(e.target.outerHTML, 0);\n" +
                            "                 }\n" +
                            "         }\n" +
                            "     }\n" +
                            "}, false);\n" +
                            "}";
                    // As with the other platform, the watcher is injected each time a page on this
                    // host finishes.
                    view.loadUrl(javascript);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            AppUtils.log("ChatH5Activity", "onReceivedError...");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtils.log("ChatH5Activity", "shouldOverrideUrlLoading...url=" + url);
            //其他站点的链接不在带js桥梁的WebView里打开
            if (!Uri.parse(ChatH5Activity.this.url).getHost().equals(Uri.parse(url).getHost())) {
                // Returning true in both branches means WebView never follows a link by itself;
                // same-host links are loaded explicitly below.
                onLinkClick(ChatH5Activity.this, url);
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            AppUtils.log("ChatH5Activity", "shouldInterceptRequest...url=" + request.getUrl());
            // Only logs the request; the default handler still supplies the response.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A 404 moves stateName(1) or stateName(2) to stateName(3) and reports it, before the
            // default error handling.
            if (errorCode == 404) {
                if (state.equals(StringUtils.stateName(1)) || state.equals(StringUtils.stateName(2))) {
                    state = StringUtils.stateName(3);
                    updateState(state);
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
            AppUtils.log("ChatH5Activity", "onReceivedError...");
        }
    }

    /**
     * Turns one reported node into a chat message. msg_user_id -1 is a check-only call, the
     * presenter's user id marks a customer message, and 1 marks an agent message. maxid becomes
     * the message id and must parse as a long.
     */
    public final void handleMessage(String html, String maxid, long msg_user_id) {
        AppUtils.log("ChatH5Activity", "handleMessage..." + "html=" + html + ";maxid=" + maxid + ";msgUserId=" + msg_user_id);

        // The node HTML is parsed as a body fragment, and the text of the first element with class
        // msg is the message body. A node without one is ignored entirely.
        org.jsoup.nodes.Document doc = Jsoup.parseBodyFragment(html);
        Elements elements = doc.getElementsByClass("msg");
        if (elements != null && !elements.isEmpty()) {
            String text = elements.get(0).text();
            AppUtils.log("ChatH5Activity", "text=" + text);

            // Check-only mode: text containing 屏蔽 while in stateName(2) moves to stateName(3);
            // nothing is synced or listed.
            if (msg_user_id == -1) {
                if (!TextUtils.isEmpty(text) && text.contains("屏蔽") && state.equals(StringUtils.stateName(2))) {
                    state = StringUtils.stateName(3);
                    updateState(state);
                }
                return;
            }
            // The text is synced to ChatService with its sender id before it is shown; with no
            // service, it is still shown locally.
            if (presenter != null) {
                ChatPresenter chatPresenter = (ChatPresenter) presenter;
                ChatService chatService = ChatManager.chatService;
                if (chatService != null) {
                    chatService.syncChatH5Msg(text, msg_user_id, chatPresenter);
                }
            }
            // Built on the UI thread because this method is reached from the bridge thread. The
            // Userid field is always the presenter's user id, and the sender only decides MsgType:
            // 0 when it equals that id, 1 otherwise. With user id 5001, a customer node gives type
            // 0 and an agent node (id 1) gives type 1.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setMsg(text);
                    chatMessage.setTime(DateUtil.format(new Date()));
                    chatMessage.setType("text");
                    chatMessage.setUserid(((ChatPresenter) presenter).getUserId());
                    chatMessage.setMsgid(Long.valueOf(maxid));
                    if (msg_user_id == ((ChatPresenter) presenter).getUserId()) {
                        chatMessage.setMsgType(0);
                    } else {
                        chatMessage.setMsgType(1);
                    }

                    messages.add(chatMessage);
                    chatAdapter.notifyItemInserted(messages.size() - 1);
                    scrollToBottom(ChatH5Activity.this);
                }
            });
        }
    }

    /**
     * Marks the presenter with chatState 1, then reports the new state string to ChatService;
     * without a presenter or service, nothing is sent.
     */
    public final void updateState(String state) {
        AppUtils.log("ChatH5Activity", "updateState..." + "state=" + state);
        if (presenter != null) {
            ChatPresenter chatPresenter = (ChatPresenter) presenter;
            chatPresenter.chatState = 1;
            ChatService chatService = ChatManager.chatService;
            if (chatService != null) {
                chatService.updateChatH5ConnectedState(state, null, chatPresenter);
            }
        }
    }

    public final class ChromeClient extends WebChromeClient {

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            AppUtils.log("ChatH5Activity", "onReceivedTitle...");
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            AppUtils.log("ChatH5Activity", "onJsBeforeUnload..." + "message=" + message);
            // Confirming here stops leave-page prompts from blocking reloads such as RefreshTask.
            result.confirm();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            AppUtils.log("ChatH5Activity", "onShowFileChooser...");
            // Kept until onActivityResult answers it with the picked image or an empty array.
            fileCallback = filePathCallback;

            // Only openable images are offered, wrapped in a system chooser; request code 2 is
            // matched in onActivityResult.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, i);
            chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            startActivityForResult(chooser, 2);

            return true;
        }
    }

    public static void scrollToBottom(ChatH5Activity activity) {
        // Does nothing on an empty list; with 5 messages it scrolls to position 4.
        if (activity.messages != null && activity.messages.size() > 0) {
            activity.recyclerView.scrollToPosition(activity.messages.size() - 1);
        }
    }

    public static void showAppraisalDialog(ChatH5Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_layout_appraisal, null);
        RatingBar ratingBar = dialogView.findViewById(R.id.rating_bar_star);
        EditText editText = dialogView.findViewById(R.id.et_input_content);
        // The float rating is the int field times 1.0, so 3 gives 3.0 stars. The text box starts
        // with the last saved appraisalText.
        ratingBar.setRating(1.0f * activity.rating);
        editText.setText(activity.appraisalText);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // The dialog can't be dismissed by back or outside taps; it closes only through one of its
        // two buttons.
        builder.setCancelable(false);
        builder.setNegativeButton("取消", new CancelListener());
        // The submit listener gets the live EditText and RatingBar so it can read the values
        // entered when pressed.
        builder.setPositiveButton("提交", new SubmitListener(activity, editText, ratingBar));
        builder.show();
    }

}
