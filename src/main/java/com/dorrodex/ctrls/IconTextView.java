/*
 * Builds a vertical container holding one horizontally centred row that shows a fixed square icon
 * to the left of a single-line label; callers can change only the label text and whether the icon
 * is shown.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

public class IconTextView extends LinearLayout {
    private ImageView iconView;
    private TextView textView;

    public IconTextView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout layout = new LinearLayout(context);
        // The row wraps its content and is centred horizontally in this vertical container, so the
        // icon and the text stay together as one centred group.
        addView(layout, param);

        // 图标
        LinearLayout.LayoutParams iconP = new LinearLayout.LayoutParams(
                AppUtils.toPx(35), AppUtils.toPx(35));
        // Both children are centred vertically in the row, so the icon and the text line up
        // whichever of them is taller.
        iconP.gravity = Gravity.CENTER_VERTICAL;
        iconP.rightMargin = AppUtils.toPx(5);
        iconView = new ImageView(context);
        iconView.setImageResource(R.drawable.icon_group2);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        layout.addView(iconView, iconP);

        // 文字
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        textView = new TextView(context);
        textView.setSingleLine();
        textView.setTextColor(0xFF333333);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        // Together with setSingleLine, END ellipsizing cuts text that is too long for the row with
        // a trailing ellipsis instead of wrapping it.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(textView, lp);
    }

    public void setIconVisible(boolean visible) {
        // GONE, unlike INVISIBLE, also drops the icon's space and its right margin, so the text
        // moves to the start of the row.
        iconView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
