/*
 * Builds a page for logging in by scanning a QR code. The page has a title bar with a back button
 * and a title, then a column holding a fixed-size QR image area with a tip label under it. A
 * status label is centred on the whole page, and a clickable loading overlay stays hidden until
 * needed. The constructor builds the view tree and then calls getQRCode. Leaving the page goes
 * through the host Activity, and onBack tells the registered LoginListener about the cancel when
 * one is set.
 */
package com.dorrodex.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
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
import com.dorrodex.netapi.AccountInfo;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

public class QrLoginPage extends BasePage {
    private RelativeLayout titleBar;
    private LinearLayout contentContainer;
    private TextView tipText;
    private TextView titleText;

    private ImageButton backButton;
    private ImageView qrCodeImage;
    /**
     * Optional. When it is null, leaving the page notifies nobody.
     */
    private LoginListener loginListener;
    private RelativeLayout loadingOverlay;
    private TextView statusLabel;
    private Handler handler = new Handler();

    /**
     * The ticket that refreshRunnable passes to loadQrCode.
     */
    private String qrTicket;
    /**
     * Only the back button is wired to this listener. It hands navigation to the host, which
     * relies on the context being an Activity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == QrLoginPage.this.backButton) {
                ((Activity) QrLoginPage.this.getContext()).onBackPressed();
            }
        }
    };

    /**
     * The view tree is built in full before getQRCode runs at the end of buildLayout.
     */
    public QrLoginPage(Context context) {
        super(context);
        buildLayout(context);
    }

    private void buildLayout(Context context) {
        setBackgroundColor(-986896);

        // Setup title bar
        RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.titleBar = new RelativeLayout(context);
        this.titleBar.setId(AppUtils.generateId());
        this.titleBar.setBackgroundColor(-12194);
        addView(this.titleBar, titleBarParams);

        // Setup back button in title bar
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        backButtonParams.leftMargin = AppUtils.scaleSize(13);
        this.backButton = new ImageButton(getContext());
        this.backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        this.backButton.setOnClickListener(this.clickListener);
        this.titleBar.addView(this.backButton, backButtonParams);

        // Setup title text in title bar
        RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.titleText = new TextView(context);
        this.titleText.setSingleLine();
        this.titleText.setTextColor(-16777216);
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
        this.titleText.setText("微信扫码登录");
        this.titleText.setGravity(Gravity.CENTER);
        this.titleBar.addView(this.titleText, titleTextParams);

        // Setup content container for QR code and tip
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The content column is placed below the title bar by the title bar's generated id, which
        // is why that id must be set before this rule is used.
        contentLayoutParams.addRule(RelativeLayout.BELOW, this.titleBar.getId());
        this.contentContainer = new LinearLayout(context);
        this.contentContainer.setOrientation(LinearLayout.VERTICAL);
        addView(this.contentContainer, contentLayoutParams);
        this.contentContainer.setId(AppUtils.generateId());

        // Setup QR code image
        LinearLayout.LayoutParams qrCodeParams = new LinearLayout.LayoutParams(AppUtils.scaleSize(600), AppUtils.scaleSize(640));
        qrCodeParams.topMargin = AppUtils.scaleSize(100);
        qrCodeParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.qrCodeImage = new ImageView(getContext());
        this.qrCodeImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.qrCodeImage.setBackgroundColor(Color.WHITE);
        this.contentContainer.addView(this.qrCodeImage, qrCodeParams);

        // Setup tip text
        LinearLayout.LayoutParams tipLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipLabelParams.topMargin = AppUtils.scaleSize(50);
        tipLabelParams.leftMargin = AppUtils.scaleSize(60);
        tipLabelParams.rightMargin = AppUtils.scaleSize(60);
        tipLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.tipText = new TextView(getContext());
        this.tipText.setGravity(Gravity.CENTER_HORIZONTAL);
        this.tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        this.tipText.setTextColor(-6710887);

        this.contentContainer.addView(this.tipText, tipLabelParams);


        RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Added directly to the page rather than to the content column, so it is centred on the
        // whole page, independent of where the QR area sits.
        statusLabel = new TextView(getContext());
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
        statusLabel.setTextColor(-6710887);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(statusLabel, relativeParams);
        // Setup loading overlay

        loadingOverlay = new RelativeLayout(context);
        loadingOverlay.setClickable(true);
        addView(loadingOverlay, loadingViewLayoutParams);
        loadingOverlay.setVisibility(View.GONE);

        RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(AppUtils.scaleSize(180), AppUtils.scaleSize(160));
        loadingViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        LoadingView loadingView = new LoadingView(context);
        loadingView.setText("登录中...");
        loadingOverlay.addView(loadingView, loadingViewParams);

        // Called last, once every view the QR flow might update already exists.
        getQRCode();
    }

    @Override
    public boolean onBack() {
        // The listener is told about the cancel before the method returns false.
        if (this.loginListener != null) {
            this.loginListener.onCancel();
        }
        return false;
    }

    private void getQRCode() {
    }


    private void showLoginStatus(String text, String status) {
    }

    /**
     * Reads qrTicket when it runs, not when it is created, so it always uses the ticket that is
     * current at that moment.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            QrLoginPage.this.loadQrCode(QrLoginPage.this.qrTicket);
        }
    };

    private void loadQrCode(String ticket) {
    }

    private void handleResponse(AccountInfo accountInfo, String ticket, String status) {
    }

    private void startPolling() {
    }

    private void showTicket(String ticket) {
    }

    @Override
    public void onDestroy() {
        // Hides the soft keyboard through the host Activity, again relying on the context being an
        // Activity.
        AppUtils.hideSoftInput((Activity) getContext());
    }

    @Override
    public void init() {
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

    /**
     * Replaces any earlier listener. Passing null stops the cancel notification from onBack.
     */
    public void setOnLoginListener(LoginListener l) {
        this.loginListener = l;
    }
}
