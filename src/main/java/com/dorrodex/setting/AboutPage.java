/*
 * Builds a static about screen entirely in code: a yellow header with a centered title and a back
 * button, then a vertical column below it. The column holds the launcher icon, the version name,
 * the app name, a description, a line with two link spans, a studio name and a contact line. Every
 * constructor calls initViews, which creates all the views, while the BasePage hooks overridden at
 * the end do no work and return false. Only the back button is wired to navigation, through the
 * hosting Activity's onBackPressed.
 */
package com.dorrodex.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

/**
 * 关于页面
 */
public class AboutPage extends BasePage {
    private RelativeLayout headerLayout;
    private LinearLayout contentLayout;
    private ImageButton backButton;

    /**
     * Tap counter for the header title. It wraps back to zero once it passes 10.
     */
    private int clickCount = 0;

    /**
     * The identity check limits this listener to the back button. The context must be an Activity
     * for the cast to succeed.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == backButton) {
                ((Activity) getContext()).onBackPressed();
            }
        }
    };

    public AboutPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    private void initViews(Context context) {
        setBackgroundColor(0xfff2f2f2);
        // The header is fixed at 90dp and pinned to the top.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(90));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayout = new RelativeLayout(context);
        // The header needs an id so that contentLayout can be placed BELOW it.
        headerLayout.setId(AppUtils.generateViewId());
        headerLayout.setBackgroundColor(0xffffd05e);
        addView(headerLayout, lp);

        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView lableText = new TextView(getContext());
        lableText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        lableText.setTextColor(0xff333333);
        lableText.setText("关于我们");
        headerLayout.addView(lableText, lp1);

        lableText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // The eleventh tap resets the count to zero.
                if(clickCount > 10) {
                    clickCount = 0;

                }
            }
        });

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);
        lp2.leftMargin = AppUtils.dpToPx(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_hover);
        backButton.setOnClickListener(backClickListener);
        headerLayout.addView(backButton, lp2);

        LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp3.addRule(BELOW, headerLayout.getId());
        // The content column begins 130dp below the header's bottom edge.
        lp3.topMargin = AppUtils.dpToPx(130);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, lp3);

        LinearLayout.LayoutParams llp0 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp0.gravity = Gravity.CENTER_HORIZONTAL;
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_launcher);
        contentLayout.addView(imageView, llp0);

        imageView.setOnClickListener(new View.OnClickListener() {
            // A separate tap counter for the icon, private to this listener. The fourth tap resets
            // it to zero.
            private int count = 0;
            @Override
            public void onClick(View v) {
                count++;
                if(count > 3) {
                    count = 0;
                }
            }
        });

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        llp.topMargin = AppUtils.dpToPx(20);
        TextView versionText = new TextView(context);
        // The version string comes from AppUtils.getVersionName for this context.
        versionText.setText(AppUtils.getVersionName(context));
        versionText.setTextColor(Color.GRAY);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        contentLayout.addView(versionText, llp);

        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp2.gravity = Gravity.CENTER_HORIZONTAL;
        llp2.topMargin = AppUtils.dpToPx(10);
        TextView contentText = new TextView(context);
        contentText.setText("云小记");
        contentText.setTextColor(Color.BLACK);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contentLayout.addView(contentText, llp2);

        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp3.gravity = Gravity.CENTER_HORIZONTAL;
        // A 100dp top margin sets the description well apart from the app name. The link line
        // below uses 200dp, pushing it further down the column.
        llp3.topMargin = AppUtils.dpToPx(100);
        llp3.leftMargin = AppUtils.dpToPx(25);
        llp3.rightMargin = AppUtils.dpToPx(25);
        TextView descText = new TextView(context);

        String desc = "云小记PC版(原名小孩桌面便签)的第一个版发布于2010年，从一开始就致力于打造一个简洁、便捷、人性化的便签工具。\n" +
                "作者利用业余时间专注于这款软件的开发，同时也收纳了不少网友的建议，将所有建议经过综合分析，本着简约而不简单的设计原则不断的升级和改善软件功能，努力为大家打造一款人性化的专业便签软件。为感谢广大用户对这个软件的支持与厚爱，小孩便签将不断努力，致力于打造一款完美的便签软件!";
        descText.setText(desc);
        descText.setTextColor(Color.GRAY);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        contentLayout.addView(descText, llp3);

        LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp4.gravity = Gravity.CENTER_HORIZONTAL;
        llp4.topMargin = AppUtils.dpToPx(200);
        llp4.leftMargin = AppUtils.dpToPx(25);
        llp4.rightMargin = AppUtils.dpToPx(25);
        TextView policyText = new TextView(context);
        policyText.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);

        // The span offsets depend on this exact text. Each bracketed title is six characters long
        // (0–6 and 7–13), and character 6 is the joining character between them. Changing the text
        // means updating every index below.
        SpannableStringBuilder style=new SpannableStringBuilder("《用户协议》与《隐私政策》");
        style.setSpan(new URLSpan("http://app.example/agreement.html"),0,6,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new URLSpan("http://app.example/privacypolicy.html"),7,13,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The two link ranges take the header's yellow, and the joining character gets the same
        // dark grey as the view's text color.
        style.setSpan(new ForegroundColorSpan(0xffffd05e),0,6,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(0xff333333),6,7,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(0xffffd05e),7,13,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        policyText.setText(style);
        // Without LinkMovementMethod, the URLSpans would still be drawn but taps on them would not
        // open anything.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        // Adds 10dp of extra space between lines, with a multiplier of 1.
        policyText.setLineSpacing(AppUtils.dpToPx(10), 1);
        policyText.setTextColor(0xff333333);
        policyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contentLayout.addView(policyText, llp4);

        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp5.gravity = Gravity.CENTER_HORIZONTAL;
        llp5.topMargin = AppUtils.dpToPx(30);
        llp5.leftMargin = AppUtils.dpToPx(25);
        llp5.rightMargin = AppUtils.dpToPx(25);
        TextView copyrightText = new TextView(context);
        copyrightText.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
        String copyright = "示例软件工作室";
        copyrightText.setText(copyright);
        copyrightText.setLineSpacing(AppUtils.dpToPx(10), 1);
        copyrightText.setTextColor(0xff999999);
        copyrightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        contentLayout.addView(copyrightText, llp5);

        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp6.gravity = Gravity.CENTER_HORIZONTAL;
        TextView mailText = new TextView(context);
        mailText.setText("客服邮箱:support@mail.example");
        mailText.setTextColor(0xff999999);
        mailText.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
        mailText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        contentLayout.addView(mailText, llp6);

    }

    /**
     * Left empty because the page builds its views from the constructors instead.
     */
    @Override
    public void init() {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * These BasePage hooks take no action and return false for every call.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onKeyUp2(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns false without acting. The on-screen back button is handled separately by
     * backClickListener.
     */
    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public boolean onKeyDown2(int keycode, KeyEvent event) {
        return false;
    }

    /**
     * Builds the same view tree as the other constructors through initViews.
     */
    public AboutPage(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public AboutPage(Context context) {
        super(context);

        initViews(context);
    }

}
