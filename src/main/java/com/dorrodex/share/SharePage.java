/*
 * Shows a dimmed full-screen overlay with a bottom sheet of share targets (WeChat friend, WeChat
 * timeline, QQ, Weibo, SMS, "more") and a cancel row, and sends the text given to setContent to
 * the chosen target. One shared click listener tells the buttons apart by view identity and either
 * launches an ACTION_SEND intent, calls the SMS helper, or hands the text to the WeChatSharer
 * singleton. setSendType looks up the QQ and Weibo send activities through the PackageManager, and
 * the QQ button appears only when its activity is found. WeChat outcomes come back through a
 * callback set on the singleton, and this page forwards activity results to it; the sheet closes
 * on success.
 */
package com.dorrodex.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.util.List;

public class SharePage extends BasePage
{
    /**
     * Default mode: QQ and Weibo are reached by launching their resolved activities directly.
     */
    public static final int SEND_TYPE_APP = 1;
    /**
     * In this mode no package lookup runs, and the QQ and Weibo branches launch nothing.
     */
    public static final int SEND_TYPE_TEXT = 2;
    private int sendType = SEND_TYPE_APP;
    private LinearLayout panelLayout;
    private LinearLayout innerLayout;
    private LinearLayout buttonRow;
    private IconTextView wechatButton;
    private IconTextView wechatTimelineButton;
    private IconTextView qqButton;
    private IconTextView sinaButton;
    private IconTextView smsButton;
    private IconTextView moreButton;
    private String content;
    private TextView cancelView;
    /**
     * Activities found by getQQShare and getSinaShare; null when the matching app is not
     * installed.
     */
    private ActivityInfo qqShareInfo;
    private ActivityInfo sinaShareInfo;
    
    public SharePage(Context context)
    {
        super(context);
        initViews(context);
    }
    
    private void initViews(Context context)
    {
        // "#66000000"
        setBackgroundColor(0x66000000);
        // a tap on the dimmed backdrop reaches clickListener and closes the sheet
        setOnClickListener(clickListener);
        
        RelativeLayout.LayoutParams panelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        panelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        panelLayout = new LinearLayout(context);
        // The panel gets the same listener so that taps on its empty areas are consumed here; they
        // match no branch, so the sheet does not close the way a backdrop tap does.
        panelLayout.setOnClickListener(clickListener);
        addView(panelLayout, panelLayoutParams);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout.setBackgroundColor(Color.rgb(0xf7, 0xf7, 0xf9));
        
        HorizontalScrollView scrollView;
        LinearLayout.LayoutParams buttonRowLayoutParams;
        scrollView = new HorizontalScrollView(context);
        {            
            buttonRowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            buttonRowLayoutParams.topMargin = AppUtils.toPixel(60);
            buttonRowLayoutParams.bottomMargin = AppUtils.toPixel(60);
            buttonRowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            
            // No fade and no scrollbar; the row can still be scrolled sideways when the six
            // buttons are wider than the screen.
            scrollView.setFadingEdgeLength(0);
            scrollView.setHorizontalScrollBarEnabled(false);
            panelLayout.addView(scrollView, buttonRowLayoutParams);
        }
        
        LinearLayout.LayoutParams layoutParams;
        buttonRow = new LinearLayout(context);
        {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            scrollView.addView(buttonRow, layoutParams);
        }

        wechatButton = new IconTextView(context);
        {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // Each button gets a 35-unit left margin, and only the last one also gets a right
            // margin, so the gaps around buttons stay equal.
            layoutParams.leftMargin = AppUtils.toPixel(35);
            
            wechatButton.setOrientation(LinearLayout.VERTICAL);
            wechatButton.setTextMarginTop(AppUtils.toPixel(15));
            wechatButton.setText("微信好友");
            wechatButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 12);
            wechatButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            wechatButton.setOnClickListener(clickListener);
            wechatButton.setIconBackground(R.drawable.share_page_mm_normal, R.drawable.share_page_mm_hover);
            buttonRow.addView(wechatButton, layoutParams);
        }

        wechatTimelineButton = new IconTextView(context);
        {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = AppUtils.toPixel(35);

            wechatTimelineButton.setOrientation(LinearLayout.VERTICAL);
            wechatTimelineButton.setTextMarginTop(AppUtils.toPixel(15));
            wechatTimelineButton.setText("微信朋友圈");
            wechatTimelineButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 12);
            wechatTimelineButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            wechatTimelineButton.setOnClickListener(clickListener);
            wechatTimelineButton.setIconBackground(R.drawable.share_page_mmfriend_normal, R.drawable.share_page_mmfriend_hover);
            buttonRow.addView(wechatTimelineButton, layoutParams);
        }

        qqButton = new IconTextView(context);
        {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = AppUtils.toPixel(35);

            qqButton.setOrientation(LinearLayout.VERTICAL);
            qqButton.setTextMarginTop(AppUtils.toPixel(15));
            qqButton.setText("QQ");
            qqButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 12);
            qqButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            qqButton.setOnClickListener(clickListener);
            qqButton.setIconBackground(R.drawable.share_page_qq_normal, R.drawable.share_page_qq_hover);
            buttonRow.addView(qqButton, layoutParams);
            // Hidden until setSendType finds a QQ send activity and makes it visible.
            qqButton.setVisibility(View.GONE);
        }

        sinaButton = new IconTextView(context);
        {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = AppUtils.toPixel(35);

            sinaButton.setOrientation(LinearLayout.VERTICAL);
            sinaButton.setTextMarginTop(AppUtils.toPixel(15));
            sinaButton.setText("新浪微博");
            sinaButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 12);
            sinaButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            sinaButton.setOnClickListener(clickListener);
            sinaButton.setIconBackground(R.drawable.share_page_sina_normal, R.drawable.share_page_sina_hover);
            buttonRow.addView(sinaButton, layoutParams);
        }

        smsButton = new IconTextView(context);
        {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = AppUtils.toPixel(35);

            smsButton.setOrientation(LinearLayout.VERTICAL);
            smsButton.setTextMarginTop(AppUtils.toPixel(15));
            smsButton.setText("短信");
            smsButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 12);
            smsButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            smsButton.setOnClickListener(clickListener);
            smsButton.setIconBackground(R.drawable.share_page_app_msg_normal, R.drawable.share_page_app_msg_press);
            buttonRow.addView(smsButton, layoutParams);
        }

        moreButton = new IconTextView(context);
        {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = AppUtils.toPixel(35);
            layoutParams.rightMargin = AppUtils.toPixel(35);

            moreButton.setOrientation(LinearLayout.VERTICAL);
            moreButton.setTextMarginTop(AppUtils.toPixel(15));
            moreButton.setText("更多");
            moreButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 12);
            moreButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            moreButton.setOnClickListener(clickListener);
            moreButton.setIconBackground(R.drawable.share_page_more_normal, R.drawable.share_page_more_hover);
            buttonRow.addView(moreButton, layoutParams);
        }

        {
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    AppUtils.toPixel(100));

            cancelView = new TextView(context);
            cancelView.setGravity(Gravity.CENTER);
            cancelView.setText("取消");
            cancelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            cancelView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            // White normally and a slightly darker shade while pressed, through the selector built
            // by AppUtils.
            cancelView.setBackgroundDrawable(AppUtils.makeSelector(context, new ColorDrawable(0xffffffff)  , new ColorDrawable(0xfffafafa)));
            cancelView.setOnClickListener(clickListener);
            panelLayout.addView(cancelView, layoutParams);
        }
        
        // Runs last because it changes the visibility of qqButton and sinaButton, which must
        // already exist; with the default SEND_TYPE_APP it runs both package lookups while the
        // page is being built.
        setSendType(sendType);

    }
    
    /**
     * This field initializer runs right after the super constructor returns, so the listener
     * already exists when the constructor then calls initViews.
     */
    private OnClickListener clickListener = new OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            // Cancel goes through the host activity's back handling instead of calling
            // dismissOverlay directly.
            if (v == cancelView)
            {
                ((Activity) getContext()).onBackPressed();
            }
            else if (v == sinaButton)
            {
                // Weibo allows at most 140 chars. Longer text brings up a confirm dialog, and
                // confirming shares only the first 140; for a 200-char text that is indices 0 to
                // 139. length() counts Java chars, so a character outside the BMP counts as two.
                // content must have been set first, because length() is called on it.
                if (content.length() > 140) {
                    AlertDialog dlg = new AlertDialog(getContext());
                    dlg.setTextPairWithSize("内容过长", 18, "微博最长不可超过140个字，内容已自动截断，是否继续分享？", 14);
                    dlg.setNegativeButton("继续分享", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareToSina(content.substring(0, 140));
                        }
                    });
                    // The cancel button gets no listener, so the dialog only closes and nothing is
                    // shared.
                    dlg.setPositiveButton("取消", null);
                    dlg.show();
                } else {
                    shareToSina(content);
                }
            }
            else if (v == moreButton)
            {
                // An implicit text/plain ACTION_SEND intent, resolved by the system; this branch
                // leaves the sheet open.
                Intent intent = new Intent();               
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, content);
                intent.setType("text/plain");
                getContext().startActivity(intent);
            }
            else if (v == smsButton)
            {
                // The empty string is passed as the first argument, and only the message text is
                // supplied.
                AppUtils.sendSms(getContext(), "", content);
            }
            else if (v == qqButton)
            {
                // The QQ activity is launched only in app mode with a resolved target; otherwise
                // the click does nothing. The sheet is closed right after the launch.
                if (sendType == SEND_TYPE_APP && qqShareInfo != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setClassName(qqShareInfo.packageName, qqShareInfo.name);
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    intent.setType("text/plain");
                    getContext().startActivity(intent);
                    MainPage.getInstance().dismissOverlay(SharePage.this);
                }
            }
            else if (v == wechatButton)
            {
                // 微信的分享文字是700个字符的长度限制
                if (content.length() > 700) {
                    AlertDialog dlg = new AlertDialog(getContext());
                    dlg.setTextPairWithSize("内容过长", 18, "微信分享文字最长不可超过700个字，内容已自动截断，是否继续分享？", 14);
                    dlg.setNegativeButton("继续分享", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // true selects the friend (session) target in shareToWeChat.
                            shareToWeChat(true, content.substring(0, 700));
                        }
                    });
                    dlg.setPositiveButton("取消", null);
                    dlg.show();
                } else {
                    shareToWeChat(true, content);
                }
            }
            else if (v == wechatTimelineButton)
            {
                // Same 700-char limit and truncation as the friend button, but false sends to the
                // timeline.
                if (content.length() > 700) {
                    AlertDialog dlg = new AlertDialog(getContext());
                    dlg.setTextPairWithSize("内容过长", 18, "微信分享文字最长不可超过700个字，内容已自动截断，是否继续分享？", 14);
                    dlg.setNegativeButton("继续分享", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareToWeChat(false, content.substring(0, 700));
                        }
                    });
                    dlg.setPositiveButton("取消", null);
                    dlg.show();
                } else {
                    shareToWeChat(false, content);
                }
            }
            else if (v == SharePage.this)
            {
                MainPage.getInstance().dismissOverlay(SharePage.this);
            }
           
        }
    };

    /**
     * Launches the resolved Weibo activity with the text only when in app mode and a target was
     * found. The sheet is dismissed in every case, so without Weibo installed a click just closes
     * it.
     */
    private void shareToSina(String content) {
        if (sendType == SEND_TYPE_APP && sinaShareInfo != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setClassName(sinaShareInfo.packageName, sinaShareInfo.name);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.setType("text/plain");
            getContext().startActivity(intent);
        }
        MainPage.getInstance().dismissOverlay(SharePage.this);

    }

    /**
     * The callback is set on the singleton before shareText, so a result that arrives later
     * reaches this page. Two outcomes can show a toast: a false return from shareText right away,
     * or a callback message later.
     */
    private void shareToWeChat(boolean friend, String content) {
        WeChatSharer weChatSharer = WeChatSharer.getInstance(getContext());
        weChatSharer.setCallback(new WeChatSharer.ShareCallback() {
            @Override
            public void onShareResult(int errCode, boolean success, String msg) {
                // A message from the sharer is shown first; on success a fixed success message
                // also appears and replaces msg, so both toasts can show.
                if (msg != null) {
                    ToastView.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
                if (success) {
                    msg = "分享到微信成功！";
                    ToastView.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
                // Labels the result with the target chosen by friend: session for a friend,
                // timeline otherwise.
                String channel = friend ? "wxsession" : "wxtimeline";
                onWeChatShareResult(success, msg, channel);
            }
        });
        boolean success = weChatSharer.shareText(friend, content);
        if (!success) {
            ToastView.makeText(getContext(), "分享到微信失败！", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Queries every activity that handles text/plain ACTION_SEND and returns the first one in a QQ
     * package whose class name or display label matches a known send-to-friend entry. It returns
     * null when nothing matches, for example when QQ is not installed.
     */
    private ActivityInfo getQQShare() {
        {
            PackageManager pm = getContext().getPackageManager();            
            Intent intent = new Intent(Intent.ACTION_SEND, null);
            intent.setType("text/plain");
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo info : apps) {
                ActivityInfo ai = info.activityInfo;
                String pkg = ai.packageName;
                if (pkg != null && pkg.startsWith("com.tencent.mobileqq")) {
                    CharSequence label = info.loadLabel(pm);
                    String label_str = label.toString();

                    // Either test is enough: a known class name, or a known label as a fallback.
                    if (ai.name.equals("com.tencent.mobileqq.activity.JumpActivity") 
                        || label_str.equals("发送给好友")) {

                        return ai;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same query as getQQShare, but the match is on the Weibo package prefix plus one exact
     * composer activity class; there is no label fallback.
     */
    private ActivityInfo getSinaShare() {
        {
            PackageManager pm = getContext().getPackageManager();            
            Intent intent = new Intent(Intent.ACTION_SEND, null);
            intent.setType("text/plain");
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo info : apps) {
                ActivityInfo ai = info.activityInfo;
                String pkg = ai.packageName;
                if (pkg != null && pkg.startsWith("com.sina.weibo")) {
                    info.loadLabel(pm).toString();

                    if (ai.name.equals("com.sina.weibo.composerinde.ComposerDispatchActivity")) {
                        return ai;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Nothing extra to do here; the views are built in the constructor.
     */
    @Override
    public void init()
    {

    }

    /**
     * Clears the callback on the singleton so that a late WeChat result no longer calls into this
     * destroyed page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        WeChatSharer.getInstance(getContext()).setCallback(null);
    }

    /**
     * Passes every result to the WeChat sharer without checking the request code, and always
     * returns false.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        WeChatSharer.getInstance(getContext()).handleActivityResult(requestCode, resultCode, intent);
        return false;
    }


    /**
     * Buttons are only ever switched to visible here, never hidden again, so switching back to
     * text mode leaves them showing. The resolved infos keep their old values, but the share
     * branches check sendType first.
     */
    public void setSendType(int sendType) {
        this.sendType = sendType;
        if (sendType == SEND_TYPE_APP) {
            qqShareInfo = getQQShare();
            if (qqShareInfo != null) {
                qqButton.setVisibility(View.VISIBLE);
            }
            sinaShareInfo = getSinaShare();
            if (sinaShareInfo != null) {
                sinaButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Must be called before any share button is tapped; the Weibo and WeChat branches call
     * length() on this value.
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The sheet closes only on success; after a failure it stays open so the user can choose
     * again.
     */
    private void onWeChatShareResult(boolean success, String msg, String channel) {
        if (!success) {
            return;
        }

        MainPage.getInstance().dismissOverlay(this);
    }
}
