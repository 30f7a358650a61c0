/*
 * Builds a sliding sidebar menu entirely in code: an account header (name, expiry line and a renew
 * link) above five tappable rows for settings, group management, joining a team, sync history and
 * account login. One shared click listener receives taps from each row's frame and from its icon
 * button, and routes them to MainPage pages or a toast. updateStatus reads ConfigStore to refresh
 * the header text, the account button label and the renew link. It runs once at the end of
 * construction and again from reload. The host supplies the main content through setContent, and
 * the menu is driven by reload and closeMenu.
 */
package com.dorrodex.yunxiaoji;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.IconButton;
import com.dorrodex.ctrls.SlidingMenu;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.notes.JoinTeamPage;
import com.dorrodex.setting.SettingPage;
import com.dorrodex.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 侧边栏菜单
 */
public class SidebarMenuView extends RelativeLayout {

    /**
     * Added to this view filling it on both axes; it holds menuLayout as its menu, and its content
     * arrives later through setContent.
     */
    private SlidingMenu slidingMenu;
    /**
     * Header label that updateStatus sets to "未登录" when logged out, or to the nickname or
     * username.
     */
    private TextView accountText;
    private TextView hintText;
    /**
     * The label depends on login state and is written in two places, initViews and updateStatus,
     * from the same hasAccount check.
     */
    private IconButton accountButton;
    private FrameLayout accountItem;
    /**
     * Shows one of four messages chosen in updateStatus: days left, expired, permanent VIP or an
     * end date, plus a prompt when logged out.
     */
    private TextView expiryText;
    /**
     * Visible only for a logged-in account whose expiresDate is set and less than 60 days away;
     * otherwise updateStatus hides it.
     */
    private TextView renewText;
    private View divider;

    /**
     * Each row is a frame plus its icon button; the click listener compares against both fields,
     * so both must keep pointing at the views actually added.
     */
    private FrameLayout settingItem;
    private IconButton settingButton;

    private FrameLayout groupItem;
    private IconButton groupButton;

    private FrameLayout teamItem;
    private IconButton teamButton;

    private FrameLayout syncItem;
    private IconButton syncButton;

    /**
     * The whole view tree is built here, and updateStatus runs at its end, so ConfigStore must
     * already be readable when this view is created.
     */
    public SidebarMenuView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Children are appended to menuLayout in the order they appear below, which fixes the vertical
     * order: name row, expiry row, settings, group, team, sync, account.
     */
    private void initViews(Context context) {
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        slidingMenu = new SlidingMenu(context);
        addView(slidingMenu, layout);
        LinearLayout menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        slidingMenu.setMenu(menuLayout);

        slidingMenu.setSlidingForOpen(false);

        // 账号信息 begin
        LinearLayout.LayoutParams accountLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The dp(40) left margin matches the leftMargin of every row button below, so the header
        // text lines up with the row icons.
        accountLayout.leftMargin = AppUtils.dp(40);
        accountLayout.topMargin = AppUtils.dp(50);
        LinearLayout accountlayout = new LinearLayout(context);
        menuLayout.addView(accountlayout, accountLayout);

        LinearLayout.LayoutParams layCTL = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layCTL.gravity = Gravity.CENTER_VERTICAL;
        accountText = new TextView(context);
        accountlayout.addView(accountText, layCTL);
        accountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        accountText.setTextColor(0xFF000000);

        LinearLayout.LayoutParams expiryLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        expiryLayout.leftMargin = AppUtils.dp(40);
        expiryLayout.topMargin = AppUtils.dp(20);
        // A RelativeLayout is used here, unlike the name row, so the renew link can be pinned to
        // the right edge while expiryText stays on the left.
        RelativeLayout expirylayout = new RelativeLayout(context);
        menuLayout.addView(expirylayout, expiryLayout);
        RelativeLayout.LayoutParams layExpiryCTL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layExpiryCTL.addRule(RelativeLayout.CENTER_VERTICAL);
        expiryText = new TextView(context);
        expirylayout.addView(expiryText, layExpiryCTL);
        expiryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        expiryText.setTextColor(0xff000000);
        RelativeLayout.LayoutParams renewLayCTL = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        renewLayCTL.addRule(RelativeLayout.CENTER_VERTICAL);
        renewLayCTL.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        renewLayCTL.rightMargin = AppUtils.dpValue(30);
        renewText = new TextView(context);
        expirylayout.addView(renewText, renewLayCTL);
        renewText.setText("立即续费");
        renewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        renewText.setTextColor(0xffff0000);
        // Starts hidden; updateStatus, called at the end of initViews, decides whether it shows.
        renewText.setVisibility(GONE);
        // The listener field is already set here, because Java runs field initializers before the
        // constructor body, even though the field is declared further down.
        renewText.setOnClickListener(itemClickListener);
        // 账号信息 end

        // 设置项
        LinearLayout.LayoutParams settingLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
            , AppUtils.dp(90));
        // Only this first row has a top margin, which separates the header from the list; the rows
        // below stack with no gap, each dp(90) tall.
        settingLayout.topMargin = AppUtils.dp(90);
        settingItem = new FrameLayout(context);
        menuLayout.addView(settingItem, settingLayout);

        // The button spans the full row width, and the arrow ImageView added next to the same
        // FrameLayout sits at the right edge over it.
        FrameLayout.LayoutParams layBTN = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layBTN.gravity = Gravity.CENTER_VERTICAL;
        layBTN.leftMargin = AppUtils.dp(40);
        settingButton = new IconButton(context);
        settingItem.addView(settingButton, layBTN);
        settingButton.setBitmapResources(R.drawable.menu_setting_btn_normal, R.drawable.menu_setting_btn_press);
        settingButton.setText("选项");
        settingButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        settingButton.setSpace(AppUtils.dp(30));
        settingButton.setTextColors(0xFF000000, 0xFF444444);
        settingButton.setOnClickListener(itemClickListener);
        // Both the frame and the button get the listener, so a tap on either view is routed to the
        // same branch.
        settingItem.setOnClickListener(itemClickListener);
        FrameLayout.LayoutParams layIV = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layIV.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layIV.rightMargin = AppUtils.dp(30);
        ImageView imageView = new ImageView(context);
        settingItem.addView(imageView, layIV);
        imageView.setImageResource(R.drawable.menu_arrow);
        // 设置项end

        LinearLayout.LayoutParams groupLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        groupItem = new FrameLayout(context);
        menuLayout.addView(groupItem, groupLayout);
        FrameLayout.LayoutParams layGroupBTN = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layGroupBTN.leftMargin = AppUtils.dp(40);
        layGroupBTN.gravity = Gravity.CENTER_VERTICAL;
        groupButton = new IconButton(context);
        groupItem.addView(groupButton, layGroupBTN);
        groupButton.setBitmapResources(R.drawable.menu_groupmgr_btn_normal, R.drawable.menu_groupmgr_btn_press);
        groupButton.setText("分组管理");
        groupButton.setSpace(AppUtils.dp(30));
        groupButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        groupButton.setTextColors(0xFF000000, 0xFF444444);
        groupItem.setOnClickListener(itemClickListener);
        groupButton.setOnClickListener(itemClickListener);

        FrameLayout.LayoutParams layGroupIV = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layGroupIV.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layGroupIV.rightMargin = AppUtils.dp(30);
        ImageView groupImageView = new ImageView(context);
        groupItem.addView(groupImageView, layGroupIV);
        groupImageView.setImageResource(R.drawable.menu_arrow);

        // 团队便签
        LinearLayout.LayoutParams teamItemLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        teamItem = new FrameLayout(context);
        menuLayout.addView(teamItem, teamItemLayout);
        FrameLayout.LayoutParams layTeamBTN = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layTeamBTN.leftMargin = AppUtils.dp(40);
        layTeamBTN.gravity = Gravity.CENTER_VERTICAL;
        teamButton = new IconButton(context);
        teamItem.addView(teamButton, layTeamBTN);
        teamButton.setBitmapResources(R.drawable.menu_team_btn_normal, R.drawable.menu_team_btn_press);
        teamButton.setText("加入团队便签");
        teamButton.setSpace(AppUtils.dp(30));
        teamButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        teamButton.setTextColors(0xFF000000, 0xFF444444);
        teamItem.setOnClickListener(itemClickListener);
        teamButton.setOnClickListener(itemClickListener);

        FrameLayout.LayoutParams layTeamIV = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layTeamIV.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layTeamIV.rightMargin = AppUtils.dp(30);
        ImageView teamImageView = new ImageView(context);
        teamItem.addView(teamImageView, layTeamIV);
        teamImageView.setImageResource(R.drawable.menu_arrow);

        LinearLayout.LayoutParams syncItemLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        syncItem = new FrameLayout(context);
        menuLayout.addView(syncItem, syncItemLayout);
        FrameLayout.LayoutParams layHistroyBTN = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layHistroyBTN.leftMargin = AppUtils.dp(40);
        layHistroyBTN.gravity = Gravity.CENTER_VERTICAL;
        syncButton = new IconButton(context);
        syncItem.addView(syncButton, layHistroyBTN);
        syncButton.setBitmapResources(R.drawable.menu_synchistroy_btn_normal, R.drawable.menu_synchistroy_btn_press);
        syncButton.setText("同步记录");
        syncButton.setSpace(AppUtils.dp(30));
        syncButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        syncButton.setTextColors(0xFF000000, 0xFF444444);
        syncItem.setOnClickListener(itemClickListener);
        syncButton.setOnClickListener(itemClickListener);

        FrameLayout.LayoutParams layHistroyIV = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layHistroyIV.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layHistroyIV.rightMargin = AppUtils.dp(30);
        ImageView groupImageView2 = new ImageView(context);
        syncItem.addView(groupImageView2, layHistroyIV);
        groupImageView2.setImageResource(R.drawable.menu_arrow);

        LinearLayout.LayoutParams accout_linearlayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        accountItem = new FrameLayout(context);
        menuLayout.addView(accountItem, accout_linearlayout);

        FrameLayout.LayoutParams accountButtonLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        accountButtonLayout.gravity = Gravity.CENTER_VERTICAL;
        accountButtonLayout.leftMargin = AppUtils.dp(40);
        accountButton = new IconButton(context);
        accountItem.addView(accountButton, accountButtonLayout);
        accountButton.setBitmapResources(R.drawable.menu_account_btn_normal, R.drawable.menu_account_btn_press);

        // updateStatus, called at the end of this method, sets this same label again from the same
        // check.
        if (!ConfigStore.getInstance().hasAccount()) { // 未登录
            accountButton.setText("登录同步账号");
        } else {
            accountButton.setText("更换登录账号");
        }
        accountButton.setSpace(AppUtils.dp(30));
        accountButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        accountButton.setTextColors(0xFF000000, 0xFF444444);
        accountItem.setOnClickListener(itemClickListener);
        accountButton.setOnClickListener(itemClickListener);

        FrameLayout.LayoutParams layUserIV = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layUserIV.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layUserIV.rightMargin = AppUtils.dp(30);
        ImageView imageView2 = new ImageView(context);
        accountItem.addView(imageView2, layUserIV);
        imageView2.setImageResource(R.drawable.menu_arrow);

        // 加载状态
        updateStatus();
    }

    /**
     * Toggles the sliding menu's open state and then refreshes the header from ConfigStore, so the
     * text reflects any account change made since the last refresh.
     */
    public void reload() {
        slidingMenu.toggleMenu();
        updateStatus();
    }

    /**
     * Matches the clicked view by reference identity against the row fields; a view not listed
     * here gets no action.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == accountItem || v == accountButton) {
                // The account row opens the login page whether or not an account is present; only
                // its label changes with login state.
                MainPage.getInstance().showLoginPage();
            } else if (v == settingItem || v == settingButton) {
                // Settings and group management open through showOverlayFlag with true, while the
                // team and sync pages use showOverlayPlain.
                SettingPage settingPage = new com.dorrodex.setting.SettingPage(getContext());
                MainPage.getInstance().showOverlayFlag(settingPage, true);
            } else if (v == groupItem || v == groupButton) {
                GroupManagePage groupPage = new GroupManagePage(getContext());
                MainPage.getInstance().showOverlayFlag(groupPage, true);
            } else if (v == teamItem || v == teamButton) {
                // The join-team page opens only when ensureLoggedIn returns true; otherwise this
                // listener does nothing more.
                if (MainPage.getInstance().ensureLoggedIn()) {
                    JoinTeamPage joinTeamPage = new JoinTeamPage(getContext());
                    MainPage.getInstance().showOverlayPlain(joinTeamPage);
                }
            } else if (v == syncItem || v == syncButton) {
                // Sync history checks hasAccount directly and shows a toast instead of a page when
                // no account is present.
                if (ConfigStore.getInstance().hasAccount()) {
                    SyncHistoryPage syncHistoryPage = new SyncHistoryPage(getContext());
                    MainPage.getInstance().showOverlayPlain(syncHistoryPage);
                } else {
                    ToastView.makeText(getContext(), "请先登录同步账号", Toast.LENGTH_SHORT).show();
                }
            } else if (v == renewText) {
                MainPage.getInstance().showRenewPage(null, null);
            }
        }
    };

    /**
     * expiresDate is compared against currentTimeMillis divided by 1000, so it is taken as seconds
     * since the epoch; validity is the remaining seconds, floored at zero.
     */
    public void updateStatus() {
        long validity = ConfigStore.getInstance().expiresDate - System.currentTimeMillis() / 1000;
        if (validity < 0) {
            validity = 0L;
        }

        if (!ConfigStore.getInstance().hasAccount()) {
            accountText.setText("未登录");
            accountButton.setText("登录同步账号");
        } else {
            String nickname = ConfigStore.getInstance().nickname;
            // An empty nickname falls back to the username and gets no suffix; the "(微信账号)" suffix
            // is added only to a non-empty nickname when accountType is "wx".
            if (TextUtils.isEmpty(nickname)) {
                nickname = ConfigStore.getInstance().username;
            } else {
                if ("wx".equals(ConfigStore.getInstance().accountType)) {
                    nickname += "(微信账号)";
                }
            }
            accountText.setText(nickname);
            accountButton.setText("更换登录账号");
        }
        // 60L * 24 * 60 * 60 = 5,184,000 seconds, which is 60 days. The expiresDate > 0 test keeps
        // an unset date out of this branch.
        if (ConfigStore.getInstance().hasAccount() && ConfigStore.getInstance().expiresDate > 0 && validity < (60L * 24 * 60 * 60)) {
            renewText.setVisibility(VISIBLE);
            renewText.setText("立即续费");
            // Whole days by integer division. For example, with 10 days left, validity is 864,000,
            // dd is 10, and the text reads "账号将于10天后到期". With under one day left (for example
            // 50,000 s), or already expired (validity clamped to 0), dd is 0 and the expired
            // message shows.
            long dd = validity / 60 / 60 / 24;
            if (dd > 0) {
                expiryText.setText("账号将于" + dd + "天后到期");
            } else {
                expiryText.setText("账号已到期，请续费");
            }
        } else {
            renewText.setVisibility(GONE);
            if (ConfigStore.getInstance().hasAccount()) {
                // Converts seconds back to milliseconds for Date. A logged-in account with
                // expiresDate of zero or less also lands in this branch and formats as the epoch
                // date.
                Date date = new Date(ConfigStore.getInstance().expiresDate * 1000);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // An end year after 2070 is treated as a permanent membership rather than shown as
                // a date.
                if (calendar.get(Calendar.YEAR) > 2070) {
                    expiryText.setText("永久VIP");
                } else {
                    // Built on each call with Locale.CHINA so the pattern's Chinese year, month
                    // and day markers format consistently; the time zone is the device default
                    // from Calendar and Date.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                    expiryText.setText("账号有效期至：" + format.format(new Date(ConfigStore.getInstance()
                            .expiresDate * 1000)));
                }
            } else {
                // Logged-out users see a sign-up prompt and no renew link.
                expiryText.setText("开通云同步功能，随时随地查看你的便签");
            }
        }
    }

    /**
     * Closes the menu without the animated toggle that reload uses.
     */
    public void closeMenu() {
        slidingMenu.closeMenuImmediately();
    }

    /**
     * Hands the host's main view to the sliding menu, which places it alongside menuLayout inside
     * this full-size layout.
     */
    public void setContent(ViewGroup content) {
        slidingMenu.setContent(content);
    }
}
