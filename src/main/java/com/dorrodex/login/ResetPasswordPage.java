/*
 * Lets a user reset the login password with a verification code sent to an email address or mobile
 * number. The constructor builds a header and a white card with account, code and new-password
 * fields plus a get-code button, with a confirm button below the card. One click listener routes
 * back, get-code and confirm taps. A code request runs on a worker thread and, on success, starts
 * a 120 s cooldown. The codeEnabled flag blocks repeat requests while a request is in flight or
 * cooling down. Confirm checks the three fields, encodes the password and hands off to
 * ResetPasswordTask. That task's result comes back on handler through ResetResultTask.
 */
package com.dorrodex.login;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.R;

public class ResetPasswordPage extends BasePage {

    private RelativeLayout headerLayout;
    private TextView getCodeButton;
    private ImageButton backButton;
    /**
     * Spinner shown while a reset is running. It is package-private so ResetResultTask can dismiss
     * it and null it out. resetPassword dismisses any earlier spinner before showing a new one.
     */
    ProgressDialog progressDialog;
    /**
     * Bound to the thread that constructs the page. requestCode and ResetPasswordTask post their
     * results here so views are changed only on that thread.
     */
    Handler handler = new Handler();
    private TextView confirmButton;
    private EditText accountInput;
    private EditText codeInput;
    private EditText passwordInput;
    private LinearLayout formLayout;


    public ResetPasswordPage(Context context) {
        super(context);
        buildLayout(context);
    }

    @Override
    public void init() {

    }
    /**
     * Gate for the get-code button, which is never disabled itself. The click handler clears it
     * before a request, and each countdown tick keeps it false. A failed request or the end of the
     * countdown sets it true again. While it is false, taps on the button are ignored.
     */
    private boolean codeEnabled = true;

    private void requestCode(final String account) {
        getCodeButton.setText("正在获取...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiResponse response;
                if (account.contains("@")) {
                    response = ApiClient.vcodeForEmail(account);
                } else {
                    response = ApiClient.vcodeForMobile(account);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null response is treated as a network failure and gets its own toast.
                        // Otherwise a non-empty server message is shown for both success and
                        // failure, and a default success or failure text is used when the message
                        // is empty.
                        if (response != null) {
                            String message = "获取验证码失败";
                            if (response.code == 0) {
                                if (response.message != null && response.message.length() > 0) {
                                    message = response.message;
                                } else {
                                    message = "获取验证码成功";
                                }
                            } else {
                                if (response.message != null && response.message.length() > 0) {
                                    message = response.message;
                                }
                            }
                            ToastView tip = ToastView.makeText(getContext(), message, Toast.LENGTH_SHORT);
                            tip.setGravity(128, 0, 0);
                            tip.show();
                        } else {
                            ToastView tip = ToastView.makeText(getContext(), "获取验证码失败，请检查网络后重试", Toast.LENGTH_SHORT);
                            tip.setGravity(128, 0, 0);
                            tip.show();
                        }
                        // Only success starts the cooldown, which keeps codeEnabled false for 120
                        // s. On any failure the button shows a retry label and is re-enabled at
                        // once, so the user can ask again.
                        if (response != null && response.code == 0) {
                            countDownTimer.start();
                        } else {
                            getCodeButton.setText("重新获取");
                            codeEnabled = true;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 120 s cooldown that ticks every second. millisUntilFinished / 1000 truncates, so 119999 ms
     * remaining shows as "119秒". It is created once and restarted by start() after each
     * successful request.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(120000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            codeEnabled = false;
            getCodeButton.setText((millisUntilFinished / 1000) + "秒");
        }

        @Override
        public void onFinish() {
            codeEnabled = true;
            getCodeButton.setText("重新获取");
        }
    };

    /**
     * The confirm button's two backgrounds. The password watcher reads them, and they are assigned
     * near the end of buildLayout, before any typing can fire that watcher.
     */
    private GradientDrawable enabledBackground;
    private GradientDrawable disabledBackground;

    /**
     * Builds everything in code: a header with a title and back button, then a vertical form
     * column under it with a rounded white card and the confirm button. Rows are added to the card
     * top to bottom: account row, divider, code input, divider, password input.
     */
    private void buildLayout(Context context) {
        setBackgroundColor(0xFFF2F2F2);
        LayoutParams layout2 = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        layout2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayout = new RelativeLayout(context);

        // The generated id lets the form column's BELOW rule place it under the header.
        headerLayout.setId(AppUtils.generateViewId());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        View headBg = new View(context);
        headBg.setBackgroundColor(0xFFFFD05E);
        headerLayout.addView(headBg, layoutParams);
        addView(headerLayout, layoutParams);

        LayoutParams layout1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layout1.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView titleView = new TextView(getContext());
        titleView.setTextColor(0xFF000000);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setText("重置登录密码");

        headerLayout.addView(titleView, layout1);
        LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.leftMargin = AppUtils.dp(13);

        backButton = new ImageButton(getContext());

        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_hover);
        backButton.setOnClickListener(clickListener);
        headerLayout.addView(backButton, layout);
        LayoutParams layout3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout3.addRule(RelativeLayout.BELOW, headerLayout.getId());
        // The form column starts 50 dp below the header and fills the rest of the page.
        layout3.topMargin = AppUtils.dp(50);

        // 第二块

        formLayout = new LinearLayout(context);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        addView(formLayout, layout3);

        LinearLayout.LayoutParams formParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        formParams.leftMargin = AppUtils.dp(50);
        formParams.rightMargin = AppUtils.dp(50);
        RelativeLayout formContent = new RelativeLayout(context);
        formLayout.addView(formContent, formParams);
        // The card height is worked out as 300 dp plus 2 px. That is three 100 dp rows plus the
        // two 1 px dividers between them, so the card exactly backs the column of rows.
        RelativeLayout.LayoutParams layoutParamsSmall = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                AppUtils.dp(300)+2
        );
        View whiteBg=new View(context);

        GradientDrawable whiteDrawable = new GradientDrawable();
        whiteDrawable.setCornerRadius(AppUtils.dp(10));
        whiteDrawable.setColor(0xFFFFFFFF);
        whiteBg.setBackgroundDrawable(whiteDrawable);
        formContent.addView(whiteBg,layoutParamsSmall);

        RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The rows go into this column, which is layered over the white card in the same
        // RelativeLayout. The inputs have null backgrounds, so the card shows through them.
        LinearLayout columnLayout=new LinearLayout(context);
        columnLayout.setOrientation(LinearLayout.VERTICAL);
        formContent.addView(columnLayout,columnParams);
        {


            {
                LinearLayout.LayoutParams accCellParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        AppUtils.dp(100));
                RelativeLayout accRowLayout = new RelativeLayout(context);
                columnLayout.addView(accRowLayout,accCellParams);
                {
                    RelativeLayout.LayoutParams accParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    accParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    accountInput = new EditText(context);
                    accountInput.setBackgroundDrawable(null);
                    accountInput.setHint("请填写邮箱或手机号");
                    accountInput.setGravity(Gravity.CENTER_VERTICAL);
                    accountInput.setInputType(InputType.TYPE_CLASS_TEXT);

                    accountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    accountInput.setSingleLine();
                    accountInput.setPadding(AppUtils.dp(40), AppUtils.dp(25), 0, AppUtils.dp(25));
                    accountInput.setHintTextColor(0xFFAAAAAA);
                    accountInput.setTextColor(0xFF000000);
                    // Prefilled with the saved username. setAccount can replace it later.
                    accountInput.setText(ConfigStore.getInstance().username);
                    accRowLayout.addView(accountInput,accParams);
                }
                {
                    // A 160x60 dp button pinned to the right edge and centred vertically. It is
                    // added after the full-width account input, so it draws over that input's
                    // right end.
                    RelativeLayout.LayoutParams getCodeParams = new RelativeLayout.LayoutParams(
                            AppUtils.dp(160),
                            AppUtils.dp(60));
                    getCodeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    getCodeParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    getCodeParams.rightMargin = AppUtils.dp(15);
                    getCodeButton = new TextView(context);
                    getCodeButton.setGravity(Gravity.CENTER);
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setTextColor(0xFFFFFFFF);
                    getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    GradientDrawable gradientDrawableBackgroundcode = new GradientDrawable();
                    gradientDrawableBackgroundcode.setCornerRadius(AppUtils.dp(10));
                    gradientDrawableBackgroundcode.setColor(0xFF555555);
                    GradientDrawable disabledBackground = new GradientDrawable();
                    disabledBackground.setCornerRadius(AppUtils.dp(10));
                    disabledBackground.setColor(0xFFAAAAAA);
                    // The state drawable pairs a dark normal background with a grey disabled one.
                    // Nothing here calls setEnabled on this button; repeat taps are stopped by
                    // codeEnabled instead.
                    getCodeButton.setBackgroundDrawable(AppUtils.createStateDrawable(context, gradientDrawableBackgroundcode,disabledBackground));
                    getCodeButton.setOnClickListener(clickListener);
                    accRowLayout.addView(getCodeButton, getCodeParams);
                }
            }

            {
                // Each divider is exactly 1 px high, which is where the +2 in the card height
                // comes from.
                LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1);
                View dotView3=new View(context);
                dotView3.setBackgroundColor(0xFFEEEEEE);
                columnLayout.addView(dotView3,splitParams);
            }
           {
               LinearLayout.LayoutParams codeRowLayoutParams = new LinearLayout.LayoutParams(
                       RelativeLayout.LayoutParams.MATCH_PARENT,
                       AppUtils.dp(100));

               codeInput = new EditText(context);
               codeInput.setHint("验证码");

               codeInput.setPadding(AppUtils.dp(40), AppUtils.dp(25), 0, AppUtils.dp(25));
               codeInput.setGravity(Gravity.CENTER_VERTICAL);
               codeInput.setHintTextColor(0xFFAAAAAA);
               codeInput.setCompoundDrawablePadding(AppUtils.dp(40));
               codeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
               codeInput.setSingleLine();
               codeInput.setBackgroundDrawable(null);
               codeInput.setTextColor(0xFF000000);
               columnLayout.addView(codeInput, codeRowLayoutParams);
           }
            {
                LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1);
                View dotView3=new View(context);
                dotView3.setBackgroundColor(0xFFEEEEEE);
                columnLayout.addView(dotView3,splitParams);
            }
            {
                LinearLayout.LayoutParams passwordRowLayoutParams = new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        AppUtils.dp(100));

                passwordInput = new EditText(context);
                passwordInput.setHint("请输入新密码");
                passwordInput.setPadding(AppUtils.dp(40), AppUtils.dp(25), 0, AppUtils.dp(25));
                // The length filter caps the new password at 22 characters, the same upper bound
                // the confirm handler checks.
                passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
                passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                passwordInput.setSingleLine();
                passwordInput.setGravity(Gravity.CENTER_VERTICAL);
                passwordInput.setCompoundDrawablePadding(AppUtils.dp(40));
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordInput.setBackgroundDrawable(null);
                passwordInput.setHintTextColor(0xFFAAAAAA);
                passwordInput.setTextColor(0xFF000000);
                columnLayout.addView(passwordInput, passwordRowLayoutParams);
                // Enables confirm and gives it the dark state drawable whenever the field is
                // non-empty. It disables confirm with an all-grey drawable when the field is
                // cleared. The null check covers the time before confirmButton is created later in
                // buildLayout.
                passwordInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (confirmButton != null) {
                            if (passwordInput.getText().toString().length() > 0) {
                                confirmButton.setEnabled(true);

                                confirmButton.setBackgroundDrawable(AppUtils.createStateDrawable(getContext(), enabledBackground, disabledBackground));
                            } else {
                                confirmButton.setEnabled(false);

                                confirmButton.setBackgroundDrawable(AppUtils.createStateDrawable(getContext(), disabledBackground, disabledBackground));
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
            }

        }


        //提交
        LinearLayout.LayoutParams submitLayopParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                AppUtils.dp(90));
        submitLayopParams.topMargin = AppUtils.dp(30);
        submitLayopParams.leftMargin = AppUtils.dp(50);
        submitLayopParams.rightMargin = AppUtils.dp(50);
        submitLayopParams.gravity = Gravity.CENTER_HORIZONTAL;
        confirmButton = new TextView(context);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setText("确认修改");
        confirmButton.setTextColor(Color.rgb(255, 255, 255));
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Confirm starts disabled with the all-grey drawable until the password watcher sees text.
        confirmButton.setEnabled(false);
        enabledBackground = new GradientDrawable();
        enabledBackground.setCornerRadius(AppUtils.dp(10));
        enabledBackground.setColor(0xFF555555);
        disabledBackground = new GradientDrawable();
        disabledBackground.setCornerRadius(AppUtils.dp(10));
        disabledBackground.setColor(0xFFAAAAAA);
        confirmButton.setBackgroundDrawable(AppUtils.createStateDrawable(getContext(), disabledBackground, disabledBackground));
        confirmButton.setOnClickListener(clickListener);
        formLayout.addView(confirmButton,submitLayopParams);
    }

    /**
     * One listener serves the back, get-code and confirm views, told apart by reference. The back
     * branch's cast needs an Activity context.
     */
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View view) {
            if (view == backButton) {
                ((Activity) getContext()).onBackPressed();
            } else if (view == getCodeButton) {
                if (codeEnabled) {
                    // trim drops whitespace at the ends, and replace then strips every inner
                    // space. For example, " 138 0000 0000 " becomes "13800000000".
                    String account=accountInput.getText().toString().trim().replace(" ", "");
                    if(account.length()==0){
                        ToastView tip = ToastView.makeText(getContext(), "请填写账号", Toast.LENGTH_SHORT);
                        tip.setGravity(128, 0, 0);
                        tip.show();
                        return;
                    }
                    // Cleared before the request starts, so a second tap during the fetch does
                    // nothing.
                    codeEnabled = false;
                    requestCode(account);

                }
            } else if (view == confirmButton) {
                // The account is normalised the same way as for the code request, so the reset
                // targets the same account string.
                String account=accountInput.getText().toString().trim().replace(" ", "");
                if(account.length()==0){
                    ToastView tip = ToastView.makeText(getContext(), "请填写账号", Toast.LENGTH_SHORT);
                    tip.setGravity(128, 0, 0);
                    tip.show();
                    return;
                }
                String password=passwordInput.getText().toString();
                // The password must be 6 to 22 characters. A 5-character password gets past the
                // watcher, which only needs non-empty text, but stops here with a toast.
                if(password.length()<6||password.length()>22){
                    ToastView tip = ToastView.makeText(getContext(), "请正确填写密码,长度为6-22", Toast.LENGTH_SHORT);
                    tip.setGravity(128, 0, 0);
                    tip.show();
                    return;

                }
                // The code is not trimmed; only an empty field is rejected.
                String code=codeInput.getText().toString();
                if(code.length()==0){
                    ToastView tip = ToastView.makeText(getContext(), "请填写验证码", Toast.LENGTH_SHORT);
                    tip.setGravity(128, 0, 0);
                    tip.show();
                    return;
                }
                // Only the encoded form goes on to the request. ResetResultTask later saves that
                // same encoded value to ConfigStore.
                password=AppUtils.encodePassword(password);
                resetPassword(account, code, password);
            }
        }
    };

    /**
     * Dismisses any earlier dialog so the field never holds two, then shows a spinner. It then
     * runs ResetPasswordTask on a new thread, whose constructor takes account, password, code in
     * that order. ResetResultTask dismisses the spinner when the reply is handled.
     */
    private void resetPassword(final String account, final String code, final String password) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = ProgressDialog.show(getContext(), "", "加载中..");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        new Thread(new ResetPasswordTask(this, account, password, code)).start();
    }


    @Override
    public void onDestroy() {
        // Stops the cooldown so onTick and onFinish no longer write to the button once the page is
        // destroyed.
        countDownTimer.cancel();
        // The keyboard goes with the page; the activity stays.
        AppUtils.hideKeyboard((Activity) getContext());
    }

    /**
     * Each of the four hooks below only returns false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }






    /**
     * Overwrites the account field, including any prefilled username. accountInput is built in the
     * constructor, so this works any time after construction.
     */
    public void setAccount(String account) {
        accountInput.setText(account);
    }
}
