/*
 * Collects a 4-digit secondary password from an on-screen keypad and sends it to the server. The
 * entered digits are echoed in a rounded box with a clear button. Save encodes them and calls
 * ApiClient.modifyShortPassword on a background thread, while a touch-blocking loading layer
 * covers the page. The reply is handled back on the UI thread. On success the page closes itself
 * and writes the new value into ConfigStore. passwordText is the single holder of the entered
 * value: the keypad listener writes it, the clear button empties it, and the save handler reads
 * it.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.PasswordKeypadView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

public class SetPasswordPage extends BasePage {
    private RelativeLayout titleBar;
    private ImageButton backButton;
    private TextView titleView;
    private PasswordKeypadView passwordInput;
    private RelativeLayout passwordLayout;
    private TextView passwordText;
    private ImageView clearButton;
    private TextView saveButton;
    private RelativeLayout loadingLayout;

    /**
     * Field initializers, including clickListener, run after super(context) returns but before
     * initView, so the listener is already non-null when initView attaches it to the buttons.
     */
    public SetPasswordPage(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Keeps the echo box in step with the text: an empty string hides the whole box, including the
     * clear button, and any other string shows it. For example, "" leads to GONE and "12" leads to
     * VISIBLE.
     */
    private void setPassword(String password) {
        passwordText.setText(password);
        if (password.length() == 0) {
            passwordLayout.setVisibility(GONE);
        }
        else {
            passwordLayout.setVisibility(VISIBLE);
        }
    }

    private void initView(Context context) {
        setBackgroundColor(0xfff0f0f0);
        RelativeLayout.LayoutParams lp;

        //标题栏
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // The generated id lets the content area be placed BELOW this bar. Without an id, the rule
        // added further down would have nothing to refer to.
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
        tip1.setText("请输入4位副密码");
        contentLayout.addView(tip1, lp2);

        //密码输入控件
        lp2 = new LinearLayout.LayoutParams(AppUtils.scaleSize(500), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.topMargin = AppUtils.scaleSize(35);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        passwordInput = new PasswordKeypadView(context);
        passwordInput.setOnPasswordInputListener(new PasswordKeypadView.OnPasswordInputListener() {
            @Override
            public void onPasswordInput(String password) {
                // The keypad reports the whole string typed so far, and only strings of up to 4
                // characters are accepted. After "1234", a fifth press that reports "12345" is
                // ignored and the echo stays at "1234".
                if (password.length() <= 4) {
                    setPassword(password);
                }
            }
        });
        contentLayout.addView(passwordInput, lp2);

        //已输入的密码和清空按钮
        lp2 = new LinearLayout.LayoutParams(AppUtils.scaleSize(180), AppUtils.scaleSize(50));
        lp2.topMargin = AppUtils.scaleSize(35);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        passwordLayout = new RelativeLayout(context);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AppUtils.scaleSize(60));
        gradientDrawable.setStroke(AppUtils.scaleSize(2), 0xffdddddd);
        passwordLayout.setBackground(gradientDrawable);
        contentLayout.addView(passwordLayout, lp2);
        // Hidden until the first digit arrives. From then on, setPassword decides its visibility.
        passwordLayout.setVisibility(GONE);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        passwordText = new TextView(context);
        passwordText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        passwordText.setTextColor(0xff666666);
        passwordLayout.addView(passwordText, lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        clearButton = new ImageView(context);
        clearButton.setImageResource(R.drawable.icon_clear);
        clearButton.setPadding(AppUtils.scaleSize(10), AppUtils.scaleSize(10), AppUtils.scaleSize(10), AppUtils.scaleSize(10));
        clearButton.setOnClickListener(clickListener);
        passwordLayout.addView(clearButton, lp);

        //保存按钮
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AppUtils.scaleSize(100));
        gradientDrawable.setColor(0xffffd05e);

        lp2 = new LinearLayout.LayoutParams(AppUtils.scaleSize(300), AppUtils.scaleSize(90));
        lp2.topMargin = AppUtils.scaleSize(50);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;
        saveButton = new TextView(context);
        saveButton.setBackground(gradientDrawable);
        contentLayout.addView(saveButton, lp2);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        saveButton.setTextColor(0xffffffff);
        saveButton.setText("保存");
        saveButton.setOnClickListener(clickListener);

        //加载动画
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        loadingLayout = new RelativeLayout(context);
        // A clickable full-page layer consumes every touch, so while a request is running the
        // back, clear and save controls beneath it cannot be pressed.
        loadingLayout.setClickable(true);
        // Added last among the page's children, so RelativeLayout draws it above the title bar and
        // the content.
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
            // The cast assumes the page was created with an Activity context; any other Context
            // would throw ClassCastException here.
            if (backButton == v) {
                ((Activity)getContext()).onBackPressed();
            }
            else if (saveButton == v) {
                final String password = passwordText.getText().toString();
                // Anything shorter than 4 characters, including an empty box, is rejected with a
                // toast and nothing is sent.
                if (password.length() < 4) {
                    Toast.makeText(getContext(), "请输入4位密码！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The keypad filter keeps passwordText at no more than 4 characters, so after the
                // check above it holds exactly 4. Longer text would be cut to its first 4, for
                // example "123456" to "1234".
                String pwdFinal = password.length() > 4 ? password.substring(0, 4) : password;
                // Only the encoded form leaves this page. The same form is stored in
                // ConfigStore.shortPass.
                pwdFinal = AppUtils.encodePassword(pwdFinal);

                submitPassword(pwdFinal);
            }
            else if (clearButton == v) {
                // Empties the echo and hides the box.
                setPassword("");
                // Also resets the keypad's own input, so that it and passwordText stay in step and
                // the next key press starts a fresh string.
                passwordInput.clearInput();
            }
        }
    };

    private void submitPassword(final String pwdFinal) {
        // Shown on the UI thread before the worker starts, so no tap can slip in between the save
        // and the request.
        loadingLayout.setVisibility(VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blocking network call runs on a new thread so the UI thread stays free to
                // draw the loading animation.
                final ApiResponse response = ApiClient.modifyShortPassword(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, pwdFinal);
                // View.post hands the result back to the UI thread, which is the only thread
                // allowed to touch these views.
                post(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(GONE);
                        // Code 0 is success. On any other code the page stays open, the server
                        // message is shown, and the local shortPass is left unchanged.
                        if (response.code == 0) {
                            // The overlay is dismissed before the store is updated. Both steps
                            // happen in the same UI-thread task, so nothing can observe one
                            // without the other.
                            MainPage.getInstance().dismissOverlay(SetPasswordPage.this);

                            ConfigStore.getInstance().shortPass = pwdFinal;
                            ConfigStore.getInstance().save();

                            Toast.makeText(getContext(), "密码修改成功！", Toast.LENGTH_SHORT).show();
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
