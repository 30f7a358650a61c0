/*
 * Builds a side menu overlay: a full-screen background image, a top-right close button, and a
 * vertical column with the user name, an expiry line with a hidden renew link, and five tappable
 * rows. Each row is an icon button plus a right-hand arrow. The constructor lays out every view,
 * then calls refreshAccountInfo, which reads ConfigStore to fill the name, the account-row label
 * and the expiry text. A listener registered on EventBus reruns that refresh on LOGIN and LOGOUT
 * events, and onDestroy unregisters it. One shared click listener maps each row, its button, the
 * close button and the renew link to a MainPage call that opens or dismisses an overlay.
 */
package com.dorrodex.yunxiaoji;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.IconButton;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.notes.JoinTeamPage;
import com.dorrodex.setting.SettingPage;
import com.dorrodex.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SideMenuPage extends BasePage {

    private View spacerView;
    /**
     * These three text views are written by refreshAccountInfo. renewText starts GONE and is shown
     * only while the renew condition there holds.
     */
    private TextView userNameView;
    private TextView expiryText;
    private TextView renewText;

    /**
     * clickListener tells these targets apart by identity. Each row shares its action with its
     * button, so a tap anywhere on the row does the same thing.
     */
    private ImageButton closeButton;
    private IconButton accountButton;
    private IconButton settingsButton;
    private IconButton groupButton;
    private FrameLayout groupRow;
    private IconButton teamButton;
    private FrameLayout syncRow;
    private IconButton syncButton;
    private FrameLayout accountRow;
	private FrameLayout settingsRow;
	private FrameLayout teamRow;
    private TextView hintView;

    /**
     * Field initializers for clickListener and loginListener run after super(context) returns and
     * before initViews. Both are therefore non-null when the views register them.
     */
    public SideMenuPage(Context context){
        super(context);
        initViews(context);
    }

    /**
     * Children of the vertical column stack top to bottom in the order they are added here, so
     * moving an addView call reorders the menu. This must finish before refreshAccountInfo runs,
     * since that method writes to userNameView, accountButton, expiryText and renewText.
     */
    private void initViews(Context context){
        RelativeLayout.LayoutParams bglp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        ImageView bgView = new ImageView(context);
        bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgView.setImageResource(R.drawable.framework_menu_bg);
        // Added first, so RelativeLayout draws it beneath every later child.
        addView(bgView, bglp);

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
        		AppUtils.scaleSize(60), AppUtils.scaleSize(60));
        // Anchored to the top-right corner and inset from the top and right edges by the same
        // scaled 20 margin.
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        clp.topMargin = AppUtils.scaleSize(20);
        clp.rightMargin = AppUtils.scaleSize(20);
        closeButton = new ImageButton(context);
        closeButton.setBitmapResources(R.drawable.closebtn_normal, R.drawable.closebtn_press);
        closeButton.setOnClickListener(clickListener);
        addView(closeButton, clp);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        LinearLayout vb = new LinearLayout(context);
        vb.setOrientation(LinearLayout.VERTICAL);
        addView(vb, lp);

        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp0.leftMargin = AppUtils.scaleSize(40);
        lp0.topMargin = AppUtils.scaleSize(50);
        // Horizontal header box holding only the user name, offset from the column's left and top
        // edges.
        LinearLayout hb = new LinearLayout(context);
        vb.addView(hb, lp0);

        LinearLayout.LayoutParams lp01 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        lp01.gravity = Gravity.CENTER_VERTICAL;
        userNameView = new TextView(context);
        hb.addView(userNameView, lp01);
        userNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        userNameView.setTextColor(Color.BLACK);

        // USER NAME END

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.leftMargin = AppUtils.scaleSize(40);
        lp1.topMargin = AppUtils.scaleSize(20);
        // A RelativeLayout, so the expiry text can sit at the left while renewText aligns to the
        // right edge, both vertically centred.
        RelativeLayout expiryRow = new RelativeLayout(context);
        vb.addView(expiryRow, lp1);

        RelativeLayout.LayoutParams lpi = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpi.addRule(RelativeLayout.CENTER_VERTICAL);
        expiryText = new TextView(context);
        expiryRow.addView(expiryText, lpi);

        expiryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        expiryText.setTextColor(Color.BLACK);

        // The LinearLayout WRAP_CONTENT constants are the inherited ViewGroup.LayoutParams values,
        // so they mean the same thing in these RelativeLayout params.
        RelativeLayout.LayoutParams lpi2 = new RelativeLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpi2.addRule(RelativeLayout.CENTER_VERTICAL);
        lpi2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpi2.rightMargin = AppUtils.scaleWidth(30);
        renewText = new TextView(context);
        expiryRow.addView(renewText, lpi2);
        renewText.setText("立即续费");
        renewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        renewText.setTextColor(Color.RED);
        // GONE also removes the link from layout, so the row takes no space for it until
        // refreshAccountInfo makes it visible.
        renewText.setVisibility(View.GONE);
        renewText.setOnClickListener(clickListener);
        // EXPIRE TEXT END

        // (选项) row
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        // The larger top margin separates the first menu row from the name and expiry header. The
        // rows after it stack directly beneath with no margin.
        lp2.topMargin = AppUtils.scaleSize(90);
		settingsRow = new FrameLayout(context);
        vb.addView(settingsRow, lp2);

        // (选项)
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp4.gravity = Gravity.CENTER_VERTICAL;
        lp4.leftMargin = AppUtils.scaleSize(40);
        settingsButton = new IconButton(context);
        settingsRow.addView(settingsButton, lp4);
        settingsButton.setBitmapResources(R.drawable.menu_setting_btn_normal, R.drawable.menu_setting_btn_press);
        settingsButton.setText("选项");
        settingsButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        settingsButton.setSpace(AppUtils.scaleSize(30));
        settingsButton.setTextColors(Color.BLACK, Color.DKGRAY);
        settingsButton.setOnClickListener(clickListener);
        // Both the row and its button get the listener, so a tap on the button or elsewhere in the
        // row reaches the same branch.
        settingsRow.setOnClickListener(clickListener);
        // (选项) END

        FrameLayout.LayoutParams lp5b = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The arrow is right-aligned and vertically centred in the row. It is added after the
        // full-width button, so it is drawn over the button's right end.
        lp5b.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp5b.rightMargin = AppUtils.scaleSize(30);
        ImageView accountArrow2 = new ImageView(context);
		settingsRow.addView(accountArrow2, lp5b);
        accountArrow2.setImageResource(R.drawable.menu_arrow);

        // 分组管理 row
        LinearLayout.LayoutParams lp72 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
		groupRow = new FrameLayout(context);
		vb.addView(groupRow, lp72);

        // 分组管理
        FrameLayout.LayoutParams lp52 = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp52.leftMargin = AppUtils.scaleSize(40);
        lp52.gravity = Gravity.CENTER_VERTICAL;
        groupButton = new IconButton(context);
		groupRow.addView(groupButton, lp52);
        groupButton.setBitmapResources(R.drawable.menu_groupmgr_btn_normal, R.drawable.menu_groupmgr_btn_press);
        groupButton.setText("分组管理");
        groupButton.setSpace(AppUtils.scaleSize(30));
        groupButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        groupButton.setTextColors(Color.BLACK, Color.DKGRAY);
		groupRow.setOnClickListener(clickListener);
        groupButton.setOnClickListener(clickListener);
        // 分组管理 END

        FrameLayout.LayoutParams lp5g = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp5g.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp5g.rightMargin = AppUtils.scaleSize(30);
        ImageView groupArrow2 = new ImageView(context);
		groupRow.addView(groupArrow2, lp5g);
        groupArrow2.setImageResource(R.drawable.menu_arrow);

        // (加入团队便签) row
        LinearLayout.LayoutParams lp9 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
		teamRow = new FrameLayout(context);
		vb.addView(teamRow, lp9);

        // (加入团队便签)
        FrameLayout.LayoutParams lp10 = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp10.leftMargin = AppUtils.scaleSize(40);
        lp10.gravity = Gravity.CENTER_VERTICAL;
        teamButton = new IconButton(context);
		teamRow.addView(teamButton, lp10);
        teamButton.setBitmapResources(R.drawable.menu_team_btn_normal, R.drawable.menu_team_btn_press);
        teamButton.setText("加入团队便签");
        teamButton.setSpace(AppUtils.scaleSize(30));
        teamButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        teamButton.setTextColors(Color.BLACK, Color.DKGRAY);
		teamRow.setOnClickListener(clickListener);
        teamButton.setOnClickListener(clickListener);
        // (加入团队便签) END

        FrameLayout.LayoutParams lp5t = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp5t.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp5t.rightMargin = AppUtils.scaleSize(30);
        ImageView teamArrow2 = new ImageView(context);
		teamRow.addView(teamArrow2, lp5t);
        teamArrow2.setImageResource(R.drawable.menu_arrow);

        // 同步记录 row
        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
		syncRow = new FrameLayout(context);
		vb.addView(syncRow, lp7);

        // 同步记录
        FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp5.leftMargin = AppUtils.scaleSize(40);
        lp5.gravity = Gravity.CENTER_VERTICAL;
        syncButton = new IconButton(context);
		syncRow.addView(syncButton, lp5);
        syncButton.setBitmapResources(R.drawable.menu_synchistroy_btn_normal, R.drawable.menu_synchistroy_btn_press);
        syncButton.setText("同步记录");
        syncButton.setSpace(AppUtils.scaleSize(30));
        syncButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        syncButton.setTextColors(Color.BLACK, Color.DKGRAY);
		syncRow.setOnClickListener(clickListener);
        syncButton.setOnClickListener(clickListener);
        // 同步记录 END

        FrameLayout.LayoutParams lp5h = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp5h.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp5h.rightMargin = AppUtils.scaleSize(30);
        ImageView arrow2 = new ImageView(context);
		syncRow.addView(arrow2, lp5h);
        arrow2.setImageResource(R.drawable.menu_arrow);

        // account row
        LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
		accountRow = new FrameLayout(context);
		vb.addView(accountRow, lp8);

        // 登录同步账号/更换登录账号
        FrameLayout.LayoutParams lp6 = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp6.leftMargin = AppUtils.scaleSize(40);
        lp6.gravity = Gravity.CENTER_VERTICAL;
        accountButton = new IconButton(context);
		accountRow.addView(accountButton, lp6);
        accountButton.setBitmapResources(R.drawable.menu_account_btn_normal, R.drawable.menu_account_btn_press);
		// Sets an initial label from the login state. refreshAccountInfo, at the end of initViews,
		// sets it again under the same test.
		if (!ConfigStore.getInstance().hasAccount()) {
			accountButton.setText("登录同步账号");
		} else {
			accountButton.setText("更换登录账号");
		}
        accountButton.setSpace(AppUtils.scaleSize(30));
        accountButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 14);
        accountButton.setTextColors(Color.BLACK, Color.DKGRAY);
		accountRow.setOnClickListener(clickListener);
        accountButton.setOnClickListener(clickListener);
        // 登录同步账号/更换登录账号 END

        FrameLayout.LayoutParams lp5i = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp5i.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp5i.rightMargin = AppUtils.scaleSize(30);
        ImageView accountArrow = new ImageView(context);
		accountRow.addView(accountArrow, lp5i);
        accountArrow.setImageResource(R.drawable.menu_arrow);

        // Each constructed page adds this one listener instance, and onDestroy removes the same
        // instance, so the two calls must stay paired.
        EventBus.addListener(loginListener);
        // Runs last, once every view it writes exists.
        refreshAccountInfo();
    }

    /**
     * Can be called any number of times. Every path sets the name, the account label, the renew
     * visibility and the expiry text, so nothing from an earlier call carries over.
     */
    public void refreshAccountInfo() {
        // remaining validity in seconds
        long remainDays = ConfigStore.getInstance().expiresDate - System.currentTimeMillis()/1000;
        // A past expiry clamps to 0, so the day count below reads as expired rather than negative.
        if (remainDays < 0) {
            remainDays = 0;
        }

        if (!ConfigStore.getInstance().hasAccount()) {
            userNameView.setText("未登录");
            accountButton.setText("登录同步账号");
        } else {
            String userName = ConfigStore.getInstance().nickname;
            // An empty or null nickname falls back to username with no suffix. The WeChat tag is
            // appended only to a present nickname when accountType is "wx", and putting the
            // constant first also copes with a null accountType.
            if (TextUtils.isEmpty(userName)) {
            	userName = ConfigStore.getInstance().username;
            } else {
                if ("wx".equals(ConfigStore.getInstance().accountType)) {
                	userName += "(微信账号)";
                }
            }
            userNameView.setText(userName);
            accountButton.setText("更换登录账号");
        }

        // show the renew prompt when less than 60 days remain
        if (ConfigStore.getInstance().hasAccount() && ConfigStore.getInstance().expiresDate > 0 && remainDays < 86400*60) {
            // This branch also needs a positive expiresDate. Example: 59.5 days left is 5,140,800
            // s, which is below 86400*60 = 5,184,000, so the link shows.
            renewText.setVisibility(View.VISIBLE);
            renewText.setText("立即续费");

            // Three integer divisions turn seconds into whole days, truncating at each step. For
            // example, 5,140,800 → 85,680 → 1,428 → 59 days, while 3,600 s → 60 → 1 → 0. Anything
            // under one full day, or already clamped to 0, therefore gets the expired message.
            remainDays /= 60;
            remainDays /= 60;
            remainDays /= 24;
            if (remainDays > 0) {
                expiryText.setText("账号将于"+remainDays+"天后到期");

            } else {
                expiryText.setText("账号已到期，请续费");
            }
        } else {
            // Reached with no account, with an expiresDate that is not positive, or with 60 or
            // more days left.
            renewText.setVisibility(View.GONE);

            if (ConfigStore.getInstance().hasAccount()) {
                // Calendar uses the device's default time zone, so the year is read in local time.
                Date date = new Date(ConfigStore.getInstance().expiresDate*1000);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                // An expiry whose calendar year is after 2070 is shown as the permanent VIP label
                // instead of a date.
                if (year > 2070) {
                    expiryText.setText("永久VIP");
                } else {
                    // The pattern gives year, month and day with Chinese unit characters.
                    // expiresDate is again scaled from seconds to milliseconds for Date.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
                    expiryText.setText("账号有效期至：" + sdf.format(new Date(ConfigStore.getInstance().expiresDate*1000)));
                }
            } else {
                expiryText.setText("开通云同步功能，随时随地查看你的便签");
            }
        }
    }

    @Override
    public void onDestroy() {
        // After the base class's own teardown, this removes the listener added in initViews, so
        // later LOGIN or LOGOUT events no longer refresh this page.
        super.onDestroy();

        EventBus.removeListener(loginListener);
    }

    private EventBus.EventListener loginListener = new EventBus.EventListener() {
        @Override
        public void onEvent(EventType type, Object[] data) {
            // Login and logout both rerun the full refresh, and any other event type is ignored.
            if (type == EventType.LOGOUT) {
                refreshAccountInfo();
            } else if (type == EventType.LOGIN) {
                refreshAccountInfo();
            }
        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Matches on view identity, and the first matching branch wins. A view not listed in
            // any branch does nothing.
            if (v == accountRow || v == accountButton) {
                MainPage.getInstance().showLoginPage();

            } else if (v == closeButton) {
                // Passes this page so that MainPage dismisses this overlay.
                MainPage.getInstance().dismissOverlay(SideMenuPage.this);

            } else if (v == settingsRow || v == settingsButton) {
                // A new settings page is built on every tap and handed to MainPage with the flag
                // set to true, the same way as the group page below.
                SettingPage settingPage = new SettingPage(getContext());
                MainPage.getInstance().showOverlayFlag(settingPage, true);

            } else if (v == groupRow || v == groupButton) {
                // 分组管理
                GroupManagePage groupPage = new GroupManagePage(getContext());
                MainPage.getInstance().showOverlayFlag(groupPage, true);

            } else if (v == teamRow || v == teamButton) {
            	// The team page opens only when ensureLoggedIn returns true. Otherwise this branch
            	// does nothing more.
            	if (MainPage.getInstance().ensureLoggedIn()) {
	                JoinTeamPage teamPage = new JoinTeamPage(getContext());
	                MainPage.getInstance().showOverlayPlain(teamPage);
            	}

            } else if (v == syncRow || v == syncButton) {
                // Sync history needs an account. Without one, a short toast asks the user to log
                // in, and no page opens.
                if (ConfigStore.getInstance().hasAccount()) {
                    SyncHistoryPage syncHistoryPage = new SyncHistoryPage(getContext());
                    MainPage.getInstance().showOverlayPlain(syncHistoryPage);
                } else {
                	ToastView.makeText(getContext(), "请先登录同步账号", Toast.LENGTH_SHORT).show();
                }

            } else if (v == renewText) {
                // Both of the renew page call's arguments are passed as null.
                MainPage.getInstance().showRenewPage(null, null);
            }
        }
    };

}
