/*
 * Builds, in code, a form that links an email address or mobile number to the signed-in account.
 * The form has an account field with a get-code button, a code field, an optional pair of password
 * fields and a submit button. One TextWatcher on every field re-checks, on each edit, whether the
 * submit button may be enabled. The click listener checks the input and hands off to
 * requestVerificationCode or bindAccount. Each of those calls the API on a new thread and posts
 * the result back through the handler before touching views. The canRequestCode flag and the
 * 120-second CountDownTimer together limit repeat code requests.
 */
package com.dorrodex.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.MainPage;

/**
 * The lifecycle hooks inherited from BasePage are mostly no-ops here. The one piece of cleanup is
 * in onDestroy, which stops the countdown so its callbacks stop rewriting the get-code button.
 */
public class BindAccountPage extends BasePage {
    private RelativeLayout titleBar;
    private LinearLayout formContainer;
    private EditText accountInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private TextView bindButton;
    private ImageButton backButton;
    private TextView getCodeButton;
    /**
     * A value of 0 selects the mobile hint and any other value selects the email hint. Since
     * buildLayout runs in the constructor, the field is still 0 at that point, so the page starts
     * with the mobile hint until setType replaces it. Whether an account is treated as email or
     * mobile is decided elsewhere by whether the typed text contains '@', not by this field.
     */
    private int accountType;
    /**
     * A full-screen, clickable layer shown while bindAccount is running. It is added to the page
     * last, so it sits above the form, and being clickable it absorbs taps that would otherwise
     * reach the fields and buttons beneath.
     */
    private RelativeLayout loadingOverlay;
    /**
     * Created while the page is constructed, so it posts to the looper of the constructing thread.
     * The worker threads in requestVerificationCode and bindAccount use it to get back onto that
     * thread before changing any view.
     */
    private Handler handler = new Handler();

    /**
     * A single instance is attached to every input field, so an edit in any field recomputes the
     * submit button's state. Only onTextChanged does any work.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            BindAccountPage.this.updateBindButtonState();
        }
    };
    /**
     * Guards the get-code button. It is cleared when a request starts and stays cleared through
     * the countdown. It is set again only when the countdown finishes or when a request fails, so
     * taps in between are ignored.
     */
    private boolean canRequestCode = true;

    /**
     * Runs for 120000 ms, ticking every 1000 ms, and is started only after a successful code
     * request. The seconds shown come from integer division: for example, 45800 ms left / 1000
     * gives 45, so the label reads 45 followed by the seconds character.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(120000L, 1000L) {
        public void onFinish() {
            // Once the countdown ends, new requests are allowed again and the button shows the
            // "get again" label.
            BindAccountPage.this.canRequestCode = true;
            BindAccountPage.this.getCodeButton.setText("重新获取");
        }

        public void onTick(long millisUntilFinished) {
            // Set again on every tick, so the gate stays closed for the whole countdown.
            BindAccountPage.this.canRequestCode = false;
            BindAccountPage.this.getCodeButton.setText((millisUntilFinished / 1000) + "秒");
        }
    };
    private GradientDrawable enabledBackground;
    private GradientDrawable disabledBackground;
    /**
     * One listener serves the back, get-code and bind buttons. It tells them apart by comparing
     * the clicked view's identity with each field.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Hands back navigation to the host, which relies on the page's context being an
            // Activity because of the cast.
            if (v == BindAccountPage.this.backButton) {
                ((Activity) BindAccountPage.this.getContext()).onBackPressed();
            } else if (v == BindAccountPage.this.getCodeButton) {
                // A tap while the gate is closed does nothing and shows no message.
                if (BindAccountPage.this.canRequestCode) {
                    // Trims the text and removes every inner space, so " 12 34 " becomes "1234". A
                    // field holding only spaces therefore counts as empty here.
                    String account = BindAccountPage.this.accountInput.getText().toString().trim().replace(" ", "");
                    if (account.length() == 0) {
                        Toast t = Toast.makeText(BindAccountPage.this.getContext(), "请填写邮箱或手机号", Toast.LENGTH_SHORT);
                        t.setGravity(128, 0, 0);
                        t.show();
                        return;
                    }
                    // The gate closes before the worker thread starts, so a second tap during the
                    // network call is ignored. It reopens on failure or when the countdown ends.
                    BindAccountPage.this.canRequestCode = false;
                    BindAccountPage.this.requestVerificationCode(account);
                }
            } else if (v == BindAccountPage.this.bindButton) {
                // The same stripping as the code request, so blank or space-only input fails the
                // empty check below.
                String account = BindAccountPage.this.accountInput.getText().toString().trim().replace(" ", "");
                if (account.contains("@")) {
                    account = account.toLowerCase();
                }
                if (account.length() == 0) {
                    Toast t = Toast.makeText(BindAccountPage.this.getContext(), "请填写邮箱或手机号", Toast.LENGTH_SHORT);
                    t.setGravity(128, 0, 0);
                    t.show();
                    return;
                }
                // Stays null when the password fields were never built, that is, when the config
                // already had a mobile number or email. In that case bindAccount receives a null
                // password.
                String password = null;
                if (BindAccountPage.this.passwordInput != null) {
                    String passwordText = BindAccountPage.this.passwordInput.getText().toString();
                    // The password must be 8 to 22 characters long inclusive and contain at least
                    // one ASCII letter. For example, "12345678" is rejected for having no letter,
                    // "abc1234" is rejected for having only 7 characters, and "abc12345" passes.
                    if (passwordText.length() < 8 || passwordText.length() > 22 || !passwordText.matches(".*[a-zA-Z].*")) {
                        Toast t = Toast.makeText(BindAccountPage.this.getContext(), "请正确填写密码,长度为8-22,必须包含英文字母", Toast.LENGTH_SHORT);
                        t.setGravity(128, 0, 0);
                        t.show();
                        return;
                    }
                    // The confirmation must match exactly, including case and spaces. Only then is
                    // the text passed through AppUtils.encodePassword, and only that encoded value
                    // goes on to bindAccount.
                    if (BindAccountPage.this.confirmPasswordInput.getText().toString().equals(passwordText)) {
                        password = AppUtils.encodePassword(passwordText);
                    } else {
                        Toast t = Toast.makeText(BindAccountPage.this.getContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT);
                        t.setGravity(128, 0, 0);
                        t.show();
                        return;
                    }
                }
                // The code is not trimmed and is only checked for being non-empty. The checks run
                // in the order account, password, code, so the message shown is the one for the
                // first failing check.
                String code = BindAccountPage.this.codeInput.getText().toString();
                if (code.length() == 0) {
                    Toast t = Toast.makeText(BindAccountPage.this.getContext(), "请填写验证码", Toast.LENGTH_SHORT);
                    t.setGravity(128, 0, 0);
                    t.show();
                    return;
                }
                BindAccountPage.this.bindAccount(account, code, password);
            }
        }
    };

    /**
     * The whole view tree is built right away, so every view field is non-null after construction
     * except the two password inputs, which may stay null.
     */
    public BindAccountPage(Context context) {
        super(context);
        buildLayout(context);
    }

    /**
     * Enables the submit button only when every field that exists is non-empty. The set of fields
     * depends on whether the password group was built. Lengths are raw, not trimmed, so a field
     * holding a single space counts as filled here, even though the click handler strips the
     * spaces and then rejects it.
     */
    private void updateBindButtonState() {
        // The two password inputs are created together in the same branch of buildLayout, so a
        // non-null passwordInput means confirmPasswordInput is also non-null.
        if (this.passwordInput != null) {
            String passwordText = this.passwordInput.getText().toString();
            String confirmText = this.confirmPasswordInput.getText().toString();
            String accountText = this.accountInput.getText().toString();
            String codeText = this.codeInput.getText().toString();
            if (passwordText.length() <= 0 || confirmText.length() <= 0 || accountText.length() <= 0 || codeText.length() <= 0) {
                this.bindButton.setEnabled(false);
                // Passing the disabled drawable for both arguments makes the button look the same
                // whichever state the selector picks.
                this.bindButton.setBackgroundDrawable(AppUtils.makeSelector(getContext(), this.disabledBackground, this.disabledBackground));
            } else {
                this.bindButton.setEnabled(true);
                this.bindButton.setBackgroundDrawable(AppUtils.makeSelector(getContext(), this.enabledBackground, this.disabledBackground));
            }
        } else {
            String accountText = this.accountInput.getText().toString();
            String codeText = this.codeInput.getText().toString();
            if (accountText.length() <= 0 || codeText.length() <= 0) {
                this.bindButton.setEnabled(false);
                this.bindButton.setBackgroundDrawable(AppUtils.makeSelector(getContext(), this.disabledBackground, this.disabledBackground));
            } else {
                this.bindButton.setEnabled(true);
                this.bindButton.setBackgroundDrawable(AppUtils.makeSelector(getContext(), this.enabledBackground, this.disabledBackground));
            }
        }
    }

    private void requestVerificationCode(final String account) {
        this.getCodeButton.setText("正在获取...");
        new Thread(new Runnable() {
            public void run() {
                final ApiResponse response = account.contains("@") ? ApiClient.vcodeForEmail(account) : ApiClient.vcodeForMobile(account);
                // The response is handled on the handler's thread because the toast and the button
                // label are view work.
                BindAccountPage.this.handler.post(new Runnable() {
                    public void run() {
                        String info;
                        // A null response is reported as a network problem. Otherwise the server's
                        // message is shown when it is non-empty, with a generic success or failure
                        // text as the fallback.
                        if (response != null) {
                            if (response.code == 0) {
                                if (response.message == null || response.message.length() <= 0) {
                                    info = "获取验证码成功";
                                } else {
                                    info = response.message;
                                }
                            } else if (response.message == null || response.message.length() <= 0) {
                                info = "获取验证码失败";
                            } else {
                                info = response.message;
                            }
                            ToastView t = ToastView.makeText(BindAccountPage.this.getContext(), info, Toast.LENGTH_SHORT);
                            t.setGravity(128, 0, 0);
                            t.show();
                        } else {
                            ToastView t2 = ToastView.makeText(BindAccountPage.this.getContext(), "获取验证码失败，请检查网络后重试", Toast.LENGTH_SHORT);
                            t2.setGravity(128, 0, 0);
                            t2.show();
                        }
                        // On a null response or a non-zero code, the label resets to "get again"
                        // and the gate reopens so the user can retry straight away.
                        if (response == null || response.code != 0) {
                            BindAccountPage.this.getCodeButton.setText("重新获取");
                            BindAccountPage.this.canRequestCode = true;
                            return;
                        }
                        // Only a code of 0 reaches this point. The gate is still closed from the
                        // click, and the countdown keeps it closed for 120 s.
                        BindAccountPage.this.countDownTimer.start();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the loading overlay and then submits the binding off the UI thread. The request
     * carries the uid and token from ConfigStore together with the account, the password (which
     * may be null), the type and the code. The type is "email" when the account contains '@' and
     * "mobile" otherwise.
     */
    private void bindAccount(final String account, final String code, final String password) {
        this.loadingOverlay.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            public void run() {
                final String type;
                if (account.contains("@")) {
                    type = "email";
                } else {
                    type = "mobile";
                }
                final ApiResponse response = ApiClient.bindAccount(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, account, password, type, code);
                BindAccountPage.this.handler.post(new Runnable() {
                    public void run() {
                        // The overlay is hidden first, so the form becomes usable again whether
                        // the request succeeds or fails.
                        BindAccountPage.this.loadingOverlay.setVisibility(View.GONE);
                        // On code 0, the account is stored in the ConfigStore field that matches
                        // the type and is persisted with save. After that, a message is shown and
                        // MainPage is asked to remove this page. The return skips the failure
                        // toast.
                        if (response.code == 0) {
                            if ("email".equals(type)) {
                                ConfigStore.getInstance().email = account;
                            } else if ("mobile".equals(type)) {
                                ConfigStore.getInstance().mobile = account;
                            }
                            ConfigStore.getInstance().save();
                            AppUtils.showMessage(BindAccountPage.this.getContext(), response.message);
                            MainPage.getInstance().dismissOverlay(BindAccountPage.this);
                            return;
                        }
                        // Any non-zero code leaves the form as it is, with the server's message
                        // shown, so the user can correct the input and submit again.
                        Toast t = Toast.makeText(BindAccountPage.this.getContext(), response.message, Toast.LENGTH_SHORT);
                        t.setGravity(128, 0, 0);
                        t.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Lays out the page from top to bottom. At the top is the title bar with the title and back
     * button. Below it, with a top margin, is the form column: a white card holding the account
     * row and the code row, an optional second card holding the two password rows, and the bind
     * button. The loading overlay is added to the page last so it covers everything. Every size
     * goes through AppUtils.scaleSize.
     */
    private void buildLayout(Context context) {
        setBackgroundColor(-855310);
        RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.titleBar = new RelativeLayout(context);
        this.titleBar.setId(AppUtils.generateId());
        RelativeLayout.LayoutParams titleBackgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(100));
        View titleBackground = new View(context);
        titleBackground.setBackgroundColor(-12194);
        this.titleBar.addView(titleBackground, titleBackgroundParams);
        addView(this.titleBar, titleBarParams);
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleText = new TextView(getContext());
        titleText.setTextColor(-16777216);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        titleText.setText("账号绑定");
        this.titleBar.addView(titleText, titleTextParams);
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonParams.leftMargin = AppUtils.scaleSize(13);
        this.backButton = new ImageButton(getContext());
        this.backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_hover);
        this.backButton.setOnClickListener(this.clickListener);
        this.titleBar.addView(this.backButton, backButtonParams);
        RelativeLayout.LayoutParams formParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        formParams.addRule(RelativeLayout.BELOW, this.titleBar.getId());
        formParams.topMargin = AppUtils.scaleSize(50);
        this.formContainer = new LinearLayout(context);
        this.formContainer.setOrientation(LinearLayout.VERTICAL);
        addView(this.formContainer, formParams);
        LinearLayout.LayoutParams group1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        group1Params.leftMargin = AppUtils.scaleSize(50);
        group1Params.rightMargin = AppUtils.scaleSize(50);
        RelativeLayout group1 = new RelativeLayout(context);
        this.formContainer.addView(group1, group1Params);
        // The card background is sized to the two scaled 100-unit rows plus a couple of pixels for
        // the 1-pixel divider between them.
        RelativeLayout.LayoutParams group1BackgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(200) + 2);
        View group1Background = new View(context);
        GradientDrawable group1Drawable = new GradientDrawable();
        group1Drawable.setCornerRadius(AppUtils.scaleSize(10));
        group1Drawable.setColor(-1);
        group1Background.setBackgroundDrawable(group1Drawable);
        group1.addView(group1Background, group1BackgroundParams);
        RelativeLayout.LayoutParams group1LinearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout group1Linear = new LinearLayout(context);
        group1Linear.setOrientation(LinearLayout.VERTICAL);
        // The rows are added to the card after its background, so in the RelativeLayout they are
        // drawn on top of the white, rounded rectangle.
        group1.addView(group1Linear, group1LinearParams);
        LinearLayout.LayoutParams rowAParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(100));
        RelativeLayout rowAAccount = new RelativeLayout(context);
        group1Linear.addView(rowAAccount, rowAParams);
        // The account input fills the whole row. The get-code button is added to the same row
        // later, aligned right, so it sits over the right end of the input.
        RelativeLayout.LayoutParams accountInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        accountInputParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.accountInput = new EditText(context);
        this.accountInput.setBackgroundDrawable(null);
        // At construction time accountType is still 0, so this always shows the mobile hint.
        // setType can change it afterwards.
        this.accountInput.setHint(this.accountType == 0 ? "请填写手机号" : "请填写邮箱");
        this.accountInput.setGravity(Gravity.CENTER_VERTICAL);
        this.accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
        this.accountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        this.accountInput.setSingleLine();
        this.accountInput.setPadding(AppUtils.scaleSize(40), AppUtils.scaleSize(25), 0, AppUtils.scaleSize(25));
        this.accountInput.setHintTextColor(-5592406);
        this.accountInput.setTextColor(-16777216);
        rowAAccount.addView(this.accountInput, accountInputParams);
        accountInput.addTextChangedListener(textWatcher);
        RelativeLayout.LayoutParams getCodeParams = new RelativeLayout.LayoutParams(AppUtils.scaleSize(160), AppUtils.scaleSize(60));
        getCodeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        getCodeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        getCodeParams.rightMargin = AppUtils.scaleSize(15);
        this.getCodeButton = new TextView(context);
        this.getCodeButton.setGravity(Gravity.CENTER);
        this.getCodeButton.setText("获取验证码");
        this.getCodeButton.setTextColor(-1);
        this.getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
        GradientDrawable normalBg = new GradientDrawable();
        normalBg.setCornerRadius(AppUtils.scaleSize(10));
        normalBg.setColor(-11184811);
        GradientDrawable pressBg = new GradientDrawable();
        pressBg.setCornerRadius(AppUtils.scaleSize(10));
        pressBg.setColor(-5592406);
        // The get-code button swaps between the dark normal drawable and the lighter pressed
        // drawable.
        this.getCodeButton.setBackgroundDrawable(AppUtils.makeSelector(context, normalBg, pressBg));
        this.getCodeButton.setOnClickListener(this.clickListener);
        rowAAccount.addView(this.getCodeButton, getCodeParams);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        View lineView = new View(context);
        lineView.setBackgroundColor(-1118482);
        group1Linear.addView(lineView, lineParams);
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(100));
        this.codeInput = new EditText(context);
        this.codeInput.setHint("验证码");
        this.codeInput.setPadding(AppUtils.scaleSize(40), AppUtils.scaleSize(25), 0, AppUtils.scaleSize(25));
        this.codeInput.setGravity(Gravity.CENTER_VERTICAL);
        this.codeInput.setHintTextColor(-5592406);
        this.codeInput.setCompoundDrawablePadding(AppUtils.scaleSize(40));
        this.codeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        this.codeInput.setSingleLine();
        this.codeInput.setTextColor(-16777216);
        this.codeInput.setBackgroundDrawable(null);
        group1Linear.addView(this.codeInput, codeParams);
        codeInput.addTextChangedListener(textWatcher);
        // The password card is built only when ConfigStore reports neither a mobile number nor an
        // email. Otherwise both password fields stay null, and updateBindButtonState and the click
        // handler branch on that.
        if (!ConfigStore.getInstance().hasMobileOrEmail()) {
            LinearLayout.LayoutParams group2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            group2Params.topMargin = AppUtils.scaleSize(30);
            group2Params.leftMargin = AppUtils.scaleSize(50);
            group2Params.rightMargin = AppUtils.scaleSize(50);
            RelativeLayout group2 = new RelativeLayout(context);
            this.formContainer.addView(group2, group2Params);
            RelativeLayout.LayoutParams group2BackgroundParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(200) + 2);
            View group2Background = new View(context);
            // This card reuses the same rounded white drawable instance as the first card.
            group2Background.setBackgroundDrawable(group1Drawable);
            group2.addView(group2Background, group2BackgroundParams);
            RelativeLayout.LayoutParams group2LinearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout group2Linear = new LinearLayout(context);
            group2Linear.setOrientation(LinearLayout.VERTICAL);
            group2.addView(group2Linear, group2LinearParams);
            LinearLayout.LayoutParams rowBParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(100));
            this.passwordInput = new EditText(context);
            this.passwordInput.setHint("请输入密码");
            this.passwordInput.setPadding(AppUtils.scaleSize(40), AppUtils.scaleSize(25), 0, AppUtils.scaleSize(25));
            // LengthFilter(22) stops typing at 22 characters, which matches the upper bound
            // checked on submit.
            this.passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            this.passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            this.passwordInput.setSingleLine();
            this.passwordInput.setGravity(Gravity.CENTER_VERTICAL);
            this.passwordInput.setCompoundDrawablePadding(AppUtils.scaleSize(40));
            // A password input type, so the typed text is masked.
            this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.passwordInput.setBackgroundDrawable(null);
            this.passwordInput.setHintTextColor(-5592406);
            this.passwordInput.setTextColor(-16777216);
            group2Linear.addView(this.passwordInput, rowBParams);
            passwordInput.addTextChangedListener(textWatcher);
            LinearLayout.LayoutParams lineBParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            View line2 = new View(context);
            line2.setBackgroundColor(-1118482);
            group2Linear.addView(line2, lineBParams);
            LinearLayout.LayoutParams rowCParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(100));
            this.confirmPasswordInput = new EditText(context);
            this.confirmPasswordInput.setHint("请再次输入密码");
            this.confirmPasswordInput.setPadding(AppUtils.scaleSize(40), AppUtils.scaleSize(25), 0, AppUtils.scaleSize(25));
            // The same 22-character cap as the first password field, so the two fields can hold
            // equal text.
            this.confirmPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
            this.confirmPasswordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            this.confirmPasswordInput.setSingleLine();
            this.confirmPasswordInput.setGravity(Gravity.CENTER_VERTICAL);
            this.confirmPasswordInput.setCompoundDrawablePadding(AppUtils.scaleSize(40));
            this.confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.confirmPasswordInput.setBackgroundDrawable(null);
            this.confirmPasswordInput.setHintTextColor(-5592406);
            this.confirmPasswordInput.setTextColor(-16777216);
            group2Linear.addView(this.confirmPasswordInput, rowCParams);
            confirmPasswordInput.addTextChangedListener(textWatcher);
        }
        LinearLayout.LayoutParams bindButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        bindButtonParams.topMargin = AppUtils.scaleSize(30);
        bindButtonParams.leftMargin = AppUtils.scaleSize(50);
        bindButtonParams.rightMargin = AppUtils.scaleSize(50);
        bindButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.bindButton = new TextView(context);
        this.bindButton.setGravity(Gravity.CENTER);
        this.bindButton.setText("立即绑定");
        this.bindButton.setTextColor(Color.rgb(255, 255, 255));
        this.bindButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
        // The button starts disabled with the disabled look. Only the text watcher enables it,
        // once the required fields are filled.
        this.bindButton.setEnabled(false);
        this.enabledBackground = new GradientDrawable();
        this.enabledBackground.setCornerRadius(AppUtils.scaleSize(10));
        this.enabledBackground.setColor(-11184811);
        this.disabledBackground = new GradientDrawable();
        this.disabledBackground.setCornerRadius(AppUtils.scaleSize(10));
        this.disabledBackground.setColor(-5592406);
        this.bindButton.setBackgroundDrawable(AppUtils.makeSelector(getContext(), this.disabledBackground, this.disabledBackground));
        this.bindButton.setOnClickListener(this.clickListener);
        this.formContainer.addView(this.bindButton, bindButtonParams);
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.loadingOverlay = new RelativeLayout(context);
        this.loadingOverlay.setClickable(true);
        addView(this.loadingOverlay, loadingLayoutParams);
        // Hidden until bindAccount shows it.
        this.loadingOverlay.setVisibility(View.GONE);
        RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(AppUtils.scaleSize(180), AppUtils.scaleSize(160));
        loadingViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        LoadingView loadingView = new LoadingView(context);
        loadingView.setText("绑定中...");
        this.loadingOverlay.addView(loadingView, loadingViewParams);
    }

    /**
     * Changes only the stored type and the account hint. How the account is actually sent is still
     * decided by '@' in the typed text.
     */
    public void setType(int type) {
        this.accountType = type;
        this.accountInput.setHint(type == 0 ? "请填写手机号" : "请填写邮箱");
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops onTick and onFinish from rewriting the get-code button after
        // teardown. The keyboard is hidden through the host Activity, which again relies on the
        // context being an Activity.
        this.countDownTimer.cancel();
        AppUtils.hideSoftInput((Activity) getContext());
    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public boolean onKeyUp2(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent result) {
        return false;
    }

    @Override
    public void init() {
    }
}
