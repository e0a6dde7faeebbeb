/*
 * Runs the app's main screen: four bottom tabs whose fragments are created lazily in one
 * container, a left sliding menu, a toolbar with address and clean buttons, and a
 * location-permission banner. Tab buttons and menu items go through switchTab, which hides every
 * tab fragment, drops any browser fragment, shows or adds the chosen one and then rebuilds the
 * toolbar and banner from the shared currentTab field. The view callbacks save activation data,
 * process filter words and connect the chat. onServiceReady starts the foreground service, shows
 * the current tab and reloads data. The static BadgeCache holds the consult tab's badge, which is
 * created after the first layout and shown again by showBadge.
 */
package com.velvavan.tec.ui.activity.main;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.toast.Toaster;
import com.velvavan.tec.base.BaseLocationActivity;
import com.velvavan.tec.male.R;
import com.velvavan.tec.model.data.base.ActivateResponse;
import com.velvavan.tec.model.data.base.ChatItem;
import com.velvavan.tec.model.data.base.ChatListResponse;
import com.velvavan.tec.model.data.base.FilterWordsItem;
import com.velvavan.tec.service.ForegroundService;
import com.velvavan.tec.ui.activity.chat2.h5.ChatH5Activity;
import com.velvavan.tec.ui.activity.city.CityActivity;
import com.velvavan.tec.ui.activity.consult.ConsultActivity;
import com.velvavan.tec.ui.activity.feedback.FeedBackActivity;
import com.velvavan.tec.ui.activity.person.PersonActivity;
import com.velvavan.tec.ui.activity.setting.SettingsActivity;
import com.velvavan.tec.ui.fragment.consult.ConsultFragment;
import com.velvavan.tec.ui.fragment.dashboard.DashboardFragment;
import com.velvavan.tec.ui.fragment.home.HomeFragment;
import com.velvavan.tec.ui.fragment.me.MeFragment;
import com.velvavan.tec.ui.widget.CustomerLinearLayout;
import com.velvavan.tec.ui.widget.LocalItemView;
import com.velvavan.tec.ui.widget.SlidingMenu;
import com.velvavan.tec.chat.ChatManager;

import utils.AppUtils;
import browser.BrowserFragment;
import mvp.BasePresenter;
import helper.BadgeCache;
import helper.FilterWordsTask;
import helper.LocationPermissionHelper;
import helper.NotificationUtils;
import helper.PermissionUtils;
import helper.PreferenceUtils;
import helper.ImageLoader;
import listener.ConsultListener;
import mainpage.ChatMainView;
import mainpage.LocationPermissionCallback;
import mainpage.MainPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseLocationActivity implements ChatMainView, View.OnClickListener {
    /**
     * Its radio children are read back by index through getChildAt, so their order must match the
     * tab indices 0 to 3 used by switchTab.
     */
    public RadioGroup tabGroup;
    public RadioButton homeTab;              // 首页Tab，index:0
    public RadioButton dashboardTab;         // index:1
    public RadioButton consultTab;           // 在线问诊Tab，index:2
    public RadioButton meTab;                // 我的Tab，index:3
    public SlidingMenu slidingMenu;          // 侧滑菜单
    /**
     * Index of the home tab, used as case 0 in switchTab and onClick.
     */
    public static final int FLAG_HOMEPAGE_DISPLAY = 0;
    public LocalItemView identityItem;  // 身份
    public LocalItemView historyItem;   // 历史咨询
    public LocalItemView feedbackItem;  // 反馈
    public LocalItemView settingsItem;  // 设置
    public LocalItemView exitItem;      // 退出
    public TextView titleView;               // Toolbar的标题
    public Button addressButton;             // 地址选择
    public ImageView headerFaceView;         // 头像
    public HomeFragment homeFragment;        // 首页Fragment
    public DashboardFragment dashboardFragment;
    public ConsultFragment consultFragment;  // 在线问诊Fragment
    public MeFragment meFragment;            // 我的Fragment
    public LinearLayout headerPermissionLayout; // 显示“申请权限”
    public Button openPermissionButton;         // 申请权限按钮
    public Button closePermissionButton;        // 关闭权限按钮
    public View topView;                     // StatusBar占位View
    public ImageView cleanButton;            // 清空咨询聊天对话
    public ConsultListener cleanListener;
    /**
     * switchTab reads this field, not its argument, to set the toolbar and banner, so it must be
     * assigned before switchTab runs.
     */
    public int currentTab = FLAG_HOMEPAGE_DISPLAY;   // 默认显示首页Tab
    /**
     * Non-null only while a page is shown; hideFragments removes the fragment and sets this back
     * to null.
     */
    public BrowserFragment browserFragment; // X5浏览器的Fragment
    /**
     * Starts at 0, so the first back press always falls outside the 2000 ms window and only shows
     * the toast.
     */
    public long lastBackPressTime = 0;    // 上次按返回键的时间
    /**
     * Set by showBrowserFragment and cleared by hideFragments; onKeyDown reads it to send the back
     * key to the browser.
     */
    public boolean browserShowing =false; // 当前有没有打开浏览器
    @Override
    public final int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Binds the views, then acts on the startup location check: a result of 1 requests permission
     * at once, and 2 shows the banner unless the user closed it earlier. Next it reads the channel
     * strings, takes the first non-empty one, parses it as a flat JSON object into a string map
     * and logs its hume_channel_id. The ID is empty when the JSON is missing or malformed, or when
     * it lacks that key.
     */
    @Override
    public final void initViews() {
        tabGroup = findViewById(R.id.bt_group);
        homeTab = findViewById(R.id.bt_home);
        dashboardTab = findViewById(R.id.bt_dash_board);
        consultTab = findViewById(R.id.bt_consult);
        meTab = findViewById(R.id.bt_me);
        slidingMenu = findViewById(R.id.slide_menu);
        identityItem = findViewById(R.id.livPermIdentity);
        historyItem = findViewById(R.id.livHistoryConsulting);
        feedbackItem = findViewById(R.id.livFeedback);
        settingsItem = findViewById(R.id.livSettings);
        exitItem = findViewById(R.id.livExit);
        headerFaceView = findViewById(R.id.header_face);
        addressButton = findViewById(R.id.bt_address);
        titleView = findViewById(R.id.tv_title);
        headerPermissionLayout = findViewById(R.id.header_permission_layout);
        openPermissionButton = findViewById(R.id.btn_open);
        closePermissionButton = findViewById(R.id.btn_close);
        TextView bottomView = findViewById(R.id.tv_bottom);
        CustomerLinearLayout customerLinearLayout = findViewById(R.id.custom);
        customerLinearLayout.setSlideMenu(slidingMenu);
        topView = findViewById(R.id.top_view);
        cleanButton = findViewById(R.id.iv_clean);
        int permission = checkLocationPermission();
        if (permission == 1) {
            requestPermission(0);
        } else if (permission == 2) {
            // 未设置默认显示“申请权限”
            if (!PreferenceUtils.getBoolean("header_permission_layout_close", false)) {
                setHeaderPermissionLayoutShow(true);
            }
        }
        AppUtils.log("BaseLocationActivity", "setGpsShow: status=true");
        PreferenceUtils.putBoolean("gps_switch_status_show", true);
        // The static flag makes loadChannelInfo run once per process, even when the activity is
        // created again.
        if (!AppUtils.channelLoaded) {
            AppUtils.loadChannelInfo(this);
            AppUtils.channelLoaded = true;
        }
        // 解析渠道信息JSON，读取渠道号
        String channelJson;
        if (!TextUtils.isEmpty(AppUtils.channelInfo[0])) {
            channelJson = AppUtils.channelInfo[0];
        } else if (!TextUtils.isEmpty(AppUtils.channelInfo[1])) {
            channelJson = AppUtils.channelInfo[1];
        } else {
            channelJson = "";
        }
        Map<String, String> channelMap = null;
        if (!TextUtils.isEmpty(channelJson)) {
            try {
                JSONObject object = new JSONObject(channelJson);
                Iterator<String> keys = object.keys();
                HashMap<String, String> map = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString also returns numbers and other values as text, so every entry fits
                    // the String map.
                    map.put(key, object.getString(key));
                }
                channelMap = map;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String channelID = "";
        if (channelMap != null && channelMap.size() > 0) {
            channelID = channelMap.get("hume_channel_id");
        }
        // Map.get returns null for an absent key; this turns both null and an empty value into "".
        if (TextUtils.isEmpty(channelID)) {
            channelID = "";
        }
        Log.d("MainActivity", "initHumeSDK: channel=" + channelID + ";version=1.1.0");
    }

    /**
     * Colors the navigation bar, moves the toolbar below the status bar, lets top_view take the
     * status bar's place and lets the layout adjust for the soft keyboard.
     */
    @Override
    public final void initStatusBar() {
        AppUtils.log("MainActivity", "setStatusColor...");
        ImmersionBar.with(this)
                .navigationBarColor(R.color.colorPrimary)
                .titleBarMarginTop(R.id.toolbar)
                .statusBarView(R.id.top_view)
                .keyboardEnable(true)
                .init();
    }

    @Override
    public final BasePresenter createPresenter() {
        return new MainPresenter();
    }

    /**
     * Wires every clickable view. Menu items first close the sliding menu, then delay their action
     * with a Handler (500 ms for settings, 200 ms for the others), so the close scroll starts
     * before a new screen or tab appears. The exit item and the address button act at once.
     */
    @Override
    public final void initListeners() {
        homeTab.setOnClickListener(this);
        dashboardTab.setOnClickListener(this);
        consultTab.setOnClickListener(this);
        meTab.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        settingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSlidingMenu(false);
                // new Handler() binds to the main thread's Looper here, so the Runnable starts the
                // activity on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                    }
                }, 500);

            }
        });
        exitItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("温馨提示");
                builder.setMessage("您是否要退出应用");
                builder.setCancelable(false);
                // Because the dialog can't be cancelled, only the two buttons close it. 退出 ends
                // the process through ExitClickListener, and 取消 has a null listener, so it only
                // dismisses the dialog.
                builder.setPositiveButton("退出", new ExitClickListener());
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        });
        historyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSlidingMenu(false);
                // Already on the consult tab: only the menu closes.
                if (currentTab == 2) {
                    return;
                }
                currentTab = 2;
                ((RadioButton) tabGroup.getChildAt(2)).setChecked(true);
                // Checking radio child 2 above does not fire its OnClickListener, so the tab is
                // switched here 200 ms later, using currentTab, which was already set to 2.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchTab(currentTab);
                    }
                }, 200);
            }
        });
        identityItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSlidingMenu(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, PersonActivity.class);
                        startActivity(intent);
                    }
                }, 200);

            }
        });
        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSlidingMenu(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, FeedBackActivity.class);
                        startActivity(intent);
                    }
                }, 200);
            }
        });
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, CityActivity.class);
                startActivity(intent);
            }
        });
        openPermissionButton.setOnClickListener(this);
        closePermissionButton.setOnClickListener(this);
        slidingMenu.setOnScrollerChangeListener(new SlidingMenu.OnScrollerChangeListener() {});
        // 侧滑菜单打开时，点击主内容区域关闭菜单
        slidingMenu.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The guard skips the close scroll when the menu is already shut.
                if (slidingMenu.isOpen) {
                    toggleSlidingMenu(false);
                }
            }
        });
        // 在咨询Tab上添加消息提醒角标，布局完成后再添加
        consultTab.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Attaches the consult tab badge on the first layout pass and then unregisters
                    // itself.
                    @SuppressLint("UnsafeOptInUsageError")
                    @Override
                    public void onGlobalLayout() {
                        View v = consultTab;
                        int id = v.getId();
                        // A view without an ID can't serve as a key in the SparseArray cache, so
                        // this fails at once.
                        if (id == View.NO_ID) {
                            throw new IllegalArgumentException(id + " is not a valid view id");
                        }
                        // BadgeCache.badges is static storage keyed by view ID, so it outlives
                        // this activity. showBadge reads the same entry later, so this listener
                        // must have run before showBadge is called.
                        SparseArray<BadgeDrawable> badgeDrawables = BadgeCache.badges;
                        BadgeDrawable badgeDrawable = badgeDrawables.get(id);
                        if (badgeDrawable == null) {
                            badgeDrawable = BadgeDrawable.create(MainActivity.this);
                            if (badgeDrawable.getBadgeGravity() != BadgeDrawable.TOP_END) {
                                badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);
                            }
                            badgeDrawable.setBackgroundColor(Color.RED);
                            if (badgeDrawable.getBadgeTextColor() != Color.WHITE) {
                                badgeDrawable.setBadgeTextColor(Color.WHITE);
                            }
                            int horizontalOffset = AppUtils.dp2px(MainActivity.this, 32.0F);
                            badgeDrawable.setHorizontalOffsetWithoutText(horizontalOffset);
                            badgeDrawable.setHorizontalOffsetWithText(horizontalOffset);
                            int verticalOffset = AppUtils.dp2px(MainActivity.this, 5.0F);
                            badgeDrawable.setVerticalOffsetWithoutText(verticalOffset);
                            badgeDrawable.setVerticalOffsetWithText(verticalOffset);
                            // With at most 3 characters, any count above 99 is shown as "99+".
                            if (badgeDrawable.getMaxCharacterCount() != 3) {
                                badgeDrawable.setMaxCharacterCount(3);
                            }
                            badgeDrawable.clearNumber();
                            // The badge is created hidden and without a number. The lines after
                            // attaching make it visible as a plain dot.
                            badgeDrawable.setVisible(false);
                            badgeDrawables.put(id, badgeDrawable);
                        }
                        BadgeUtils.attachBadgeDrawable(badgeDrawable, v);
                        BadgeDrawable drawable = badgeDrawables.get(consultTab.getId());
                        drawable.setVisible(true);
                        drawable.clearNumber();
                        // Removing the listener stops later layout passes from attaching the badge
                        // again.
                        consultTab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Handles clicks from the tab buttons, the banner buttons and the clean button. Home,
     * dashboard and consult set currentTab before calling switchTab, because switchTab reads that
     * field to set the toolbar.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_home:
                currentTab = FLAG_HOMEPAGE_DISPLAY;
                switchTab(FLAG_HOMEPAGE_DISPLAY);
                break;
            case R.id.bt_dash_board:
                currentTab = 1;
                switchTab(1);
                break;
            case R.id.bt_consult:
                currentTab = 2;
                switchTab(2);
                break;
            // The me button does not switch tabs. It checks the radio of the current tab again, so
            // the checked state stays on the visible tab, and then opens the sliding menu.
            case R.id.bt_me:
                ((RadioButton) tabGroup.getChildAt(currentTab)).setChecked(true);
                toggleSlidingMenu(true);
                break;
            case R.id.btn_close:
                // The close flag is saved first, so both the following updateHeaderPermission call
                // and the startup check in initViews keep the banner hidden from now on.
                AppUtils.log("BaseLocationActivity", "setHeaderPermissionLayoutClose: status=true");
                PreferenceUtils.putBoolean("header_permission_layout_close",
                        true);
                setHeaderPermissionLayoutShow(false); // 隐藏“申请权限”
                updateHeaderPermission(currentTab);
                break;
            case R.id.btn_open: {
                // A result of 1 requests permission with code 0. A result of 3 requests with code
                // 2, but only while PermissionUtils still reports no permission.
                int permission = checkLocationPermission();
                if (permission == 1) {
                    requestPermission(0);
                } else if (permission == 3) {
                    if (!PermissionUtils.hasPermission(this)) {
                        requestPermission(2);
                    }
                }
                // The check runs again after the request. A result of 1 stops here, and 2 opens
                // this app's system details page. Any other value goes on to the explanation
                // dialog and the helper's request.
                permission = checkLocationPermission();
                AppUtils.log("MainActivity", "checkLocationPermission: checkLocationPermission=" + permission);
                if (permission == 1) {
                    return;
                } else if (permission == 2) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // For a package named com.example.app the URI becomes package:com.example.app.
                    Uri uri = Uri.parse(new StringBuilder("package:").append(getPackageName()).toString());
                    intent.setData(uri);
                    startActivity(intent);
                    return;
                }
                AlertDialog dialog =
                        new AlertDialog.Builder(this,
                                R.style.Dialog).create();
                View contentView =
                        getLayoutInflater().inflate(R.layout.dialog_layout_permission_2, null);
                TextView tvTitle = contentView.findViewById(R.id.tv_title);
                tvTitle.setText(getString(R.string.location_user_tip));
                TextView tvContent = contentView.findViewById(R.id.tv_content);
                tvContent.setText(getString(R.string.location_desc_user_tip));
                ImageView ivPhoto = contentView.findViewById(R.id.iv_photo);
                ivPhoto.setImageResource(R.drawable.icon_logo);
                dialog.setView(contentView);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // Gravity TOP with y = 30 puts the dialog 30 pixels below the top of the screen
                // instead of centering it.
                params.gravity = Gravity.TOP;
                params.y = 30;
                window.setAttributes(params);
                window.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.shape_bg_permission_dialog_view));
                dialog.show();
                // The shown dialog is passed to the callback along with the activity, while the
                // helper asks for the permissions in locationPermissions.
                LocationPermissionHelper.request(this,
                        new LocationPermissionCallback(this, dialog), locationPermissions);
                break;
            }
            // Opens ConsultActivity with a copy of the consult list. cleanListener is cast to
            // ConsultFragment, so whatever sets it must be that fragment.
            case R.id.iv_clean:
                if (cleanListener != null) {
                    ConsultFragment fragment = (ConsultFragment) cleanListener;
                    AppUtils.log("ConsultFragment", "onCleanChats...");
                    List<ChatListResponse.ChatItemInfo> data = fragment.adapter.getData();
                    // An empty list ends with a toast, and no new screen opens.
                    if (data != null && data.isEmpty()) {
                        Toaster.show("没有要删除的对话");
                        break;
                    }
                    Intent intent = new Intent(fragment.getActivity(), ConsultActivity.class);
                    ArrayList<ChatItem> chatItems = new ArrayList<>();
                    // Each ChatItemInfo is copied field by field into a ChatItem, the Parcelable
                    // type the Intent carries as a list. Selected is cleared, so no row starts
                    // checked.
                    for (ChatListResponse.ChatItemInfo info : data) {
                        ChatItem item = new ChatItem();
                        item.setId(info.getId());
                        item.setCreated_at(info.getCreated_at());
                        item.setDoctor_msgcnt(info.getDoctor_msgcnt());
                        item.setUser_msgcnt(info.getUser_msgcnt());
                        item.setLast_message(info.getLast_message());
                        item.setLast_sender(info.getLast_sender());
                        item.setLastmsg_at(info.getLastmsg_at());
                        item.setMessage_count(info.getMessage_count());
                        item.setLastmsg_time(info.getLastmsg_time());
                        item.setSelected(false);
                        chatItems.add(item);
                    }
                    intent.putParcelableArrayListExtra("chatItems", chatItems);
                    fragment.startActivity(intent);
                }
                break;
        }
    }

    /**
     * 立即咨询：未开启通知时先提示开启
     */
    public final void onClickConsultImmediately() {
        AppUtils.log("MainActivity", "onClickConsultImmediately... ");
        AppUtils.log("MainActivity", "checkInterceptor: ");
        // Both the enabled path and the dialog's 咨询 button call ChatManager.prepare before
        // starting ChatH5Activity. The 设置 button only opens notification settings and does not
        // start the chat.
        if (NotificationUtils.isEnabled(this)) {
            ChatManager.prepare();
            startActivity(new Intent(this, ChatH5Activity.class));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("温馨提示");
            builder.setMessage("消息通知没有开启,为防止您错过重要消息，建议开启通知(设置 - 权限管理 - 显示通知权限 - 允许通知 / 悬浮通知权限 开启)");
            // Because the dialog can't be cancelled, the user must pick one of the two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NotificationUtils.openSettings(MainActivity.this);
                }
            });
            builder.setNegativeButton("咨询", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ChatManager.prepare();
                    Intent intent = new Intent(MainActivity.this, ChatH5Activity.class);
                    startActivity(intent);
                }
            });
            builder.show();
        }
    }

    /**
     * 切换Tab的方法
     * @param check 要显示的Tab索引
     */
    public final void switchTab(int check) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Hiding all tab fragments first leaves exactly one visible, and this step also removes
        // any browser fragment.
        hideFragments(ft);
        switch (check) {
            case FLAG_HOMEPAGE_DISPLAY:
                // Each fragment is created on first use and added to frame_content; later switches
                // only show the kept instance, so it keeps its state. An index outside 0 to 3
                // hides everything and adds nothing.
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    ft.add(R.id.frame_content, homeFragment);
                } else {
                    ft.show(homeFragment);
                }
                break;
            case 1:
                if (dashboardFragment == null) {
                    dashboardFragment = new DashboardFragment();
                    ft.add(R.id.frame_content, dashboardFragment);
                } else {
                    ft.show(dashboardFragment);
                }
                break;
            case 2:
                if (consultFragment == null) {
                    consultFragment = new ConsultFragment();
                    ft.add(R.id.frame_content, consultFragment);
                } else {
                    ft.show(consultFragment);
                }
                break;
            case 3:
                if (meFragment == null) {
                    meFragment = new MeFragment();
                    ft.add(R.id.frame_content, meFragment);
                } else {
                    ft.show(meFragment);
                }
                break;
        }
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, though the change is lost if that saved state is restored.
        ft.commitAllowingStateLoss();
        cleanButton.setVisibility(View.GONE);
        // Removes the back arrow that showBackToolbar may have set.
        toolbar.setNavigationIcon(null);
        // This reads currentTab, not check; each call in this class passes currentTab or sets it
        // first, so the two match. Example: tab 2 hides the address button and shows the
        // notifications title and the clean button. Tabs 0 and 1 show the address button with an
        // empty title.
        if (currentTab == 2) {
            addressButton.setVisibility(View.GONE);
            titleView.setText(getResources().getString(R.string.title_notifications));
            cleanButton.setVisibility(View.VISIBLE);
        } else {
            addressButton.setVisibility(View.VISIBLE);
            titleView.setText("");
        }
        updateHeaderPermission(currentTab);
    }

    /**
     * 该方法用于show某个Frament之前，先将所有的Frament都hide，否则显示的布局不是唯一的。
     * 浏览器Fragment会被移除。
     * @param ft 当前的事务
     */
    public final void hideFragments(FragmentTransaction ft) {
        Log.d("MainActivity", "hideFragment...");
        if (homeFragment != null) {
            ft.hide(homeFragment);
        }
        if (dashboardFragment != null) {
            ft.hide(dashboardFragment);
        }
        if (consultFragment != null) {
            ft.hide(consultFragment);
        }
        if (meFragment != null) {
            ft.hide(meFragment);
        }
        // Unlike the tab fragments, the browser is removed, not hidden. The reference and
        // browserShowing are reset, so onKeyDown stops sending back presses to it.
        if (browserFragment != null) {
            ft.remove(browserFragment);
            browserFragment = null;
            browserShowing = false;
        }
    }

    /**
     * Replaces the tab content with a new BrowserFragment for url. hideFragments hides the tabs
     * and removes any earlier browser, so at most one browser fragment exists. Setting
     * browserShowing after the commit makes onKeyDown send back presses to it. Because it uses
     * commit, it must be called before the activity saves its state, or the commit throws
     * IllegalStateException.
     */
    public final void showBrowserFragment(String url) {
        Log.d("MainActivity", "showX5BrowserFragment...");
        AppUtils.log("MainActivity", "checkInterceptor: ");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        hideFragments(ft);
        browserFragment = new BrowserFragment();
        browserFragment.url = url;
        ft.add(R.id.frame_content,
                browserFragment);
        ft.commit();
        browserShowing = true;
    }

    /**
     * Opens the menu by scrolling to x = 0 and closes it by scrolling to menuWidth, so the menu
     * sits to the left of the content in the scroll range. isOpen prevents a repeated scroll, but
     * setToggle gets the requested state on every call.
     */
    public final void toggleSlidingMenu(boolean isShow) {
        if (isShow) {
            if (!slidingMenu.isOpen) {
                slidingMenu.smoothScrollTo(0, 0);
                slidingMenu.isOpen = true;
            }
        } else {
            if (slidingMenu.isOpen) {
                slidingMenu.smoothScrollTo(slidingMenu.menuWidth, 0);
                slidingMenu.isOpen = false;
            }
        }
        slidingMenu.setToggle(isShow);
    }

    /**
     * Shows a back arrow that steps back in the browser fragment when one exists, and hides the
     * address button. switchTab removes the arrow again.
     */
    public final void showBackToolbar(String title) {
        AppUtils.log("MainActivity", "updateToolBarUI...");
        titleView.setText(title);
        addressButton.setVisibility(View.GONE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (browserFragment != null) {
                    browserFragment.goBack();
                }
            }
        });
    }

    /**
     * 显示申请权限布局逻辑
     */
    public final void updateHeaderPermission(int currentSelected) {
        AppUtils.log("MainActivity", "updateUI: currentSelected=" + currentSelected);
        // Every check here can only hide the banner. It shows only when the tip is enabled, the
        // user has not closed it, header_permission_layout_show is true or unset, the tab is 0 or
        // 1, and permission is still missing. Example: tab 2 hides it even without permission.
        if (!PermissionUtils.isPermissionTipEnabled()) {
            headerPermissionLayout.setVisibility(View.GONE);
            return;
        }
        if (PreferenceUtils.getBoolean("header_permission_layout_close",
                false)) {
            headerPermissionLayout.setVisibility(View.GONE);
            return;
        }
        if (PreferenceUtils.getBoolean("header_permission_layout_show",
                true)) {
            if ((currentSelected == 0) || (currentSelected == 1)) {
                if (PermissionUtils.hasPermission(this)) {
                    headerPermissionLayout.setVisibility(View.GONE);
                } else {
                    headerPermissionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                headerPermissionLayout.setVisibility(View.GONE);
            }
        } else {
            headerPermissionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * None of the three load callbacks does anything on this screen.
     */
    @Override
    public final void onLoadStart() {
    
    }

    @Override
    public final void onLoadEnd() {
    
    }

    @Override
    public final void onLoadError() {
    
    }

    /**
     * Makes the consult tab badge visible as a dot with no number. It expects the layout listener
     * in initListeners to have already put that badge into BadgeCache.
     */
    @Override
    public final void showBadge() {
        int id = consultTab.getId();
        BadgeDrawable badge = BadgeCache.badges.get(id);
        badge.setVisible(true);
        badge.clearNumber();
    }

    /**
     * With null data nothing is saved, but loadData still runs.
     */
    @Override
    public final void onActivateLoaded(ActivateResponse.ActivateInfo data) {
        AppUtils.log("MainActivity", "loadActivateSuccess...");
        if (data != null) {
            long userId = data.getUser_id();
            PreferenceUtils.putBoolean("app_activate", true);
            // Persist userId to Preferences.
            PreferenceUtils.putLong("user_id", userId);
        }
        if (presenter != null) {
            ((MainPresenter) presenter).loadData();
        }
    }

    /**
     * FilterWordsTask runs only on a non-empty list. After that, as in onFilterWordsFailed, the
     * presenter state becomes 1 and the chat connects if PermissionUtils allows it. A failed fetch
     * therefore still leads to the chat connection.
     */
    @Override
    public final void onFilterWordsLoaded(List<FilterWordsItem> data) {
        AppUtils.log("MainActivity", "filterWordsListSuccess...");
        if (data != null && data.size() > 0) {
            new FilterWordsTask(data).execute();
        }
        if (presenter != null) {
            MainPresenter mainPresenter = (MainPresenter) presenter;
            mainPresenter.state = 1;
            if (PermissionUtils.canConnectChat()) {
                ChatManager.connect(1, mainPresenter);
            }
        }
    }

    @Override
    public final void onFilterWordsFailed() {
        AppUtils.log("MainActivity", "filterWordsListFail...");
        if (presenter != null) {
            MainPresenter mainPresenter = (MainPresenter) presenter;
            mainPresenter.state = 1;
            if (PermissionUtils.canConnectChat()) {
                ChatManager.connect(1, mainPresenter);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.log("MainActivity", "onActivityResult...requestCode=" + requestCode);
        // Only a cancelled result with request code 100 is reported to the user; every other
        // result is only logged.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == 100) {
                Toaster.show("取消了安装");
            }
        }
    }

    /**
     * From API 26 on, the service is started through startForegroundService, which requires the
     * service to call startForeground soon after; older versions use startService. Then the tab in
     * currentTab (home by default) is shown and data is loaded.
     */
    @Override
    public final void onServiceReady() {
        Intent intent = new Intent(this, ForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        switchTab(currentTab);
        if (presenter != null) {
            ((MainPresenter) presenter).loadData();
        }
    }
    
    /**
     * Refreshes the banner, the avatar from user_photo and the address. An empty address, or one
     * containing the text null, shows the 选择地区 label instead.
     */
    @Override
    public final void onResume() {
        super.onResume();
        updateHeaderPermission(currentTab);
        String faceUrl = PreferenceUtils.getString("user_photo", "");
        ImageLoader.getInstance().load(this, faceUrl, headerFaceView);
        String address = PreferenceUtils.getString("address", "");
        if (TextUtils.isEmpty(address) || address.contains("null")) {
            addressButton.setText("选择地区");
        } else {
            addressButton.setText(address);
        }
    }

    /**
     * Exits only on a second press within 2000 ms. Example: a press at t = 10000 only toasts and
     * stores 10000; a press at 11500 passes the check, since 12000 > 11500. The time is stored
     * after either branch, so each toast restarts the window.
     */
    @Override
    public final void onBackPressed() {
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * While the browser is showing, the back key steps back in the page. Returning true consumes
     * the key-down, so the base class does not handle it.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        AppUtils.log("MainActivity", "onKeyDown...keyCode=" + keyCode);
        if (browserShowing && keyCode == KeyEvent.KEYCODE_BACK) {
            if (browserFragment != null) {
                browserFragment.goBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the foreground service that onServiceReady started.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d("MainActivity", "onDestroy: ");
        stopService(new Intent(this, ForegroundService.class));
    }

}
