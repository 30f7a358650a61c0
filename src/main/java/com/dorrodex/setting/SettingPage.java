/*
 * Builds the settings screen as a title bar over a scrollable column of rows, filling each row
 * from the ConfigStore singleton and saving switch and font-zoom changes back through save().
 * Every row shares one click listener that compares the clicked view against the stored row
 * fields, then either updates config or opens a page or dialog through MainPage. Account-dependent
 * rows are created or shown only when hasAccount() is true, so some row fields can stay null.
 * Expiry, reminder count and bound phone or email are filled by refreshAccountInfo in onStart and
 * again on each NETCONFIG_UPDATE event; the EventBus listener added during construction is removed
 * in onDestroy. The key refresh and the cancellation request run on a background thread and report
 * back on the UI thread through post().
 */
package com.dorrodex.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.login.BindAccountPage;
import com.dorrodex.login.ResetPasswordPage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A BasePage whose lifecycle hooks (onStart, onBack, onDestroy, key handlers) are overridden so
 * that account info refreshes when the page starts and the event listener is dropped when it is
 * destroyed.
 */
public class SettingPage extends BasePage {

    private RelativeLayout titleBar;
    private ImageButton backButton;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private TextView logoutButton;
    private SettingItemView pcDownloadItem;
    private SettingItemView fontSizeItem;
    private SettingItemView autoIndentItem;
    private SettingItemView changePasswordItem;
    private SettingItemView cancelAccountItem;
    private SettingItemView validityItem;
    private SettingItemView aboutItem;
    private SettingItemView accountItem;
    private SettingItemView reminderCountItem;
    /**
     * bindPhoneItem and bindEmailItem are created only for a logged-in account whose username
     * differs from its mobile or email, so they may be null; praiseItem is likewise null without
     * an account.
     */
    private SettingItemView bindPhoneItem;
    private SettingItemView bindEmailItem;
    private SettingItemView doneToBottomItem;
    private SettingItemView advanceRepeatItem;
    private SettingItemView praiseItem;

    public static final String PRODUCT_CODE = "122LT08003";
    public static final String APP_ID = "1250011";

    public SettingPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Builds all views in display order; the title bar is created first because its generated id
     * anchors the scroll view below it.
     */
    private void initViews(Context context) {
        setBackgroundColor(0xffebebeb);

        RelativeLayout.LayoutParams lp;
        LinearLayout.LayoutParams itemLp;

        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        titleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // A generated id is needed so the scroll view can use the BELOW rule against the title
        // bar.
        titleBar.setId(AppUtils.generateId());
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        View titleBg = new View(context);
        titleBg.setBackgroundColor(0xffffd05e);
        titleBar.addView(titleBg, lp);
        addView(titleBar, lp);

        // 标题文字
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView textView = new TextView(getContext());
        textView.setText("设置");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        textView.setTextColor(0xff000000);
        titleBar.addView(textView, lp);

        // 返回按钮
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = AppUtils.dp(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton, lp);

        // The scroll view fills the rest of the page under the 90dp title bar.
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, titleBar.getId());
        scrollView = new ScrollView(context);
        addView(scrollView, lp);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Leaves a 30dp gap above the first row group.
        lp2.topMargin = AppUtils.dp(30);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout, lp2);

        // 账号信息
        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        accountItem = new SettingItemView(context);
        accountItem.setTitle("当前账号");
        accountItem.setOnClickListener(clickListener);
        contentLayout.addView(accountItem, itemLp);

        // An empty nickname falls back to the username; a non-empty nickname on an account of type
        // "wx" gets a WeChat-account suffix, e.g. nickname "Tom" becomes "Tom(微信账号)".
        String nickName = ConfigStore.getInstance().nickname;
        if(TextUtils.isEmpty(nickName)) {
            nickName = ConfigStore.getInstance().username;
        } else {
            if("wx".equals(ConfigStore.getInstance().accountType)) {
                nickName = nickName + "(微信账号)";
            }
        }
        accountItem.setMessage(nickName);

        // 账号有效期
        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        validityItem = new SettingItemView(context);
        validityItem.setTitle("账号有效期");
        validityItem.setOnClickListener(clickListener);
        contentLayout.addView(validityItem, itemLp);

        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        reminderCountItem = new SettingItemView(context);
        reminderCountItem.setTitle("消息提醒次数");
        reminderCountItem.setOnClickListener(clickListener);
        contentLayout.addView(reminderCountItem, itemLp);

        // Bind rows are offered only for an account, and only for the identifier the user did not
        // log in with: if the username equals the mobile, no phone row is added, and likewise for
        // email.
        if(ConfigStore.getInstance().hasAccount()) {
            if(!ConfigStore.getInstance().username.equals(ConfigStore.getInstance().mobile)) {
                itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
                bindPhoneItem = new SettingItemView(context);
                bindPhoneItem.setTitle("绑定手机号");
                bindPhoneItem.setOnClickListener(clickListener);
                contentLayout.addView(bindPhoneItem, itemLp);
            }

            if(!ConfigStore.getInstance().username.equals(ConfigStore.getInstance().email)) {
                itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
                bindEmailItem = new SettingItemView(context);
                bindEmailItem.setTitle("绑定邮箱");
                bindEmailItem.setOnClickListener(clickListener);
                contentLayout.addView(bindEmailItem, itemLp);
            }
        }

        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        changePasswordItem = new SettingItemView(context);
        changePasswordItem.setTitle("修改密码");
        changePasswordItem.setOnClickListener(clickListener);
        contentLayout.addView(changePasswordItem, itemLp);

        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        // The bottom margin separates the account group from the note-behaviour switches below it.
        itemLp.bottomMargin = AppUtils.dp(30);
        cancelAccountItem = new SettingItemView(context);
        cancelAccountItem.setTitle("注销账号");
        cancelAccountItem.setOnClickListener(clickListener);
        contentLayout.addView(cancelAccountItem, itemLp);

        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        doneToBottomItem = new SettingItemView(context);
        doneToBottomItem.setTitle("待办事项完成后移至便签底部");
        doneToBottomItem.setSwitchMode(true);
        doneToBottomItem.setOnClickListener(clickListener);
        contentLayout.addView(doneToBottomItem, itemLp);

        // Switch rows start from the saved config value; the click listener later reads
        // getSwitch() back and stores it.
        doneToBottomItem.setSwitch(ConfigStore.getInstance().autoSortTask);

        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        advanceRepeatItem = new SettingItemView(context);
        advanceRepeatItem.setTitle("待办事项未到重复日可提前完成");
        advanceRepeatItem.setSwitchMode(true);
        advanceRepeatItem.setOnClickListener(clickListener);
        contentLayout.addView(advanceRepeatItem, itemLp);

        advanceRepeatItem.setSwitch(ConfigStore.getInstance().taskCanFinishInAdvance);

        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        autoIndentItem = new SettingItemView(context);
        autoIndentItem.setTitle("换行时自动添加索引");
        autoIndentItem.setSwitchMode(true);
        autoIndentItem.setOnClickListener(clickListener);
        contentLayout.addView(autoIndentItem, itemLp);

        autoIndentItem.setSwitch(ConfigStore.getInstance().autoIndex);

        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        fontSizeItem = new SettingItemView(context);
        fontSizeItem.setTitle("桌面插件字体放大倍数");
        fontSizeItem.setOnClickListener(clickListener);
        contentLayout.addView(fontSizeItem, itemLp);

        // The stored zoom is a whole percentage, shown as e.g. "100%".
        fontSizeItem.setMessage(ConfigStore.getInstance().widgetFontZoom + "%");

        // 电脑端下载
        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        // The top margin starts a new group for the download and about rows.
        itemLp.topMargin = AppUtils.dp(30);
        pcDownloadItem = new SettingItemView(context);
        pcDownloadItem.setTitle("电脑端下载");
        pcDownloadItem.setOnClickListener(clickListener);
        contentLayout.addView(pcDownloadItem, itemLp);

        // 关于页面
        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        aboutItem = new SettingItemView(context);
        aboutItem.setTitle("关于" + getResources().getString(R.string.app_name));
        aboutItem.setOnClickListener(clickListener);
        contentLayout.addView(aboutItem, itemLp);

        // The rating row appears only for a logged-in account.
        if(ConfigStore.getInstance().hasAccount()) {
            // 给个好评
            itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
            praiseItem = new SettingItemView(context);
            praiseItem.setTitle("给软件点个赞");
            praiseItem.setOnClickListener(clickListener);
            contentLayout.addView(praiseItem, itemLp);
        }

        // 退出当前账号
        itemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        itemLp.topMargin = AppUtils.dp(30);
        logoutButton = new TextView(context);
        logoutButton.setText("退出当前账号");
        logoutButton.setGravity(Gravity.CENTER);
        logoutButton.setTextColor(0xfffe4a49);
        logoutButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ColorDrawable normal = new ColorDrawable(0xffffffff);
        ColorDrawable pressed = new ColorDrawable(0xfffafafa);
        // The state drawable gives a white background normally and a slightly grey one while
        // pressed.
        logoutButton.setBackgroundDrawable(AppUtils.createStateDrawable(context, normal, pressed));
        logoutButton.setOnClickListener(clickListener);
        contentLayout.addView(logoutButton, itemLp);

        // Without an account every account-related row and the logout button are hidden. The bind
        // rows were not created in that case, so the null checks guard them.
        if(!ConfigStore.getInstance().hasAccount()) {
            logoutButton.setVisibility(View.GONE);
            changePasswordItem.setVisibility(View.GONE);
            validityItem.setVisibility(View.GONE);
            cancelAccountItem.setVisibility(View.GONE);
            accountItem.setVisibility(View.GONE);
            if(bindPhoneItem != null) {
                bindPhoneItem.setVisibility(View.GONE);
            }
            if(bindEmailItem != null) {
                bindEmailItem.setVisibility(View.GONE);
            }
        }

        // Registered here and removed in onDestroy; dropping the removal would keep this page
        // referenced by the EventBus after it closes.
        EventBus.addListener(configListener);
    }

    /**
     * Refreshes the account rows whenever network config is updated, e.g. after the account info
     * is reloaded.
     */
    private EventBus.EventListener configListener = new EventBus.EventListener() {
        @Override
        public void onEvent(EventType eventType, Object[] param) {
            if(eventType == EventType.NETCONFIG_UPDATE) {
                refreshAccountInfo();
            }
        }
    };

    /**
     * One listener serves every row and button and dispatches by object identity; a row field left
     * null never equals the clicked view, so absent rows need no extra check.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == backButton) {
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            } else if(v == logoutButton) {
                showLogoutOptions();
            } else if(v == doneToBottomItem) {
                // Each switch row is saved as soon as it is tapped; there is no separate confirm
                // step.
                ConfigStore.getInstance().autoSortTask = doneToBottomItem.getSwitch();
                ConfigStore.getInstance().save();
            } else if(v == advanceRepeatItem) {
                ConfigStore.getInstance().taskCanFinishInAdvance = advanceRepeatItem.getSwitch();
                ConfigStore.getInstance().save();
            } else if(v == praiseItem) {
                AppUtils.openMarket(getContext(), getContext().getPackageName());
            } else if(v == validityItem) {
                // The validity row opens the renew page and the reminder-count row opens the
                // register page, both with null arguments.
                MainPage mainPage = MainPage.getInstance();
                mainPage.showRenewPage(null, null);
            } else if(v == reminderCountItem) {
                MainPage mainPage = MainPage.getInstance();
                mainPage.showRegisterPage(null, null);
            } else if(v == accountItem) {
                MainPage mainPage = MainPage.getInstance();
                mainPage.showLoginPage();
            } else if(v == bindPhoneItem) {
                // The bind page is opened with type 0 from the phone row and with type 1 from the
                // email row.
                BindAccountPage bindAccountPage = new BindAccountPage(getContext());
                bindAccountPage.setType(0);
                MainPage.getInstance().showOverlayPlain(bindAccountPage);
            } else if(v == bindEmailItem) {
                BindAccountPage bindAccountPage = new BindAccountPage(getContext());
                bindAccountPage.setType(1);
                MainPage.getInstance().showOverlayPlain(bindAccountPage);
            } else if(v == cancelAccountItem) {
                // Cancellation needs confirmation: the negative button, labelled continue, sends
                // the request, and the positive button, labelled cancel, is given no listener.
                AlertDialog dlg = new AlertDialog(getContext());
                dlg.setTextPairSeq("", "注销账号后，您的账号及账号相关数据将从服务器删除且不可恢复。提交申请后的30天内，如账号未再使用，我们将为您注销该账号");
                dlg.setNegativeButton("继续注销", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitCancelRequest();
                    }
                });
                dlg.setPositiveButton("取消", null);
                dlg.show();
            } else if(v == aboutItem) {
                AboutPage aboutPage = new AboutPage(getContext());
                MainPage.getInstance().showOverlayFlag(aboutPage, true);
            } else if(v == autoIndentItem) {
                ConfigStore.getInstance().autoIndex = autoIndentItem.getSwitch();
                ConfigStore.getInstance().save();
            } else if(v == changePasswordItem) {
                // 微信账号改为更新密钥，需要二次确认
                if("wx".equals(ConfigStore.getInstance().accountType)) {
                    AlertDialog dlg = new AlertDialog(getContext());
                    dlg.setTextPairSeq("更新密钥后，登录同一账号的其它设备将会自动下线，是否继续此操作？", "");
                    dlg.setNegativeButton("继续", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshKey();
                        }
                    });
                    dlg.setPositiveButton("取消", null);
                    dlg.show();
                } else {
                    // Accounts that are not of type "wx" change their password on the reset page
                    // instead.
                    ResetPasswordPage changePasswordPage = new ResetPasswordPage(getContext());
                    MainPage.getInstance().showOverlayFlag(changePasswordPage, true);
                }
            } else if(v == fontSizeItem) {
                ChoicePage choicePage = new ChoicePage(getContext());
                // The labels run from 60% to 140% in steps of 10, which the index formula below
                // relies on.
                final String[] fonts = {
                        "60%",
                        "70%",
                        "80%",
                        "90%",
                        "100%",
                        "110%",
                        "120%",
                        "130%",
                        "140%",
                };
                choicePage.setTitle("请选择字号");
                choicePage.setSingleChoiceItems(fonts, -1, new ChoicePage.ChoiceItemListener() {
                    @Override
                    public void onItemSelected(View view, int index) {
                        // Maps the chosen index back to a percentage, e.g. index 0 gives 60 and
                        // index 4 gives 100; the value is then saved, home-screen widgets are
                        // redrawn, and the choice overlay is closed.
                        int size = index * 10 + 60;
                        fontSizeItem.setMessage(size + "%");
                        ConfigStore.getInstance().widgetFontZoom = size;
                        ConfigStore.getInstance().save();
                        ConfigStore.getInstance().refreshWidgets();
                        MainPage.getInstance().dismissOverlay(choicePage);
                    }
                });
                MainPage.getInstance().showOverlayFlag(choicePage, false);
            } else if(v == pcDownloadItem) {
                // Shows only a tip telling the user to download the desktop client in a browser;
                // nothing is downloaded here.
                AppUtils.showTip(getContext(), "请在电脑端使用浏览器输入网址https://download.example下载软件");
            }
        }
    };

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // This page starts no activities for results, so it handles none.
        return false;
    }

    // 退出账号
    private void showLogoutOptions() {

        // Offers two exits: index 0 logs out, first asking for confirmation when
        // NoteManager.hasAlarmPending() is true; index 1 clears all local notes and then logs out.
        ChoicePage choicePage = new ChoicePage(getContext());
        String[] items = {"仅退出账号", "退出账号并清理本地记录"};
        choicePage.setTitle("退出选项");
        choicePage.setItems(items, new ChoicePage.ChoiceItemListener() {
            @Override
            public void onItemSelected(View view, int index) {
                if (index == 0) {
                    // 退出账号前判断是否有加密条目
                    boolean hasPending = NoteManager.hasAlarmPending();
                    if (hasPending) {
                        AlertDialog dlg = new AlertDialog(getContext());
                        dlg.setTextPairSeq("", "当前账号中存在加密便签，退出账号后便签加密功能将失效，是否继续退出账号？");
                        dlg.setNegativeButton("退出账号", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainPage.getInstance().logout();
                                Toast.makeText(getContext(), "已退出当前账号", Toast.LENGTH_SHORT).show();
                            }
                        });
                        dlg.setPositiveButton("取消", null);
                        dlg.show();
                    } else {
                        MainPage.getInstance().logout();
                        Toast.makeText(getContext(), "已退出当前账号", Toast.LENGTH_SHORT).show();
                    }
                } else if (index == 1) {
                    // Notes are cleared before logout, so local records are gone even though the
                    // account session is still active at that moment.
                    NoteManager.clearAll();
                    MainPage.getInstance().logout();
                    Toast.makeText(getContext(), "已退出当前账号", Toast.LENGTH_SHORT).show();
                }

                // The choice overlay closes after any selection, including when a confirmation
                // dialog has just been opened in its place.
                MainPage.getInstance().dismissOverlay(choicePage);
            }
        });
        MainPage.getInstance().showOverlayFlag(choicePage, false);
    }

    /**
     * Shared by refreshKey and submitCancelRequest; each dismisses any earlier dialog before
     * showing its own, so only one is on screen at a time.
     */
    private ProgressDialog progressDialog;

    // 修改密钥
    private void refreshKey() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Indeterminate and cancelable, so the user can close it with back while the request
        // continues.
        progressDialog = ProgressDialog.show(getContext(), "", "正在更新密钥...", true, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs on a worker thread; its result is handed to the UI thread
                // with post(), because the dialog and toast must be touched there.
                final ApiResponse response = ApiClient.updateToken(ConfigStore.getInstance().username, ConfigStore.getInstance().accountType, ConfigStore.getInstance().uid, ConfigStore.getInstance().token);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Code 1 is treated as a network failure and its message is replaced with
                        // a local one; any other code shows the server's message.
                        if (response.code == 1) {
                            response.message = "更新密钥失败，请检查网络连接是否正常";
                        }
                        Toast.makeText(getContext(), response.message, Toast.LENGTH_LONG).show();
                        // Only code 0 stores the returned token as the new one and saves it; on
                        // any other code the old token is kept.
                        if(response.code == 0) {
                            ConfigStore.getInstance().token = response.data;
                            ConfigStore.getInstance().save();
                        }
                    }
                });
            }
        }).start();
    }

    // 注销账号
    private void submitCancelRequest() {
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = ProgressDialog.show(getContext(), "", "正在提交注销申请...", true, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiResponse response = ApiClient.unregSubmit(ConfigStore.getInstance().uid, ConfigStore.getInstance().token);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (response.code == 1) {
                            response.message = "提交注销申请失败，请检查网络连接是否正常";
                        }
                        Toast.makeText(getContext(), response.message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the rows that depend on server account data; it can run repeatedly, from onStart and
     * from config events.
     */
    private void refreshAccountInfo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        // expiresDate is in seconds and Date needs milliseconds; the long literal keeps the
        // multiplication from overflowing int.
        Date date = new Date(ConfigStore.getInstance().expiresDate*1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Any expiry year after 2070 is shown as "永久" (permanent); an earlier one is formatted in
        // a Chinese date pattern, e.g. "2030年01月05日 08:00".
        if(calendar.get(Calendar.YEAR) > 2070) {
            validityItem.setMessage("永久");
        } else {
            validityItem.setMessage(sdf.format(date));
        }

        reminderCountItem.setMessage("" + ConfigStore.getInstance().msgAmount);

        // Once a phone or email is bound, the row shows it and hides its arrow; an empty value
        // leaves the row unchanged.
        if(bindPhoneItem != null) {
            if(!TextUtils.isEmpty(ConfigStore.getInstance().mobile)) {
                bindPhoneItem.setMessage(ConfigStore.getInstance().mobile);
                bindPhoneItem.setArrowVisible(false);
            }
        }

        if(bindEmailItem != null) {
            if(!TextUtils.isEmpty(ConfigStore.getInstance().email)) {
                bindEmailItem.setMessage(ConfigStore.getInstance().email);
                bindEmailItem.setArrowVisible(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing here makes the account rows current each time the page becomes visible, not
        // only when config events arrive.
        refreshAccountInfo();
    }

    @Override
    public boolean onBack() {
        // Closes a progress dialog that is still showing and returns false.
        if(progressDialog != null) {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        return false;
    }

    private void doNothing() {

    }

    @Override
    public void onDestroy() {
        // Undoes the EventBus registration made in initViews.
        EventBus.removeListener(configListener);
    }

    @Override
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public boolean onKeyUp2(int keyCode, KeyEvent event) {
        return false;
    }

}
