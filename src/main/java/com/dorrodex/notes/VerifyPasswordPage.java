/*
 * Asks for the account's login password before letting the user change the secondary password. The
 * typed text is encoded and checked with ApiClient.userPasswordVerify on a background thread. On
 * success a choice overlay offers two actions. Reset replaces this page with SetPasswordPage.
 * Clear sends an empty secondary password through modifyShortPassword and, once the server accepts
 * it, empties ConfigStore.shortPass, saves it and calls NoteManager.clearAlarmFlags. A clickable
 * loading layer covers the page during both the verify and the clear requests.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

public class VerifyPasswordPage extends BasePage {
    private RelativeLayout titleBar;
    private ImageButton backButton;
    private TextView titleView;
    private EditText passwordEdit;
    private TextView verifyButton;
    private RelativeLayout loadingLayout;

    public VerifyPasswordPage(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setBackgroundColor(0xfff0f0f0);
        RelativeLayout.LayoutParams lp;

        //标题栏
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // The id is what the content area's BELOW rule points at.
        titleBar.setId(AppUtils.generateViewId());
        titleBar.setBackgroundColor(0xffffd05e);
        addView(titleBar, lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView = new TextView(getContext());
        titleView.setText("重置副密码");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTextColor(0xff000000);
        titleBar.addView(titleView, lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = AppUtils.scaleSize(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton, lp);

        //内容区
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, titleBar.getId());
        lp.leftMargin = AppUtils.scaleSize(30);
        lp.rightMargin = AppUtils.scaleSize(30);
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, lp);

        LinearLayout.LayoutParams lp2;

        //提示文字
        lp2 = new LinearLayout.LayoutParams(AppUtils.scaleSize(500), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = AppUtils.scaleSize(60);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        TextView tip1 = new TextView(context);
        tip1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        tip1.setTextColor(0xff666666);
        tip1.setGravity(Gravity.CENTER);
        tip1.setText("请输入当前账号的登录密码，验证成功后才能进行下一步操作");
        contentLayout.addView(tip1, lp2);

        //输入密码编辑框
        lp2 = new LinearLayout.LayoutParams(AppUtils.scaleSize(500), AppUtils.scaleSize(80));
        lp2.topMargin = AppUtils.scaleSize(50);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        passwordEdit = new EditText(context);
        passwordEdit.setTextColor(0xff000000);
        passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        passwordEdit.setPadding(AppUtils.scaleSize(20), AppUtils.scaleSize(20), 0, AppUtils.scaleSize(20));
        // The password variation masks the typed characters in the field.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AppUtils.scaleSize(10));
        gradientDrawable.setColor(0xffffffff);
        passwordEdit.setBackground(gradientDrawable);
        contentLayout.addView(passwordEdit, lp2);

        //验证按钮
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AppUtils.scaleSize(100));
        gradientDrawable.setColor(0xffffd05e);

        lp2 = new LinearLayout.LayoutParams(AppUtils.scaleSize(300), AppUtils.scaleSize(90));
        lp2.topMargin = AppUtils.scaleSize(50);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        verifyButton = new TextView(context);
        verifyButton.setBackground(gradientDrawable);
        contentLayout.addView(verifyButton, lp2);
        verifyButton.setGravity(Gravity.CENTER);
        verifyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        verifyButton.setTextColor(0xffffffff);
        verifyButton.setText("验证");
        verifyButton.setOnClickListener(clickListener);

        //加载动画
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        loadingLayout = new RelativeLayout(context);
        // Being clickable, the full-page layer swallows taps, so the verify button cannot start a
        // second request while one is running.
        loadingLayout.setClickable(true);
        addView(loadingLayout, lp);
        loadingLayout.setVisibility(GONE);

        lp = new RelativeLayout.LayoutParams(AppUtils.scaleSize(180), AppUtils.scaleSize(160));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        LoadingView spinLoadingView = new LoadingView(context);
        spinLoadingView.setText("验证中...");
        loadingLayout.addView(spinLoadingView, lp);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast assumes an Activity context.
            if (backButton == v) {
                ((Activity)getContext()).onBackPressed();
            }
            else if (verifyButton == v) {
                final String password = passwordEdit.getText().toString();
                // Only an empty field is refused; any non-empty text of any length is encoded and
                // sent.
                if (password.length() == 0) {
                    Toast.makeText(getContext(), "请输入密码！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The keyboard is closed before the loading layer appears, so the layer is not
                // partly covered.
                AppUtils.hideKeyboard(passwordEdit);
                String pwdEnc = AppUtils.encodePassword(password);
                verifyPassword(pwdEnc);
            }
        }
    };

    private void verifyPassword(final String pwdEnc) {
        // The page stays open whatever the result; on failure the server's message is shown and
        // the user can type again.
        loadingLayout.setVisibility(VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked by user name, unlike modifyShortPassword, which uses uid and token.
                final ApiResponse response = ApiClient.userPasswordVerify(ConfigStore.getInstance().username, pwdEnc);
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(GONE);
                        if (response.code == 0) {
                            // The two actions are offered only after the server answers with code
                            // 0.
                            showResultChoice();
                        }
                        else {
                            Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void showResultChoice() {
        final ChoicePage choicePage = new ChoicePage(getContext());
        choicePage.setTitle("密码验证成功，请选择操作");
        choicePage.setSingleChoiceItems(new String[]{"重设密码", "清除密码"}, -1, new ChoicePage.ChoiceItemListener() {
            @Override
            public void onItemSelected(View item, int which) {
                // Indexes follow the order of the array above: 0 is reset and 1 is clear. Any
                // other index runs no action but still closes the choice overlay.
                if (which == 0) {
                    resetPassword();
                }
                else if (which == 1) {
                    clearPassword();
                }
                // Runs after either action has begun. For reset, this page has already been
                // dismissed and SetPasswordPage shown by the time the choice overlay goes away.
                MainPage.getInstance().dismissOverlay(choicePage);
            }
        });
        MainPage.getInstance().showOverlayFlag(choicePage, false);
    }

    private void resetPassword() {
        // This page is dismissed before SetPasswordPage is shown. Closing SetPasswordPage then
        // reveals whatever lay beneath, not this verification step.
        MainPage.getInstance().dismissOverlay(this);
        SetPasswordPage setPasswordPage = new SetPasswordPage(getContext());
        MainPage.getInstance().showOverlayPlain(setPasswordPage);
    }

    private void clearPassword() {
        // This page's own loading layer covers it while the clear request runs, because it is
        // still open at that point.
        loadingLayout.setVisibility(VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty string is sent as the new secondary password. The uid and token are
                // read from ConfigStore when the thread runs.
                final ApiResponse response = ApiClient.modifyShortPassword(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, "");
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(GONE);
                        if (response.code == 0) {
                            // Local state changes only after a successful reply. On failure
                            // shortPass keeps its old value and this page stays open with the
                            // server message.
                            MainPage.getInstance().dismissOverlay(VerifyPasswordPage.this);

                            // The empty string stored here is the same value that was sent to the
                            // server.
                            ConfigStore.getInstance().shortPass = "";
                            ConfigStore.getInstance().save();
                            NoteManager.clearAlarmFlags();
                            AppUtils.showToast(getContext(), "副密码已清除");
                        }
                        else {
                            Toast.makeText(getContext(), response.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
