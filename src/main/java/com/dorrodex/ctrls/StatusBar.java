/*
 * Builds, in code, a white bar with a centered row that holds a message and two hidden action
 * buttons, a hidden close button on the right and a 1 px line along the bottom. Each show method
 * makes the bar visible, sets the message and shows one set of buttons: pay alone, retry with
 * close, or close alone. One click listener serves all three buttons and dispatches by view
 * identity to the retry listener, to the renew page of MainPage, or to hiding the bar.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

public class StatusBar extends RelativeLayout {
    public StatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StatusBar(Context context) {
        super(context);
        initViews(context);
    }

    private TextView retryButton, payButton;
    private TextView messageView;
    private ImageButton closeButton;

    /**
     * True only after showPayPrompt, because the other show methods and setup hide the pay button.
     */
    public boolean isPayButtonVisible() {
        return payButton.getVisibility() == View.VISIBLE;
    }

    public interface OnRetryListener{
        void onRetry();
    }

    private void initViews(Context context) {
        setBackgroundColor(Color.WHITE);

        // The row wraps its content and is centered, so the message and buttons stay centered
        // together as their visibility changes.
        RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, lp);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.CENTER_VERTICAL;
        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        messageView.setTextColor(0xff666666);
        container.addView(messageView, lp1);

        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        lp2.leftMargin = AppUtils.dpToPx(30);
        retryButton = new TextView(context);
        retryButton.setPadding(AppUtils.dpToPx(20), AppUtils.dpToPx(5), AppUtils.dpToPx(20), AppUtils.dpToPx(5));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFFFD05E);
        drawable.setCornerRadius(AppUtils.dpToPx(5));
        // The rounded 5 dp background is built in code; the pay button below uses a plain square
        // color instead.
        retryButton.setBackground(drawable);
        retryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        retryButton.setTextColor(Color.WHITE);
        retryButton.setText("重试");
        container.addView(retryButton, lp2);
        // clickListener is already set here even though it is declared later, because field
        // initializers run before the constructor body that calls initViews.
        retryButton.setOnClickListener(clickListener);
        retryButton.setVisibility(View.GONE);

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.CENTER_VERTICAL;
        lp3.leftMargin = AppUtils.dpToPx(30);
        payButton = new TextView(context);
        payButton.setPadding(AppUtils.dpToPx(20), AppUtils.dpToPx(10), AppUtils.dpToPx(20), AppUtils.dpToPx(10));
        payButton.setBackgroundColor(0xFF5F9FE9);
        payButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        payButton.setTextColor(Color.WHITE);
        payButton.setText("立即续费");
        container.addView(payButton, lp3);
        payButton.setOnClickListener(clickListener);
        payButton.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp4.addRule(RelativeLayout.CENTER_VERTICAL);
        lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp4.rightMargin = AppUtils.dpToPx(30);
        closeButton = new ImageButton(context);
        // Resolves to the ImageButton type in this package, since no other is imported, and is
        // given two drawable resources.
        closeButton.setBitmapResources(R.drawable.framework_searchbar_clear_normal,R.drawable.framework_searchbar_clear_press);
        addView(closeButton, lp4);
        closeButton.setOnClickListener(clickListener);
        closeButton.setVisibility(View.GONE);

        // A full-width line one pixel high at the bottom edge, acting as a divider.
        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        View lineView = new View(context);
        lineView.setBackgroundColor(0xFFe8e8e8);
        addView(lineView, lp5);
    }

    /**
     * No close button appears with the pay prompt, so this state offers no way to hide the bar
     * from within it.
     */
    public void showPayPrompt(String message){
        setVisibility(VISIBLE);
        retryButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        payButton.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    /**
     * Retry and close are shown together, and the message replaces any earlier one.
     */
    public void showRetryMessage(String message){
        setVisibility(VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        payButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    public void showCloseMessage(String message){
        setVisibility(VISIBLE);
        retryButton.setVisibility(View.GONE);
        payButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    private OnRetryListener retryListener;

    public void setOnRetryListener(OnRetryListener listener){
        retryListener = listener;
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Compared by identity with the three buttons; clicks from any other view are ignored.
            if (v == retryButton){
                // A retry click does nothing until setOnRetryListener has been called.
                if (retryListener!=null)
                    retryListener.onRetry();
            }else if (v == payButton){
                // Opens the renew page through MainPage's shared instance, passing null for both
                // arguments.
                MainPage.getInstance().showRenewPage(null,null);
            }else if (v == closeButton){
                // Hides the whole bar; a later show call makes it visible again.
                setVisibility(View.GONE);
            }
        }
    };
}
