/*
 * Stands in for a page's content with one of three looks, all built by the private show. The looks
 * are: a spinner with an optional title; an error or message that calls the OnRetryListener when
 * tapped; or a plain title and subtitle. Every public show and hide method ends in show or hide,
 * which set this view's visibility and then tell the OnVisibleChangeListener. A page can therefore
 * use one listener to keep its content hidden while this view is shown. Many public names are
 * aliases: showProgress and reset lead to showLoading, the empty and result variants to showTips,
 * hideTips and showContent to hide.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;

/**
 * The state of a page's content shown in its place: loading, an error to tap for a retry, or a
 * title with a subtitle. Every show* makes it visible and every hide* hides it, telling the
 * OnVisibleChangeListener, so that the page hides its content meanwhile.
 */
public class StatusTips extends LinearLayout {
    public interface OnRetryListener {
        void onRetry();
    }

    public interface OnVisibleChangeListener {
        void onVisibleChanged(boolean visible);
    }

    private final ProgressBar progressBar;
    private final TextView titleView, subtitleView;
    private OnRetryListener retryListener;
    private OnVisibleChangeListener visibleListener;
    /**
     * True only in the error and message states. The click listener checks it, so taps in the
     * loading or tips states do nothing.
     */
    private boolean retryOnClick;

    public StatusTips(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        LayoutParams lp = new LayoutParams(AppUtils.scaleSize(64), AppUtils.scaleSize(64));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        progressBar = new ProgressBar(context);
        addView(progressBar, lp);

        titleView = new TextView(context);
        titleView.setTextColor(0xFF333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleView.setGravity(Gravity.CENTER);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = AppUtils.scaleSize(20);
        addView(titleView, lp);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(0xFF999999);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        subtitleView.setGravity(Gravity.CENTER);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = AppUtils.scaleSize(10);
        addView(subtitleView, lp);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the flag and a listener are needed, so a tap on an error shown before
                // setOnRetryListener is ignored.
                if (retryOnClick && retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
    }

    public void setOnRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }

    public void setOnVisibleChangeListener(OnVisibleChangeListener listener) {
        visibleListener = listener;
    }

    /**
     * A null or empty title or subtitle is set to GONE, so showLoading() without text leaves only
     * the centred spinner.
     */
    private void show(boolean loading, String title, String subtitle, boolean retry) {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? GONE : VISIBLE);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
        retryOnClick = retry;
        setVisibility(VISIBLE);
        // The listener is told even when the view was already visible, so it can receive true
        // several times in a row.
        if (visibleListener != null) {
            visibleListener.onVisibleChanged(true);
        }
    }

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(String text) {
        show(true, text, null, false);
    }

    public void showProgress(String text) {
        showLoading(text);
    }

    /** Back to the loading state, as a new load begins. */
    public void reset() {
        showLoading();
    }

    public void showError() {
        // Shows a fixed error caption with a retry subtitle, and taps call the retry listener.
        show(false, "加载失败", "点击重试", true);
    }

    /** A message that retries when tapped. */
    public void showMessage(String message) {
        show(false, message, "点击重试", true);
    }

    public void showTips(String title, String subtitle) {
        show(false, title, subtitle, false);
    }

    public void showEmpty(String title, String subtitle) {
        showTips(title, subtitle);
    }

    public void showEmptyTip(String title, String subtitle) {
        showTips(title, subtitle);
    }

    public void showResult(String title, String subtitle) {
        showTips(title, subtitle);
    }

    public void hide() {
        // Like show, this reports to the listener on every call, even when the view is already
        // hidden.
        setVisibility(GONE);
        if (visibleListener != null) {
            visibleListener.onVisibleChanged(false);
        }
    }

    public void hideTips() {
        hide();
    }

    public void showContent() {
        hide();
    }
}
