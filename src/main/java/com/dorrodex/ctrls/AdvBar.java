/*
 * Builds a horizontal row with a fixed-size icon beside a title and a one-line content text, and
 * setAdvert fills them in. setAdvert also shows or hides the whole row depending on whether a
 * title is given. The icon is downloaded and decoded on a background thread, then posted back to
 * the UI thread. There it is applied only if its address is still the one most recently set. A tap
 * passes the stored address to MainPage's openUrl and does nothing while the address is empty.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodex.dn.FileCache;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.MainPage;

/**
 * A banner under the notes list's title bar: an icon, a title and a line of text from the
 * server's configuration; a tap opens its address. It shows once an advert is set.
 */
public class AdvBar extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView, contentView;
    /**
     * Both are written by setAdvert on the UI thread. iconUrl is read again in the posted runnable
     * to tell whether a finished download is still wanted.
     */
    private String url, iconUrl;

    public AdvBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFFFF8E1);
        setPadding(AppUtils.scaleSize(20), 0, AppUtils.scaleSize(20), 0);
        setMinimumHeight(AppUtils.scaleSize(80));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams lp = new LayoutParams(AppUtils.scaleSize(56), AppUtils.scaleSize(56));
        lp.rightMargin = AppUtils.scaleSize(16);
        addView(iconView, lp);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 lets the text column take whatever width the icon and padding
        // leave, so long texts are cut to one line instead of widening the bar.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        titleView = new TextView(context);
        titleView.setTextColor(0xFF333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        titleView.setSingleLine();
        texts.addView(titleView);
        contentView = new TextView(context);
        contentView.setTextColor(0xFF999999);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        contentView.setSingleLine();
        texts.addView(contentView);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(url)) {
                    MainPage.getInstance().openUrl(url);
                }
            }
        });
    }

    /** An advert without a title hides the bar. */
    public void setAdvert(String title, String content, final String icon, String url) {
        this.url = url;
        this.iconUrl = icon;
        titleView.setText(title);
        contentView.setText(content);
        setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
        // The previous icon is cleared first, so an advert without an icon, or one whose icon is
        // still downloading, never shows the old picture.
        iconView.setImageBitmap(null);
        if (TextUtils.isEmpty(icon)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = new FileCache(null, 0, 1).download(icon, null);
                final Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
                // post runs the update on the UI thread, where views may be touched. A null bitmap
                // from a failed download or decode clears the icon.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops results that arrive after setAdvert was called with another icon.
                        // For example, if icon A is set and then icon B, and A finishes last, B
                        // stays.
                        if (icon.equals(iconUrl)) {
                            iconView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }
}
