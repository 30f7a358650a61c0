/*
 * Builds a full-screen login page in code and drives two sign-in paths: account plus password, and
 * WeChat authorization. Password login checks the fields on the UI thread, then login() shows a
 * blocking overlay and runs LoginTask on a new thread, whose result comes back through the page's
 * Handler to MainPage. WeChat login sends an auth request, waits for the matching response through
 * WxCallbackRegistry, exchanges the code on a worker thread in WxCodeTask, and ends in login()
 * with type "wx". Each worker posts its result back before any view is touched, and loadingLayout
 * is the state they share: shown when a request starts and hidden when its result arrives.
 */
package com.dorrodex.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.AccountInfo;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.LoginResult;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.AppConstants;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.wxapi.WxCallbackRegistry;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Views are created once in the constructor and kept in fields, so clickListener can tell which
 * one was tapped by comparing references.
 */
public class LoginPage extends BasePage {
    private LinearLayout contentLayout;
    private TextView loginButton;
    private EditText accountInput, passwordInput;
    private TextView forgotPasswordView;
    private TextView registerView;
    private ProgressDialog progressDialog;
    private RelativeLayout titleBar;
    private TextView titleView;
    private LinearLayout wechatButton;
    /**
     * Full-screen overlay holding the spinner; because it is clickable, while visible it takes the
     * taps meant for the form beneath it, which keeps a second request from being started.
     */
    RelativeLayout loadingLayout;
    /**
     * Created as the page is constructed, so it is bound to the constructing thread's Looper;
     * LoginTask posts the login result to it.
     */
    Handler handler = new Handler();
    private ImageButton backButton;
    private TextView migrateView;

    /**
     * The whole view tree is built here, which is why init() has nothing to do.
     */
    public LoginPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * The form sits in a FrameLayout added first, so the 90dp title bar added after it is drawn on
     * top; the form's 140dp top margin leaves a 50dp gap below that bar (140 - 90). The loading
     * overlay and the migration link are added to the page itself after the form.
     */
    private void initViews(Context context) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        FrameLayout content = new FrameLayout(context);
        addView(content, layoutParams);
        setBackgroundColor(0xfff0f0f0);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        titleBar.setId(AppUtils.generateViewId());
        titleBar.setBackgroundColor(0xffffd05e);
        addView(titleBar, layoutParams);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = AppUtils.dp(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        // Handled in clickListener, which calls the hosting Activity's onBackPressed.
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton, layoutParams);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setTextColor(0xff000000);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setText("登录");
        titleView.setGravity(Gravity.CENTER);
        titleBar.addView(titleView, layoutParams);
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        content.addView(contentLayout);
        contentLayout.setId(AppUtils.generateViewId());
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = AppUtils.dp(140);
        layoutParams2.leftMargin = AppUtils.dp(50);
        layoutParams2.rightMargin = AppUtils.dp(50);
        RelativeLayout layout = new RelativeLayout(context);
        contentLayout.addView(layout, layoutParams2);

        // Height matches two dp(90) input rows plus the 1px divider between them, so the rounded
        // white card sits exactly behind loginContent.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(180) + 1);
        View background = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(AppUtils.dp(10));
        drawable.setColor(0xffffffff);
        background.setBackgroundDrawable(drawable);
        layout.addView(background, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout loginContent = new LinearLayout(context);
        loginContent.setOrientation(LinearLayout.VERTICAL);
        // Added after the card, so the inputs are drawn on top of it.
        layout.addView(loginContent, layoutParams);

        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        layout = new RelativeLayout(context);
        loginContent.addView(layout, layoutParams2);

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        accountInput = new EditText(context);
        // Removing the default background drops the EditText underline, leaving the card and the
        // divider as the only framing.
        accountInput.setBackgroundDrawable(null);
        accountInput.setPadding(AppUtils.dp(20), AppUtils.dp(20), 0, AppUtils.dp(20));
        accountInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_account_icon, 0, 0, 0);
        accountInput.setCompoundDrawablePadding(AppUtils.dp(30));
        accountInput.setHint("请填写邮箱或手机号");
        accountInput.setHintTextColor(0xffaaaaaa);
        accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
        accountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        accountInput.setTextColor(0xff000000);
        accountInput.setSingleLine();
        // Prefills the stored username unless the stored account type is "wx"; comparing from the
        // literal means a null accountType still prefills.
        if (!"wx".equals(ConfigStore.getInstance().accountType))
            accountInput.setText(ConfigStore.getInstance().username);
        layout.addView(accountInput, layoutParams);

        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        View line = new View(context);
        line.setBackgroundColor(0xffdddddd);
        loginContent.addView(line, layoutParams2);

        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));

        passwordInput = new EditText(context);
        passwordInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_password_icon, 0, 0, 0);
        passwordInput.setHint("密码");
        passwordInput.setPadding(AppUtils.dp(20), AppUtils.dp(20), 0, AppUtils.dp(20));
        passwordInput.setCompoundDrawablePadding(AppUtils.dp(30));
        passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        passwordInput.setSingleLine();
        passwordInput.setTextColor(0xff000000);
        passwordInput.setHintTextColor(0xffaaaaaa);
        // The password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setBackgroundDrawable(null);
        loginContent.addView(passwordInput, layoutParams2);

        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        layoutParams2.topMargin = AppUtils.dp(30);
        layoutParams2.leftMargin = AppUtils.dp(50);
        layoutParams2.rightMargin = AppUtils.dp(50);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        loginButton = new TextView(context);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setText("登录");
        loginButton.setTextColor(0xff333333);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        drawable = new GradientDrawable();
        drawable.setCornerRadius(AppUtils.dp(10));
        drawable.setColor(0xffffffff);
        GradientDrawable drawable2 = new GradientDrawable();
        drawable2.setCornerRadius(AppUtils.dp(10));
        drawable2.setColor(0xffFAFAFA);
        // The state drawable is built from two rounded shapes of the same radius, one white and
        // one slightly off-white.
        loginButton.setBackgroundDrawable(AppUtils.createStateDrawable(getContext(), drawable, drawable2));
        loginButton.setOnClickListener(clickListener);
        contentLayout.addView(loginButton, layoutParams2);

        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = AppUtils.dp(45);
        layoutParams2.leftMargin = AppUtils.dp(60);
        layoutParams2.rightMargin = AppUtils.dp(60);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        layout = new RelativeLayout(context);
        contentLayout.addView(layout, layoutParams2);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        forgotPasswordView = new TextView(context);
        forgotPasswordView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        forgotPasswordView.setTextColor(AppUtils.themeColor(0xff333333, 0xff666666));
        forgotPasswordView.setText("忘记密码？");
        forgotPasswordView.setOnClickListener(clickListener);
        layout.addView(forgotPasswordView, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        registerView = new TextView(context);
        registerView.setText("新用户注册");
        registerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        registerView.setOnClickListener(clickListener);
        registerView.setTextColor(AppUtils.themeColor(0xff333333, 0xff666666));
        layout.addView(registerView, layoutParams);

        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(40));
        layoutParams2.topMargin = AppUtils.dp(60);
        layout = new RelativeLayout(context);
        contentLayout.addView(layout, layoutParams2);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        layoutParams.leftMargin = AppUtils.dp(30);
        layoutParams.rightMargin = AppUtils.dp(30);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        View view = new View(context);
        view.setBackgroundColor(0xffCCCCCC);
        layout.addView(view, layoutParams);
        layoutParams = new LayoutParams(AppUtils.dp(40), LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView loginText = new TextView(context);
        loginText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        loginText.setTextColor(0xffCCCCCC);
        loginText.setText("OR");
        loginText.setGravity(Gravity.CENTER);
        // The label background equals the page color 0xfff0f0f0, so its 40dp box hides the middle
        // of the 1px line behind it and the line looks split around "OR".
        loginText.setBackgroundColor(0xfff0f0f0);
        layout.addView(loginText, layoutParams);

        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = AppUtils.dp(20);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout wechatRow = new LinearLayout(context);
        wechatRow.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(wechatRow, layoutParams2);
        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wechatButton = new LinearLayout(context);
        wechatButton.setOrientation(LinearLayout.VERTICAL);
        wechatRow.addView(wechatButton, layoutParams2);
        layoutParams2 = new LinearLayout.LayoutParams(AppUtils.dp(80), AppUtils.dp(80));
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        ImageView wechatIcon = new ImageView(context);
        wechatIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        wechatIcon.setImageResource(R.drawable.login_wxicon);
        wechatButton.addView(wechatIcon, layoutParams2);
        // The listener is on the whole vertical container, so it receives taps on the icon and the
        // caption.
        wechatButton.setOnClickListener(clickListener);

        layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.topMargin = AppUtils.dp(10);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        TextView wxText = new TextView(context);
        wxText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        wxText.setTextColor(0xffCCCCCC);
        wxText.setText("微信登录");
        wxText.setGravity(Gravity.CENTER);
        wechatButton.addView(wxText, layoutParams2);

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadingLayout = new RelativeLayout(context);
        // Makes the overlay take touches itself instead of passing them to the views below.
        loadingLayout.setClickable(true);
        addView(loadingLayout, layoutParams);
        // Hidden until a login request starts.
        loadingLayout.setVisibility(View.GONE);
        LayoutParams layoutParams3 = new LayoutParams(AppUtils.dp(180), AppUtils.dp(160));
        layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
        LoadingView loadingView = new LoadingView(context);
        loadingView.setText("登录中...");
        loadingLayout.addView(loadingView, layoutParams3);

        layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams3.bottomMargin = AppUtils.dp(50);
        migrateView = new TextView(context);
        migrateView.setText(">小孩便签账号迁移<");
        migrateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        migrateView.setOnClickListener(clickListener);
        migrateView.setTextColor(AppUtils.themeColor(0xff999999, 0xffCCCCCC));
        addView(migrateView, layoutParams3);
        // The migration link is shown only when ConfigStore.needSync is true.
        if (!ConfigStore.getInstance().needSync) {
            migrateView.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves every tappable view and dispatches by reference comparison with the
     * fields, so only the first matching branch runs.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // The cast assumes the page was created with an Activity context, as the keyboard
                // calls below also do.
                Activity activity = (Activity) getContext();
                activity.onBackPressed();

            } else if (v == loginButton) {
                //登陆按钮
                String account = accountInput.getText().toString().trim().replace(" ", "");
                // The account is trimmed and inner spaces removed, e.g. " 138 0000 0000 " becomes
                // "13800000000"; input of only spaces becomes empty and stops here with a toast.
                if (account.length() == 0) {
                    ToastView toastView = ToastView.makeText(getContext(), "请填写账号", Toast.LENGTH_SHORT);
                    toastView.setGravity(128, 0, 0);
                    toastView.show();
                    return;
                }
                // Unlike the account, the password is not trimmed, so leading or trailing spaces
                // count as characters.
                String password = passwordInput.getText().toString();
                if (password.length() == 0) {
                    ToastView toastView = ToastView.makeText(getContext(), "请填写密码", Toast.LENGTH_SHORT);
                    toastView.setGravity(128, 0, 0);
                    toastView.show();
                    return;
                }

                AppUtils.hideKeyboard((Activity) getContext());
                login(account, AppUtils.encodePassword(password), account.contains("@") ? "email" : "mobile");

            } else if (v == forgotPasswordView) {
                // Cleaned the same way as for login, but not checked, so ResetPasswordPage may
                // receive an empty account.
                String account = accountInput.getText().toString().trim().replace(" ", "");
                ResetPasswordPage page = new ResetPasswordPage(getContext());
                page.setAccount(account);
                MainPage.getInstance().showOverlayFlag(page, true);

            } else if (v == registerView) {
                MainPage.getInstance().showForgotPasswordPage();

            } else if (v == wechatButton) {
                startWxLogin();

            } else if (v == backButton) {
                Activity activity = (Activity) getContext();
                activity.onBackPressed();

            } else if (v == migrateView) {
                AccountTransferPage page = new AccountTransferPage(getContext());
                MainPage.getInstance().showOverlayPlain(page);

            }
        }
    };

    /**
     * Nothing to do: all views are built in the constructor.
     */
    @Override
    public void init() {

    }

    /**
     * This hook and the key, back and activity-result hooks below each just return false.
     */
    @Override
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard when the page is destroyed.
        AppUtils.hideKeyboard((Activity) getContext());
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Shared last step of both sign-in paths: password login passes the encoded password, the
     * WeChat paths pass the server token with type "wx". The overlay is shown first,
     * logoutInBackground is called, then LoginTask runs on a new thread; the overlay is hidden
     * only when LoginResultTask runs.
     */
    final void login(final String account, final String password, final String type) {
        loadingLayout.setVisibility(VISIBLE);
        ApiClient.logoutInBackground();

        Thread thread = new Thread(new LoginTask(this, account, password, type));
        thread.start();
    }

    /**
     * Receives the auth code from the WeChat response callback and exchanges it on a new thread
     * via WxCodeTask; the overlay shown by startWxLogin stays up until WxLoginResultTask hides it.
     */
    private void requestWxLoginInfo(String code) {
        Thread thread = new Thread(new WxCodeTask(this, code));
        thread.start();
    }

    /**
     * Shows the overlay before any checks, then hides it again with a toast if the WeChat client
     * is not installed.
     */
    private void startWxLogin() {
        loadingLayout.setVisibility(VISIBLE);
        IWXAPI api = WXAPIFactory.createWXAPI(getContext(), AppConstants.WECHAT_APP_ID);
        api.registerApp(AppConstants.WECHAT_APP_ID);
        if (!api.isWXAppInstalled()) {
            loadingLayout.setVisibility(GONE);
            ToastView.makeText(getContext().getApplicationContext(), "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "app_wechat";
        // The current time in milliseconds as a string gives each attempt its own transaction id,
        // which the listener below matches.
        req.transaction = "" + System.currentTimeMillis();
        // The response listener is registered only when sendReq returns true.
        if (api.sendReq(req)) {
            WxCallbackRegistry.WxRespListener listener = new WxCallbackRegistry.WxRespListener() {
                @Override
                public void onResp(BaseResp resp) {
                    // Responses for another transaction are ignored, and the listener stays
                    // registered for its own.
                    if (!req.transaction.equals(resp.transaction))
                        return;

                    // The cast to SendAuth.Resp matches the SendAuth.Req sent above; on failure
                    // the overlay is hidden here because no worker thread was started.
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        //微信授权成功
                        requestWxLoginInfo(((SendAuth.Resp) resp).code);
                    } else {
                        //微信授权失败
                        ToastView.makeText(getContext(), "微信登录失败", Toast.LENGTH_LONG).show();
                        loadingLayout.setVisibility(GONE);
                    }

                    // Unregistered after either outcome, so each listener handles at most one
                    // matching response.
                    WxCallbackRegistry.unregister(this);
                }
            };
            WxCallbackRegistry.register(listener);
        }
    }

    /**
     * Replaces the account field text with the given number.
     */
    public void setPhoneNum(String num) {
        accountInput.setText(num);
    }

    /**
     * Retry path reached from the 1004 dialog: calls ApiClient.wxRegister with the same auth code
     * on a new thread and posts the result back with View.post. Code 1 is treated as a network
     * failure; any other code goes on to login() with the returned username and token, and the
     * server message is shown as a tip.
     */
    final void loginWithWxInfo(final String code) {
        loadingLayout.setVisibility(VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AccountInfo info = ApiClient.wxRegister(code);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden here and, on success, shown again at once by login().
                        loadingLayout.setVisibility(GONE);
                        if (info.code == 1) {
                            // The server's message is overwritten with a fixed network-failure
                            // text before it is shown.
                            info.message = "登录失败，请检查网络连接是否正常";
                            Toast.makeText(getContext(), info.message, Toast.LENGTH_LONG).show();
                        } else {
                            login(info.username, info.token, "wx");
                            AppUtils.showTip(getContext(), info.message);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Holds an explicit page reference; runs ApiClient.userLogin with the stored lastError and
     * clientId from ConfigStore, then posts the result to page.handler so it is handled on that
     * Handler's thread.
     */
    private static class LoginTask implements Runnable {
        final LoginPage page;
        final String account;
        final String password;
        final String type;

        LoginTask(LoginPage page, String account, String password, String type) {
            this.page = page;
            this.account = account;
            this.password = password;
            this.type = type;
        }

        @Override
        public void run() {
            LoginResult result = ApiClient.userLogin(account,
                    password, type, ConfigStore.getInstance().lastError, ConfigStore.getInstance().clientId);
            page.handler.post(new LoginResultTask(this, result));
        }

        /**
         * Runs on the handler's thread: hides the overlay, then hands the result, the account and
         * the password or token that was sent to MainPage.handleLoginResult.
         */
        static class LoginResultTask implements Runnable {
            final LoginTask task;
            final LoginResult result;

            public LoginResultTask(LoginTask loginTask, LoginResult result) {
                task = loginTask;
                this.result = result;
            }

            @Override
            public void run() {
                task.page.loadingLayout.setVisibility(GONE);
                MainPage.getInstance().handleLoginResult(result, task.account, task.password);
            }
        }
    }

    /**
     * Exchanges the WeChat auth code with ApiClient.wxLogin on a worker thread and posts the
     * result with View.post on the page rather than through the page's handler.
     */
    static class WxCodeTask implements Runnable {
        final LoginPage page;
        final String code;

        WxCodeTask(LoginPage page, String code) {
            this.page = page;
            this.code = code;
        }

        @Override
        public void run() {
            AccountInfo info = ApiClient.wxLogin(code);
            page.post(new WxLoginResultTask(this, info));
        }

        /**
         * Runs on the UI thread and picks the next step from result.code: 1, 1004, or anything
         * else.
         */
        static class WxLoginResultTask implements Runnable {
            final WxCodeTask codeTask;
            final AccountInfo result;

            WxLoginResultTask(WxCodeTask codeTask, AccountInfo result) {
                this.codeTask = codeTask;
                this.result = result;
            }

            @Override
            public void run() {
                codeTask.page.loadingLayout.setVisibility(GONE);
                // Code 1 is treated as a network failure, and the server's message is replaced
                // before it is shown.
                if (result.code == 1) {
                    result.message = "登录失败，请检查网络连接是否正常";
                    ToastView.makeText(codeTask.page.getContext(), result.message, Toast.LENGTH_LONG).show();
                } else if (result.code == 1004) {
                    AlertDialog dialog = new AlertDialog(codeTask.page.getContext());
                    dialog.setTextPairSeq("", result.message);
                    dialog.setNegativeButton("继续登录", new RetryLoginClickListener(this));
                    dialog.setPositiveButton("取消", null);
                    dialog.show();

                } else {
                    // Any other code is taken as success and logs in with the returned username
                    // and token.
                    codeTask.page.login(result.username, result.token, "wx");
                }
            }

            /**
             * Reaches the page and the original auth code through the result task and its
             * WxCodeTask.
             */
            class RetryLoginClickListener implements View.OnClickListener {
                final WxLoginResultTask resultTask;

                RetryLoginClickListener(WxLoginResultTask resultTask) {
                    this.resultTask = resultTask;
                }

                @Override
                public void onClick(View v) {
                    resultTask.codeTask.page.loginWithWxInfo(resultTask.codeTask.code);
                }
            }
        }
    }
}
