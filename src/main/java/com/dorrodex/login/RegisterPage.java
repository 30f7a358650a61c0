/*
 * Builds a registration form in code and drives sign-up as a chain of background threads whose
 * results come back through the page's handler. Typing in any of the four inputs reruns
 * updateSubmitState, which enables the register button only when all four hold text. The code
 * button sends a verification request; on success a 120-second countdown blocks further requests.
 * Register validates input, shows the overlay and starts a RegisterTask, whose RegisterCallback,
 * on success, calls performLogin to start a LoginTask.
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
import android.view.ViewGroup;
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
import com.dorrodex.yunxiaoji.R;

public class RegisterPage extends BasePage {

    private RelativeLayout titleBar; // 标题条
    private ImageButton backButton; // 返回按钮
    private LinearLayout formLayout; // 表单窗口
    private EditText accountInput; // 注册用户名输入框
    private EditText codeInput; // 验证码输入框
    private EditText passwordInput; // 注册密码输入框
    private EditText confirmPasswordInput; // 确认密码输入框
    private TextView sendCodeButton; // 发送验证码按钮
    private TextView registerButton; // 注册按钮

    /**
     * Register-button backgrounds; updateSubmitState chooses which one is passed to
     * AppUtils.stateBackground as the button is enabled or disabled.
     */
    private GradientDrawable enabledBackground;
    private GradientDrawable disabledBackground;
    
    /**
     * Full-screen overlay that blocks the form while a request runs; package-private so
     * RegisterCallback and LoginCallback can hide it when their result arrives.
     */
    RelativeLayout loadingOverlay;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the page; every worker thread in this flow reports back through it, keeping view
     * updates on that thread.
     */
    Handler handler = new Handler();
    
    /**
     * The whole view tree is built here and init() does nothing, so the form is complete as soon
     * as the page is constructed.
     */
    public RegisterPage(Context context) {
        super(context);
        initViews(context);
    }

    @Override
    public void init() {
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so no further onTick or onFinish calls reach the send-code button
        // after the page is gone.
        countDownTimer.cancel();
        // Requires the page's context to be an Activity, as does the back button's cast below; any
        // other context makes the cast throw.
        AppUtils.hideSoftInput((Activity) getContext());
    }

    @Override
    public boolean onBack() {
        // Returns false, as do onActivityResult and the two key handlers below: this page reports
        // none of these events as consumed.
        return false;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp2(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Shared by all four inputs; each text change recomputes whether the register button is
     * enabled.
     */
    private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
	        updateSubmitState();
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Gate for the send-code button: cleared when a request starts and on every countdown tick,
	 * set again when the countdown finishes or a request fails.
	 */
	private boolean canRequestCode = true;
	/**
	 * Counts down 120000 ms in 1000 ms steps; it is started only after a successful code request
	 * and cancelled in onDestroy.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(120000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            canRequestCode = false;
            // Whole seconds remaining by integer division, e.g. 119600 ms shows 119 followed by
            // the seconds character.
            sendCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            // Re-enables requesting and relabels the button as a retry.
            canRequestCode = true;
            sendCodeButton.setText("重新获取");
        }
    };
	
    /**
     * One listener serves the back, send-code and register buttons, dispatched by comparing the
     * clicked view with the fields.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v == backButton){
				((Activity) getContext()).onBackPressed();
			}
			else if(v == sendCodeButton) {
				// 发送验证码
				if(canRequestCode) {
					// Trims and then removes every space, so input of only spaces counts as empty
					// and is rejected below.
					String account = accountInput.getText().toString().trim().replace(" ", "");
					if(account.length() == 0){
	                    Toast toast = Toast.makeText(getContext(), "请填写邮箱或手机号", Toast.LENGTH_SHORT);
	                    toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0); 
	                    toast.show();              	
	                    return;
					}

		            // Cleared before the request starts so a second tap during the network call is
		            // ignored; the callback restores it on failure.
		            canRequestCode = false;
					requestVerificationCode(account);
				}
			}
			else if(v == registerButton) {
				// 注册
				
				// 判断是否输入账号
				String account = accountInput.getText().toString().trim().replace(" ", "");
				// Email accounts are lower-cased before validation and submission; an account
				// without @ is left as typed.
				if(account.contains("@"))
					account = account.toLowerCase();
				
				if(account.length() == 0){
                    Toast toast = Toast.makeText(getContext(), "请填写邮箱或手机号", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0); 
                    toast.show();              	
                    return;
				}
				
				// 检查密码合规则性
				String password = passwordInput.getText().toString();
				// Password must be 8 to 22 characters and contain at least one ASCII letter:
				// abc12345 passes, 12345678 fails for lack of a letter, abc123 fails for length.
				// The input filter already stops entry past 22.
				if(!(password.length() >= 8 && password.length() <= 22 && password.matches(".*[a-zA-Z].*"))) {
                    Toast toast = Toast.makeText(getContext(), "请正确填写密码,长度为8-22,必须包含英文字母", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0); 
                    toast.show();              	
					return;				
				}
				
				// Compared against the raw, untrimmed password, so a trailing space in only one
				// field counts as a mismatch.
				if(!confirmPasswordInput.getText().toString().equals(password)) {
                    Toast toast = Toast.makeText(getContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0); 
                    toast.show();              	
					return;
				}
				// The code is only checked for being non-empty; the password then goes through
				// AppUtils.encodePassword before register, and that encoded value is what later
				// reaches performLogin.
				String code = codeInput.getText().toString();
				if(code.length() == 0) {
	                Toast toast = Toast.makeText(getContext(), "请填写验证码", Toast.LENGTH_SHORT);
	                toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0); 
	                toast.show();              	
	                return;
				}
				
				// 提交注册请求
				register(account, code, AppUtils.encodePassword(password));
			}
		}
	};
	
	//请求验证码
	private void requestVerificationCode(final String account) {
		// Shown at once; replaced when the response is handled, by the countdown on success or a
		// retry label on failure.
		sendCodeButton.setText("正在获取...");
		
		// The network call runs on a new thread; its result is posted back through handler so
		// toasts and the button change on the page's thread.
		new Thread(new Runnable() {
			public void run() {
				
				// An account containing @ is sent as an email request, anything else as a mobile
				// request; a null response is treated as a network failure below.
				final ApiResponse response = account.contains("@") ? ApiClient.vcodeForEmail(account) : ApiClient.vcodeForMobile(account);
				
				handler.post(new Runnable() {
					public void run() {
						if(response != null) {
							String text = "获取验证码失败";
							int duration = Toast.LENGTH_SHORT;
							
							// On success a non-empty server message replaces the default success
							// text; on any other code it replaces the default failure text.
							if(response.code == 0) {
								text = "获取验证码成功";
								if(response.message != null && response.message.length() > 0)
									text = response.message;
							} else {
								if(response.message != null && response.message.length() > 0)
									text = response.message;
								} 
		                    ToastView toast = ToastView.makeText(getContext(), text, duration);
		                    toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0); 
		                    toast.show();
						} else {
                            // A null response gets the network-specific failure text.
                            ToastView toast = ToastView.makeText(getContext(), "获取验证码失败，请检查网络后重试", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CLIP_VERTICAL, 0, 0); 
                            toast.show();  							
						}
						
						
						// Only code 0 starts the countdown, whose ticks keep canRequestCode false
						// for 120 seconds; any failure, including a null response, lets the user
						// retry at once.
						if(response != null && response.code == 0) { 
							countDownTimer.start();
						} else {
				            sendCodeButton.setText("重新获取");
				            canRequestCode = true;
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Builds the page top-down: title bar, a form column of two rounded cards and the register
	 * button, then the loading overlay last so it draws above everything else.
	 */
	private void initViews(Context context) {
		// 设置背景颜色
		setBackgroundColor(0xfff2f2f2);

        // 定义标题条
        RelativeLayout.LayoutParams titleBarLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        titleBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // The generated id lets the form below be positioned with BELOW relative to the title bar.
        titleBar.setId(AppUtils.generateViewId());
        RelativeLayout.LayoutParams titleBarBackgroundParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        View titleBarBackground = new View(context);
        titleBarBackground.setBackgroundColor(0xffffd05e);
        titleBar.addView(titleBarBackground, titleBarBackgroundParams);
        addView(titleBar, titleBarLayoutParams);

        // 定义标题内容文本
        RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleTextView = new TextView(getContext());
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleTextView.setText("账号注册");
        titleBar.addView(titleTextView, titleTextLayoutParams);

        // 定义返回按钮
        RelativeLayout.LayoutParams backViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backViewLayoutParams.leftMargin = AppUtils.dp(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_hover);
        backButton.setOnClickListener(clickListener);
        titleBar.addView(backButton, backViewLayoutParams);
        
        // 定义表单窗口
        RelativeLayout.LayoutParams formLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Places the form under the title bar with a 50dp gap; this depends on titleBar's id
        // having been set above.
        formLayoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        formLayoutParams.topMargin = AppUtils.dp(50);
        formLayout = new LinearLayout(context);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        addView(formLayout, formLayoutParams);
        
        // Margins for the account card; a new object with an extra top margin is made later for
        // the password card.
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineLayoutParams.leftMargin = AppUtils.dp(50);
        lineLayoutParams.rightMargin = AppUtils.dp(50);
        
        // 添加账号和验证码框
        RelativeLayout accountPart = new RelativeLayout(context);
        formLayout.addView(accountPart, lineLayoutParams);
        // One white rounded drawable, reused as the background of both the account and password
        // cards so they look the same.
        final GradientDrawable accountBackground;
        {
            // Two dp(100) rows plus 2 pixels, sized to sit behind the rows and the divider stacked
            // over it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            	RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dp(200) + 2);
	        View v = new View(context);
	        accountBackground = new GradientDrawable();
	        accountBackground.setCornerRadius(AppUtils.dp(10));
	        accountBackground.setColor(Color.WHITE);
	        v.setBackgroundDrawable(accountBackground);
	        accountPart.addView(v, layoutParams);
        }
        
        RelativeLayout.LayoutParams accountPartLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout accountPartLines = new LinearLayout(context);
        accountPartLines.setOrientation(LinearLayout.VERTICAL);
        accountPart.addView(accountPartLines, accountPartLayoutParams); 
        
        // 帐号行
        LinearLayout.LayoutParams accountLineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        RelativeLayout accountLine = new RelativeLayout(context);
        accountPartLines.addView(accountLine, accountLineLayoutParams);
        
        // 用户名输入框
        RelativeLayout.LayoutParams accountInputLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        accountInputLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        accountInput = new EditText(context);
        accountInput.setBackgroundDrawable(null);
        accountInput.setHint("请填写邮箱或手机号");
        accountInput.setGravity(Gravity.CENTER_VERTICAL);
        accountInput.setInputType(InputType.TYPE_CLASS_TEXT);
        accountInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        accountInput.setSingleLine();
        accountInput.setPadding(AppUtils.dp(40), AppUtils.dp(25), 0, AppUtils.dp(25));
        accountInput.setHintTextColor(0xffaaaaaa);
        accountInput.setTextColor(Color.BLACK);
        accountLine.addView(accountInput, accountInputLayoutParams);
        accountInput.addTextChangedListener(textWatcher);
        
        // 发送验证码按钮
        RelativeLayout.LayoutParams sendCodeLayoutParams = new RelativeLayout.LayoutParams(AppUtils.dp(160), AppUtils.dp(60));
        sendCodeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendCodeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        sendCodeLayoutParams.rightMargin = AppUtils.dp(15);
        sendCodeButton = new TextView(context);
        sendCodeButton.setGravity(Gravity.CENTER);
        sendCodeButton.setText("获取验证码");
        sendCodeButton.setTextColor(Color.WHITE);
        sendCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        final GradientDrawable enabledSendCodeBackground = new GradientDrawable();
        enabledSendCodeBackground.setCornerRadius(AppUtils.dp(10));
        enabledSendCodeBackground.setColor(0xff555555);
        
        final GradientDrawable disabledSendCodeBackground = new GradientDrawable();
        disabledSendCodeBackground.setCornerRadius(AppUtils.dp(10));
        disabledSendCodeBackground.setColor(0xffaaaaaa);
        
        // The send-code button is never disabled in this page, so canRequestCode alone decides
        // whether a tap sends a request.
        sendCodeButton.setBackgroundDrawable(AppUtils.stateBackground(context, enabledSendCodeBackground, disabledSendCodeBackground));
        sendCodeButton.setOnClickListener(clickListener);
        accountLine.addView(sendCodeButton, sendCodeLayoutParams);
        
        // 分割线
        accountLineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        View splitLine = new View(context);
        splitLine.setBackgroundColor(0xffeeeeee);
        accountPartLines.addView(splitLine, accountLineLayoutParams);
        
        // 定义注册验证码框
        accountLineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        codeInput = new EditText(context);
        codeInput.setHint("验证码");
        codeInput.setPadding(AppUtils.dp(40), AppUtils.dp(25), 0, AppUtils.dp(25));
        codeInput.setGravity(Gravity.CENTER_VERTICAL);
        codeInput.setHintTextColor(0xffaaaaaa);
        codeInput.setCompoundDrawablePadding(AppUtils.dp(40));
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        codeInput.setSingleLine();
        codeInput.setTextColor(Color.BLACK);
        codeInput.setBackgroundDrawable(null);
        accountPartLines.addView(codeInput, accountLineLayoutParams);
        codeInput.addTextChangedListener(textWatcher);
        
        // 添加密码和确认密码框
        lineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineLayoutParams.topMargin = AppUtils.dp(30);
        lineLayoutParams.leftMargin = AppUtils.dp(50);
        lineLayoutParams.rightMargin = AppUtils.dp(50);
        RelativeLayout passwordPart = new RelativeLayout(context);
        formLayout.addView(passwordPart, lineLayoutParams);
        {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            	RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dp(200) + 2);
	        View v = new View(context);
	        v.setBackgroundDrawable(accountBackground);
	        passwordPart.addView(v, layoutParams);
        }
        
        accountPartLayoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout passwordPartLines = new LinearLayout(context);
        passwordPartLines.setOrientation(LinearLayout.VERTICAL);
        passwordPart.addView(passwordPartLines, accountPartLayoutParams); 
        
        // 密码输入框
        LinearLayout.LayoutParams passwordLineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        passwordInput = new EditText(context);
        passwordInput.setHint("请输入密码");
        passwordInput.setPadding(AppUtils.dp(40), AppUtils.dp(25), 0, AppUtils.dp(25));
        // Caps input at 22 characters, the upper bound checked on submit.
        passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        passwordInput.setSingleLine();
        passwordInput.setGravity(Gravity.CENTER_VERTICAL);
        passwordInput.setCompoundDrawablePadding(AppUtils.dp(40));
        // Combining the text class with the password variation masks the typed characters.
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordInput.setBackgroundDrawable(null);
        passwordInput.setHintTextColor(0xffaaaaaa);
        passwordInput.setTextColor(Color.BLACK);
        passwordPartLines.addView(passwordInput, passwordLineLayoutParams);
        passwordInput.addTextChangedListener(textWatcher);
        
        // 分割线
        passwordLineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        splitLine = new View(context);
        splitLine.setBackgroundColor(0xffeeeeee);
        passwordPartLines.addView(splitLine, passwordLineLayoutParams);
        
        // 定义密码确认框
        passwordLineLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(100));
        confirmPasswordInput = new EditText(context);
        confirmPasswordInput.setHint("请再次输入密码");
        confirmPasswordInput.setPadding(AppUtils.dp(40), AppUtils.dp(25), 0, AppUtils.dp(25));
        confirmPasswordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        confirmPasswordInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        confirmPasswordInput.setSingleLine();
        confirmPasswordInput.setGravity(Gravity.CENTER_VERTICAL);
        confirmPasswordInput.setCompoundDrawablePadding(AppUtils.dp(40));
        confirmPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPasswordInput.setBackgroundDrawable(null);
        confirmPasswordInput.setHintTextColor(0xffaaaaaa);
        confirmPasswordInput.setTextColor(Color.BLACK);
        passwordPartLines.addView(confirmPasswordInput, passwordLineLayoutParams);
        confirmPasswordInput.addTextChangedListener(textWatcher);
        
        // 定义注册按钮
        LinearLayout.LayoutParams registerButtonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        registerButtonLayoutParams.topMargin = AppUtils.dp(30);
        registerButtonLayoutParams.leftMargin = AppUtils.dp(50);
        registerButtonLayoutParams.rightMargin = AppUtils.dp(50);
        registerButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        registerButton = new TextView(context);
        registerButton.setGravity(Gravity.CENTER);
        registerButton.setText("立即注册");
        registerButton.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        registerButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Starts disabled and is enabled only by updateSubmitState once all four inputs hold text.
        registerButton.setEnabled(false);
        enabledBackground = new GradientDrawable();
        enabledBackground.setCornerRadius(AppUtils.dp(10));
        enabledBackground.setColor(0xff555555);
        disabledBackground = new GradientDrawable();
        disabledBackground.setCornerRadius(AppUtils.dp(10));
        disabledBackground.setColor(0xffaaaaaa);
        
        // The disabled drawable fills both slots while the button is disabled, the same pairing
        // updateSubmitState uses in that case.
        registerButton.setBackgroundDrawable(AppUtils.stateBackground(getContext(), disabledBackground, disabledBackground));
        registerButton.setOnClickListener(clickListener);
        formLayout.addView(registerButton, registerButtonLayoutParams);
        
        // 加载界面
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingOverlay = new RelativeLayout(context);
        // Clickable so the overlay consumes touches and the form underneath cannot be used while a
        // request runs.
        loadingOverlay.setClickable(true);
        addView(loadingOverlay, loadingLayoutParams);
        // Hidden until register or performLogin shows it; the callbacks hide it again.
        loadingOverlay.setVisibility(GONE);

        RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(AppUtils.dp(180), AppUtils.dp(160));
        loadingViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);        
        LoadingView loadingView = new LoadingView(context);
        // This single overlay and its label serve both the registration and the login request.
        loadingView.setText("登录中...");
        loadingOverlay.addView(loadingView, loadingViewLayoutParams); 
    }

	/**
	 * Called after a successful registration. The password is the value already passed through
	 * AppUtils.encodePassword and is not encoded again here.
	 */
	final void performLogin(String account, String password, String accountType) {
        // Shown again because RegisterCallback hid it just before calling this method;
        // LoginCallback hides it when the login result arrives.
        loadingOverlay.setVisibility(VISIBLE);
        // The login request runs on its own thread; LoginTask posts its result back through
        // handler.
        new Thread(new LoginTask(this, account, password, accountType)).start();		
	}

	
	// 注册账号
	private void register(final String account, final String code, final String password) {
        // Shown before the thread starts so the form stays blocked for the whole request;
        // RegisterCallback hides it.
        loadingOverlay.setVisibility(VISIBLE);
		
        // Argument order differs: RegisterTask takes the password before the code, while this
        // method receives the code first.
        new Thread(new RegisterTask(this, account, password, code)).start();
	}

	
	// 决定注册按钮状态
	private void updateSubmitState() {
        // Uses raw text without trimming, so whitespace counts as content here even though the
        // click handler trims the account.
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        String account = accountInput.getText().toString();
        String code = codeInput.getText().toString();
        
        // All four fields must be non-empty: with account, code and password filled but the
        // confirmation empty, the button stays disabled. The background is rebuilt on every
        // change.
        if(password.length() > 0 && confirmPassword.length() > 0 && account.length() > 0 && code.length() > 0){
        	registerButton.setEnabled(true);
            registerButton.setBackgroundDrawable(AppUtils.stateBackground(getContext(), enabledBackground, disabledBackground));
        } else {
        	registerButton.setEnabled(false);
            registerButton.setBackgroundDrawable(AppUtils.stateBackground(getContext(), disabledBackground, disabledBackground));
        }		
	}
}
