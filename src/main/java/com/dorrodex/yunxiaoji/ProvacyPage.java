/*
 * Builds, entirely in code, a dimmed full-screen overlay with a centered white card that shows a
 * title and a scrollable consent text. Two highlighted phrases in that text open documents through
 * MainPage. The card's bottom bar and its two buttons start hidden. setConfirmButton and
 * setCancelButton reveal them with a label and store a listener, and one shared click handler
 * routes taps to the stored listener, passing the page itself. A back press goes to the optional
 * OnCancelListener and is always treated as handled.
 */
package com.dorrodex.yunxiaoji;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;

public class ProvacyPage extends BasePage {

    /**
     * Stored by setConfirmButton and setCancelButton and called from buttonClickListener; either
     * may be null, and then a tap on that button does nothing.
     */
    private View.OnClickListener confirmClickListener;
    private View.OnClickListener cancelClickListener;

    /**
     * Called from onBack with this page as the argument.
     */
    public interface OnCancelListener {
		public void onCancel(View page);
	}
	
	private TextView confirmButton;
	private TextView cancelButton;
	private RelativeLayout buttonBar;
	/**
	 * Vertical line between the two buttons; each setter copies the other button's visibility onto
	 * it, so it shows only when both buttons are visible.
	 */
	private View divider;
	private LinearLayout contentLayout;
    /**
     * Optional; when null, onBack still consumes the back press.
     */
    private OnCancelListener cancelListener;

	public ProvacyPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ProvacyPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ProvacyPage(Context context) {
		super(context);
		initView(context);
		
	}

	private void initView(Context context) {
		// Card width is 80% of the screen width, truncated to int; a 1080-pixel-wide screen gives
		// 864.
		int contentW = (int) (AppUtils.getScreenWidth() * 0.8);

		// Semi-transparent black (alpha 0x99) fills the whole page behind the card, dimming
		// whatever lies underneath.
		setBackgroundColor(0x99000000);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentW, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout layout = new LinearLayout(context);
		addView(layout, params);
		layout.setOrientation(LinearLayout.VERTICAL);
			
		// Rounded white background for the card; the content and button bar are stacked vertically
		// inside it.
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFFFFFFF);
		background.setCornerRadius(AppUtils.toPixel(12));
		layout.setBackgroundDrawable(background);

		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLayout = new LinearLayout(context);
		layout.addView(contentLayout, lparams);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.toPixel(100));
		buttonBar = new RelativeLayout(context);
		layout.addView(buttonBar, lparams);
        buttonBar.setMinimumHeight(AppUtils.toPixel(15));
        // The bar stays GONE, taking no space in the card, until a setter receives a non-empty
        // label.
        buttonBar.setVisibility(View.GONE);

		RelativeLayout.LayoutParams lparams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lparams3.addRule(RelativeLayout.CENTER_IN_PARENT);
        // buttonLayout fills the bar except for equal side margins, which keeps the bar's
        // horizontal center at the seam between two equal buttons.
        lparams3.leftMargin = AppUtils.toPixel(15);
        lparams3.rightMargin = AppUtils.toPixel(15);
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonBar.addView(buttonLayout, lparams3);

		Drawable normal = new ColorDrawable(0xFFFFFFFF);
		Drawable selected = new ColorDrawable(0xFFF5F5F5);
		// Normal state is white and the pressed or selected state is light grey; a second state
		// drawable is built for the cancel button so each button has its own.
		StateListDrawable aground = AppUtils.createStateDrawable(context, normal, selected);
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// buttonLayout is horizontal by default and both buttons have weight 1, so they split the
		// row equally when both are visible; a GONE button gives its share to the other.
		lparams.weight = 1;
		confirmButton = new TextView(context);
		buttonLayout.addView(confirmButton, lparams);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		confirmButton.setTextColor(0xFF000000);
		confirmButton.setBackgroundDrawable(aground);
		confirmButton.setText("确定");
		// buttonClickListener is a field initializer, and those run right after the super
		// constructor call, so it is already non-null when initView runs from the constructors.
		confirmButton.setOnClickListener(buttonClickListener);
		confirmButton.setVisibility(View.GONE);

		aground = AppUtils.createStateDrawable(context, normal, selected);
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lparams.weight = 1;
		cancelButton = new TextView(context);
		buttonLayout.addView(cancelButton, lparams);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// Cancel uses the same accent color as the links in the text and the activity's status
		// bar.
		cancelButton.setTextColor(0xFFFFD05E);
		cancelButton.setBackgroundDrawable(aground);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(buttonClickListener);
		cancelButton.setVisibility(View.GONE);
		
		// With no position rule, this 1-pixel line sits at the top of the bar, separating it from
		// the content above.
		lparams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
        View line = new View(context);
        line.setBackgroundColor(0xFFE6E6E6);
        buttonBar.addView(line, lparams3);
		
		// A 1-pixel vertical line centered in the bar, matching the seam between the equal-weight
		// buttons.
		lparams3 = new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.MATCH_PARENT);
        lparams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        divider = new View(context);
        divider.setBackgroundColor(0xFFE6E6E6);
        buttonBar.addView(divider, lparams3);



        SpannableString spannableString = new SpannableString("欢迎使用“云小记”！为了向您提供更稳定的服务并优化产品体验，我们会在获得您授权的前提下，获取您的以下权限和信息：\n" +
                "1.自启动功能：当您使用本APP的提醒功能时，为了保证在您设定的时间准时提醒您，我们需要使用自动启动服务以便提醒功能正常运行。\n" +
                "2.获取设备信息：如设备名称、设备标识符（IMEI/AndroidID/IDFA/SSID/BSSID/OAID/MAC/IMSI/OpenUDID/ICCID）、设备制造商等。方便我们分析APP的兼容情况，进行故障排查。\n" +
                "3.获取WIFI信息（SSID、BSSID、IP地址等）：需要获取网络相关信息，分析网络状况，建立服务器连接，通过推送消息下发您设定的定时提醒的内容通知。\n" +
                "4.访问应用安装列表：方便您通过不同的应用进行内容分享。\n" +
                "5.拨打电话和访问电话状态：用于实现对便签内记录的电话号码进行直接拨号功能。\n" +
                "您可以通过阅读《云小记用户协议》及《云小记隐私政策》来了解详细信息。");
        // highlight the two document titles near the end of the text and make them open their pages
        ForegroundColorSpan textColorSpan1 = new ForegroundColorSpan(0xFFFFD05E);
        // The offsets 386–395 and 396–405 are hard-coded character positions in the text above.
        // Any edit before or inside them must move them too, and an end past the text length makes
        // setSpan throw IndexOutOfBoundsException.
        spannableString.setSpan(textColorSpan1, 386, 395, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan textClick1= new ClickableSpan() {

            // Keeps the accent color on the clickable text and drops the underline a ClickableSpan
            // draws by default.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFFFFD05E);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // Hands the agreement address to the shared MainPage instance's openUrl.
                MainPage.getInstance().openUrl("http://notes.example/agreement.html");
            }
        };
        spannableString.setSpan(textClick1,386,395, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan textColorSpan2 = new ForegroundColorSpan(0xFFFFD05E);
        // Same color-plus-click pattern as the first span, applied to the second range and opening
        // the privacy policy address.
        spannableString.setSpan(textColorSpan2, 396, 405, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan textClick2= new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFFFFD05E);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                MainPage.getInstance().openUrl("http://notes.example/privacypolicy.html");
            }
        };
        spannableString.setSpan(textClick2,396,405, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparams.topMargin = AppUtils.toPixel(60);
		lparams.leftMargin = AppUtils.toPixel(60);
		lparams.rightMargin = AppUtils.toPixel(60);
		TextView textView = new TextView(getContext());
		textView.setTextColor(0xFF000000);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		textView.setText("用户协议与隐私政策");
		contentLayout.addView(textView, lparams);
		
		// The scroll area has a fixed height of toPixel(400) whatever the text length, so long
		// text scrolls and short text leaves blank space.
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.toPixel(400));
		lparams.topMargin = AppUtils.toPixel(40);
		lparams.leftMargin = AppUtils.toPixel(60);
		lparams.rightMargin = AppUtils.toPixel(60);
		lparams.bottomMargin = AppUtils.toPixel(30);
		ScrollView scrollView = new ScrollView(context);
		contentLayout.addView(scrollView, lparams);
		scrollView.setVerticalScrollBarEnabled(false);
		// With the scrollbar hidden, the faded top and bottom edges are the only cue that more
		// text is available.
		scrollView.setVerticalFadingEdgeEnabled(true);
		
		TextView contentView = new TextView(getContext());
		contentView.setTextColor(0xFF000000);
		contentView.setGravity(Gravity.LEFT);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
		contentView.setText(spannableString);
		// LinkMovementMethod delivers touches to the ClickableSpans; without it the highlighted
		// titles would be colored but would not respond.
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		scrollView.addView(contentView);
	}
	
	public void setOnCancelListener(OnCancelListener l) {
		cancelListener = l;
	}
	
	@Override
	public boolean onBack() {
		if (cancelListener != null) {
			cancelListener.onCancel(this);
		}
		return true;
	}

	/**
	 * A non-empty key shows the bar and the confirm button with that label, and the divider takes
	 * the cancel button's visibility. A null or empty key leaves the confirm button's own
	 * visibility as it is and hides the whole bar only when cancel isn't visible. The listener is
	 * stored in every case. For example, a call with cancel still GONE shows one full-width button
	 * and no divider.
	 */
	public void setConfirmButton(String key, View.OnClickListener listener) {
		confirmClickListener = listener;
		if (key != null && key.length() > 0) {
			buttonBar.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setText(key);
			divider.setVisibility(cancelButton.getVisibility());
		} else if (cancelButton.getVisibility() != View.VISIBLE) {
			buttonBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of setConfirmButton. Calling both with non-empty labels, in either order, ends with
	 * the divider visible, because the second call copies the first button's VISIBLE state.
	 */
	public void setCancelButton(String key, View.OnClickListener listener) {
		cancelClickListener = listener;
		if (key != null && key.length() > 0) {
			buttonBar.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(key);
			divider.setVisibility(confirmButton.getVisibility());
		} else if (confirmButton.getVisibility() != View.VISIBLE) {
			buttonBar.setVisibility(View.GONE);
		}
	}

	/**
	 * One handler serves both buttons; it tells them apart by identity and passes the page, not
	 * the tapped button, to the stored listener.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
        public void onClick(View v) {
			if (v == confirmButton) {
				if (confirmClickListener != null) {
					confirmClickListener.onClick(ProvacyPage.this);
				}
			} else if (v == cancelButton) {
				if (cancelClickListener != null) {
					cancelClickListener.onClick(ProvacyPage.this);
				}
			}
		}
	};
}
