/*
 * Shows a QR code that carries a server-issued ticket for moving an account, with the whole view
 * tree built in code. The constructor builds several parts: a title bar with a back button, a
 * content column holding the QR image and a tip, a centred status text, and a hidden full-page
 * mask. It then starts getQRCode right away. That method fetches the ticket on a worker thread and
 * posts the reply back to the page. The page then either reveals the content column or shows an
 * error in the status text. The back button forwards to the hosting Activity, so the page's
 * Context must be an Activity.
 */
package com.dorrodex.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.QrCodeHelper;
import com.dorrodex.yunxiaoji.R;

public class AccountTransferPage extends BasePage {
    private Handler handler = new Handler();
    private RelativeLayout titleBar;
    private ImageButton backButton;


    private LinearLayout contentLayout;
    private RelativeLayout loadingMask;
    private TextView titleText;
    private TextView loadingText;
    private ImageView qrImage;
    private TextView tipText;
    /**
     * Only the back button is wired to this listener. The cast needs the page's Context to be an
     * Activity, or it throws ClassCastException.
     */
    final private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            }
        }
    };


    public AccountTransferPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Holds response.data from the last vipImportTicket reply, whatever its code. On success it
     * becomes the ticket query parameter of the transfer URL.
     */
    private String ticket;


    /**
     * Called once, as the last step of initViews. It shows the loading text and hides the content
     * column until the reply arrives. The network call runs on a new thread, and View.post brings
     * the reply back to the UI thread, where views may be changed.
     */
    private void getQRCode() {
        loadingText.setText("加载中...");
        loadingText.setVisibility(VISIBLE);
        contentLayout.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiResponse response = ApiClient.vipImportTicket();
                post(new Runnable() {
                    @Override
                    public void run() {
                        ticket = response.data;
                        loadingText.setVisibility(View.GONE);
                        // Code 0 means success. The ticket is appended to the transfer page URL,
                        // which is drawn as a QR bitmap sized AppUtils.dp(600), the same width as
                        // the image view.
                        if (response.code == 0) {
                            contentLayout.setVisibility(View.VISIBLE);
                            String url = "https://transfer.example/web/index.html?ticket=" + ticket;
                            qrImage.setImageBitmap(QrCodeHelper.createQrCropped(url,  AppUtils.dp(600), false));
                            tipText.setText("请截图保存图片，并使用微信扫码打开链接。账号迁移完毕后返回APP登录界面登录");
                        } else {
                            // A null or empty server message falls back to a default read-failure
                            // text. That text replaces the loading label, so the error sits in the
                            // middle of the page.
                            if (TextUtils.isEmpty(response.message))
                                response.message = "读取二维码失败";
                            loadingText.setText(response.message);
                            loadingText.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    private void initViews(Context context) {
        setBackgroundColor(0xFFF0F0F0);

        titleBar = new RelativeLayout(context);
        // The bar is 90 dp tall. The generated id set on it below is what the content column's
        // BELOW rule points at.
        RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        titleBar.setId(AppUtils.generateViewId());
        titleBar.setBackgroundColor(0xFFFFD05E);
        addView(titleBar, titleBarParams);

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backParams.leftMargin = AppUtils.dp(13);

        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(backListener);
        titleBar.addView(backButton, backParams);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText = new TextView(context);
        titleText.setSingleLine();
        titleText.setTextColor(0xFF000000);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setText("小孩便签账号迁移");
        titleText.setGravity(Gravity.CENTER);
        titleBar.addView(titleText, titleParams);
        RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This places the content column under the title bar. It relies on titleBar's id having
        // been set earlier.
        bodyLayoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, bodyLayoutParams);
        contentLayout.setId(AppUtils.generateViewId());

        // The frame is 600x640 dp. FIT_XY stretches whatever bitmap arrives to fill it exactly.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(AppUtils.dp(600), AppUtils.dp(640));
        imageParams.topMargin=AppUtils.dp(100);
        imageParams.gravity = Gravity.CENTER_HORIZONTAL;

        qrImage = new ImageView(getContext());
        qrImage.setScaleType(ImageView.ScaleType.FIT_XY);
        qrImage.setBackgroundColor(0xFFFFFFFF);
        contentLayout.addView(qrImage, imageParams);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = AppUtils.dp(50);
        textParams.leftMargin = AppUtils.dp(60);
        textParams.rightMargin = AppUtils.dp(60);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The tip stays empty until a successful reply sets its text.
        tipText = new TextView(getContext());
        tipText.setGravity(Gravity.CENTER_HORIZONTAL);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tipText.setTextColor(0xFF333333);


        contentLayout.addView(tipText, textParams);
        // The status text is centred over the whole page. It is added after the content column, so
        // it draws on top of it.
        RelativeLayout.LayoutParams loadingParamsAll = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingParamsAll.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingText = new TextView(getContext());

        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        loadingText.setTextColor(0xFF999999);
        addView(loadingText, loadingParamsAll);
        // loadingMask


        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The mask is full-page and added last, so it draws above everything else. Being
        // clickable, it takes all touches while visible. It starts GONE.
        loadingMask = new RelativeLayout(context);
        loadingMask.setClickable(true);
        addView(loadingMask, loadingLayoutParams);
        loadingMask.setVisibility(GONE);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(AppUtils.dp(180), AppUtils.dp(160));
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        LoadingView loadingView = new LoadingView(context);
        loadingView.setText("登录中...");
        loadingMask.addView(loadingView, loadingParams);
        // This must stay the last step, because the reply handler touches loadingText,
        // contentLayout, qrImage and tipText, which all exist by now.
        getQRCode();

    }

    @Override
    public void init() {

    }



    @Override
    public void onDestroy() {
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
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onBack() {
        return false;
    }

}
