/*
 * Builds a page with a yellow header bar and a WebPageView filling the space below it; the header
 * holds a centred title and a back button. The title is read from the web view when a page
 * finishes loading. loadUrl, back handling and teardown are each handed straight to the web view.
 */
package com.dorrodex.webpage;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

/**
 * A page that shows one web address in a WebPageView under a title bar. Back goes back in the
 * page's history first, then closes the page.
 */
public class WebViewPage extends BasePage {
    private final WebPageView webView;
    private final TextView titleText;

    public WebViewPage(Context context) {
        super(context);
        setBackgroundColor(0xfff2f2f2);
        // The header is 90 dp tall and pinned to the top. It gets an id so that the web view's
        // BELOW rule can refer to it later.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(90));
        lp.addRule(ALIGN_PARENT_TOP);
        RelativeLayout headerLayout = new RelativeLayout(context);
        headerLayout.setId(AppUtils.generateViewId());
        headerLayout.setBackgroundColor(0xffffd05e);
        addView(headerLayout, lp);

        // The title is a fixed 500 dp wide and single-line, so a long title is cut rather than
        // wrapped.
        lp = new LayoutParams(AppUtils.dpToPx(500), LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setTextColor(0xff333333);
        titleText.setSingleLine();
        titleText.setGravity(android.view.Gravity.CENTER);
        headerLayout.addView(titleText, lp);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        lp.leftMargin = AppUtils.dpToPx(13);
        ImageButton backButton = new ImageButton(context);
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        // Sends the tap through the activity's back handling, so it takes the same path as the
        // system back key. The context must therefore be an Activity, or the cast fails on click.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        headerLayout.addView(backButton, lp);

        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, headerLayout.getId());
        webView = new WebPageView(context);
        webView.setOnPageLoadListener(new WebBridge.PageLoadListener() {
            @Override
            public void onPageStarted(String url) {
            }

            @Override
            public void onPageFinished(String url) {
                // The title comes from the web view itself once loading ends. The other three load
                // events are ignored.
                titleText.setText(webView.getTitle());
            }

            @Override
            public void onReceivedError(String url) {
            }

            @Override
            public void onReceivedTitle(String title) {
            }
        });
        addView(webView, lp);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public boolean onBack() {
        // The result of goBackIfPossible is returned unchanged, so whether the page stays open
        // depends on it.
        return webView.goBackIfPossible();
    }

    @Override
    public void onDestroy() {
        webView.release();
    }
}
