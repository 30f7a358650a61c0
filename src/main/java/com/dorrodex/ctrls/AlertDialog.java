/*
 * Builds a modal confirmation dialog entirely in code: an Android Dialog whose window holds a
 * ContentView with a rounded white panel, a scrolling message area and an optional bar of up to
 * two buttons. The outer AlertDialog owns the Dialog and passes nearly every setter on to
 * ContentView, which rebuilds the message views or restyles the buttons on each call. The button
 * bar starts hidden and appears once a button is given non-empty text. Button backgrounds are
 * recomputed whenever the other button's visibility or colors change, so the panel's bottom
 * corners stay rounded. A button click runs the caller's listener first and then, unless turned
 * off, dismisses the dialog.
 */
package com.dorrodex.ctrls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

public class AlertDialog {

    /**
     * Created once in initDialog; show, dismiss, cancel options and cancel-listener registration
     * go straight to it.
     */
    private Dialog dialog;
    /**
     * Set as the dialog's whole content; all text, button and size setters are delegated here.
     */
    private ContentView contentView;
    /**
     * Read only when the dialog is dismissed, so it can be set or replaced at any point before
     * that; null means nothing is notified.
     */
    private DialogInterface.OnDismissListener dismissListener;


    /**
     * attrs and defStyleAttr are not used; all three constructors do the same setup through
     * initDialog.
     */
    public AlertDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        initDialog(context);
    }

    /**
     * Sizes the window to the full screen width with slight transparency (alpha 0.97) and a 0.7
     * dim behind it; the visible panel width is set later inside ContentView.
     */
    private void initDialog(Context context) {
        dialog = new Dialog(context, R.style.dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = AppUtils.getScreenWidth();
        params.alpha = 0.97f;
        params.dimAmount = 0.7f;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER_HORIZONTAL);

        contentView = new ContentView(context);
        dialog.setContentView(contentView);
        // A fixed wrapper listener is registered here, so setOnDismissListener only has to swap
        // the field and never touches the Dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
            }
        });
    }

    public AlertDialog(Context context, AttributeSet attrs) {
        initDialog(context);
    }

    public AlertDialog(Context context) {
        initDialog(context);
    }

    /**
     * Title plus message at 18 and 14 dip, both centered horizontally; replaces whatever the
     * message area held, including a custom view.
     */
    public void setTextPair(String left, String right) {
        contentView.setTextPair(left, right);
    }

    /**
     * CharSequence variant, so styled text keeps its spans; the defaults are 18 and 15 dip, one
     * more than setTextPair's message size.
     */
    public void setTextPairSeq(CharSequence left, CharSequence right) {
        contentView.setTextPairSeq(left, right);
    }

    public void setTextPairWithSize(CharSequence left, int lfsize, CharSequence right, int rfsize) {
        contentView.setTextPairWithSize(left, lfsize, right, rfsize);
    }

    /**
     * Takes explicit gravity for each text, for example Gravity.LEFT for a long message; String
     * arguments only.
     */
    public void setTextViewsFull(String lfText, int lfSize, int lfGravity, String rtText, int rfSize, int rfGravity) {
        contentView.setTextViews(lfText, lfSize, lfGravity, rtText, rfSize, rfGravity);
    }

    public void setTextViewsWithGravity(CharSequence leftString, int leftFontSize,
                                        int leftGravity, CharSequence rightString, int rightFontSize, int rightGravity) {
        contentView.setTextViewsWithGravity(leftString, leftFontSize, leftGravity, rightString, rightFontSize, rightGravity);
    }

    /**
     * Sizes are in dip; both texts are centered horizontally.
     */
    public void setTextPairWithSizes(String leftString, int leftFontSize, String rightString,
                                     int rightFontSize) {
        contentView.setTextViewsDefault(leftString, leftFontSize, rightString, rightFontSize);
    }

    /**
     * Applies to both buttons; when false, the caller's click listeners must close the dialog
     * themselves.
     */
    public void setDismissOnClick(boolean dismiss) {
        contentView.setDismissOnClick(dismiss);
    }

    /**
     * Passes an empty title, so only the message is added, with a top margin of toPixel(80)
     * instead of toPixel(60).
     */
    public void setMessageText(String message) {
        contentView.setTextPair("", message);
    }

    public void setMessage(CharSequence text) {
        contentView.setTextPairSeq("", text);
    }

    /**
     * The title size of 0 is never applied to a visible view, because the empty title is not
     * added.
     */
    public void setMessageSize(CharSequence text, int fontSize) {
        contentView.setTextPairWithSize("", 0, text, fontSize);
    }

    /**
     * Non-empty text shows the button and the button bar; empty or null text only stores the
     * listener.
     */
    public void setPositiveButton(String text, View.OnClickListener click) {
        contentView.setPositiveButton(text, click);
    }

    /**
     * Overwritten by setPositiveEnabled, which resets the text color, so call this after any
     * enable change.
     */
    public void setPositiveTextColor(int color) {
        contentView.setPositiveTextColor(color);
    }

    public void setPositiveTextColorList(ColorStateList color) {
        contentView.setPositiveTextColorList(color);
    }

    public void setNegativeTextColor(int color) {
        contentView.setNegativeTextColor(color);
    }

    public void setNegativeTextColorList(ColorStateList color) {
        contentView.setNegativeTextColorList(color);
    }

    public void setPositiveEnabled(boolean enabled) {
        contentView.setPositiveEnabled(enabled);
    }

    public void setNegativeEnabled(boolean enabled) {
        contentView.setNegativeEnabled(enabled);
    }

    /**
     * Same effect as setPositiveTextColor; only the ContentView method adds a null check.
     */
    public void setPositiveTextColorWhenShown(int color) {
        contentView.setPositiveTextColorWhenShown(color);
    }

    public void setNegativeTextColorWhenShown(int color) {
        contentView.setNegativeTextColorWhenShown(color);
    }

    /**
     * Non-empty text shows the button and the bar; empty or null text only stores the listener.
     */
    public void setNegativeButton(String text, View.OnClickListener click) {
        contentView.setNegativeButton(text, click);
    }

    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    /**
     * Stored rather than handed to the Dialog, which keeps the wrapper listener registered in
     * initDialog.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setCanceledOnTouchOutside(boolean canceled) {
        dialog.setCanceledOnTouchOutside(canceled);
    }

    /**
     * Replaces all message views with the given view at full width and wrap-content height; any
     * later text setter removes it again.
     */
    public void setCustomView(View view) {
        contentView.setCustomView(view);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Values are pixels or LayoutParams constants and replace the panel width set in initViews;
     * the centering rule is kept because the same params object is reused.
     */
    public void setContentSize(int width, int height) {
        contentView.setContentSize(width, height);
    }

    /**
     * The pair becomes the normal and pressed fills; both buttons are redrawn so the corner
     * rounding stays consistent.
     */
    public void setPositiveBackgroundColors(int bg, int pressed) {
        contentView.setPositiveBackgroundColors(bg, pressed);
    }

    public void setNegativeBackgroundColors(int bg, int pressed) {
        contentView.setNegativeBackgroundColors(bg, pressed);
    }

    /**
     * Full-window transparent layout with the panel centered in it; the vertical panel holds a
     * scroll view wrapping messageContainer, then a button bar of fixed height toPixel(90).
     */
    private class ContentView extends RelativeLayout {

        private LinearLayout dialogPanel;
        private RelativeLayout buttonBar;
        private LinearLayout messageContainer;
        private ScrollView scrollView;
        private FrameLayout negativeButton;
        private TextView negativeText;
        private OnClickListener negativeListener;

        private View divider;

        private FrameLayout positiveButton;
        private TextView positiveText;
        private OnClickListener positiveListener;

        /**
         * Default true, so every button click also dismisses the dialog.
         */
        private boolean dismissOnClick = true;

        /**
         * Normal and pressed fill colors for each button, used only when updatePositiveBackground
         * and updateNegativeBackground rebuild the drawables.
         */
        private int negativeBgColor = Color.WHITE;
        private int negativeBgPressedColor = 0xFFF5F5F5;
        private int positiveBgColor = Color.WHITE;
        private int positiveBgPressedColor = 0xFFF5F5F5;

        public ContentView(Context context) {
            super(context);

            initViews(context);
        }

        /**
         * Builds the whole view tree once; every other method only changes visibility, text,
         * colors, drawables, panel size or the children of messageContainer.
         */
        private void initViews(Context context) {
            // Panel width is the screen width minus toPixel(180); for example, with a 1080-pixel
            // screen and toPixel(180) giving 180, the panel is 900 pixels wide.
            int width = AppUtils.getScreenWidth() - AppUtils.toPixel(180);
            // Transparent, so only the rounded panel is drawn and the dimmed window shows around
            // it.
            this.setBackgroundColor(0);

            LayoutParams paramContentView = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
            paramContentView.addRule(RelativeLayout.CENTER_IN_PARENT);

            dialogPanel = new LinearLayout(context);
            this.addView(dialogPanel, paramContentView);
            dialogPanel.setOrientation(LinearLayout.VERTICAL);

            GradientDrawable gdw = new GradientDrawable();
            gdw.setColor(0xFFFFFFFF);
            gdw.setCornerRadius(AppUtils.toPixel(12));
            dialogPanel.setBackgroundDrawable(gdw);

            LinearLayout.LayoutParams paramScrollView = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


            scrollView = new ScrollView(context);
            dialogPanel.addView(scrollView, paramScrollView);
            scrollView.setVerticalFadingEdgeEnabled(false);


            LinearLayout.LayoutParams paramButtonBar = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.toPixel(90));

            buttonBar = new RelativeLayout(context);

            dialogPanel.addView(buttonBar, paramButtonBar);
            buttonBar.setMinimumHeight(AppUtils.toPixel(15));
            // Hidden until setPositiveButton or setNegativeButton gets non-empty text.
            buttonBar.setVisibility(View.GONE);

            LayoutParams lyButLayout = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lyButLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The default horizontal orientation puts the positive button on the left and the
            // negative on the right, each taking half the width through weight 1.
            LinearLayout btnLayout = new LinearLayout(context);
            buttonBar.addView(btnLayout, lyButLayout);

            GradientDrawable gdw_btn = new GradientDrawable();
            gdw_btn.setCornerRadius(AppUtils.toPixel(12));
            gdw_btn.setColor(0xFFFFFFFF);

            GradientDrawable gdw_btn_press = new GradientDrawable();
            gdw_btn_press.setCornerRadius(AppUtils.toPixel(12));
            gdw_btn_press.setColor(0xFFF5F5F5);

            LinearLayout.LayoutParams paramPositiveButton = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            paramPositiveButton.weight = 1;
            positiveButton = new FrameLayout(context);
            btnLayout.addView(positiveButton, paramPositiveButton);
            positiveButton.setOnClickListener(buttonClickListener);
            // Hidden until given text; its visibility decides the other button's corner rounding
            // and whether the vertical separator shows.
            positiveButton.setVisibility(View.GONE);

            FrameLayout.LayoutParams paramButtonText = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            positiveText = new TextView(context);
            positiveButton.addView(positiveText, paramButtonText);
            positiveText.setGravity(Gravity.CENTER);
            positiveText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            positiveText.setTextColor(0xff333333);
            // Default label, replaced whenever setPositiveButton shows the button.
            positiveText.setText("确定");

            LinearLayout.LayoutParams paramNegativeButton = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            paramNegativeButton.weight = 1;

            negativeButton = new FrameLayout(context);
            btnLayout.addView(negativeButton, paramNegativeButton);
            negativeButton.setOnClickListener(buttonClickListener);
            negativeButton.setVisibility(View.GONE);

            FrameLayout.LayoutParams paramNegativeText = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            negativeText = new TextView(context);
            negativeButton.addView(negativeText, paramNegativeText);
            negativeText.setGravity(Gravity.CENTER);
            negativeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            negativeText.setTextColor(0xff333333);
            negativeText.setText("取消");

            // One-pixel line along the top of the bar (no position rule, so it sits at the top),
            // separating the buttons from the message.
            LayoutParams paramDivider = new LayoutParams(LayoutParams.MATCH_PARENT, 1);

            View h_divider = new View(context);
            h_divider.setBackgroundColor(0xFFE6E6E6);
            buttonBar.addView(h_divider, paramDivider);

            // Vertical separator centered between the two halves; it starts visible but is matched
            // to the other button's visibility whenever a button is shown.
            LayoutParams paramBtnSep = new LayoutParams(1, LayoutParams.MATCH_PARENT);
            paramBtnSep.addRule(RelativeLayout.CENTER_HORIZONTAL);

            divider = new View(context);
            divider.setBackgroundColor(0xFFE6E6E6);
            buttonBar.addView(divider, paramBtnSep);

            // Holder for message text or a custom view; cleared and refilled by each content
            // setter.
            messageContainer = new LinearLayout(context);
            scrollView.addView(messageContainer);
            messageContainer.setOrientation(LinearLayout.VERTICAL);
        }

        /**
         * Rebuilds both state drawables from the current colors; radii come in x,y pairs for
         * top-left, top-right, bottom-right and bottom-left, and the top corners stay square.
         */
        private void updatePositiveBackground() {
            GradientDrawable posGDW = new GradientDrawable();
            posGDW.setColor(positiveBgColor);
            GradientDrawable posPressedGDW = new GradientDrawable();
            posPressedGDW.setColor(positiveBgPressedColor);

            int r = AppUtils.toPixel(12);
            // With both buttons shown the positive one is on the left, so only its bottom-left
            // corner is rounded; alone it spans the width and rounds both bottom corners.
            if (negativeButton.getVisibility() == View.VISIBLE) {
                posGDW.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, r, r});
                posPressedGDW.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, r, r});
            } else {
                posGDW.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
                posPressedGDW.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
            }

            StateListDrawable bSLD = AppUtils.createSelector(posGDW, posPressedGDW);
            positiveButton.setBackgroundDrawable(bSLD);
        }

        /**
         * Mirror of updatePositiveBackground: next to a visible positive button only the
         * bottom-right corner is rounded, otherwise both bottom corners.
         */
        private void updateNegativeBackground() {
            GradientDrawable negGDW = new GradientDrawable();
            negGDW.setColor(negativeBgColor);
            GradientDrawable negPressedGDW = new GradientDrawable();
            negPressedGDW.setColor(negativeBgPressedColor);

            int r = AppUtils.toPixel(12);
            if (positiveButton.getVisibility() == View.VISIBLE) {
                negGDW.setCornerRadii(new float[]{0, 0, 0, 0, r, r, 0, 0});
                negPressedGDW.setCornerRadii(new float[]{0, 0, 0, 0, r, r, 0, 0});
            } else {
                negGDW.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
                negPressedGDW.setCornerRadii(new float[]{0, 0, 0, 0, r, r, r, r});
            }

            StateListDrawable bSLD = AppUtils.createSelector(negGDW, negPressedGDW);
            negativeButton.setBackgroundDrawable(bSLD);
        }

        /**
         * Defaults are a title of 18 dip and a message of 14 dip, both centered.
         */
        public void setTextPair(String leftString, String rightString) {
            setTextViewsDefault(leftString, 18, rightString, 14);
        }

        /**
         * Clears messageContainer, then adds zero, one or two TextViews and finally a toPixel(60)
         * spacer; a text counts as present only when non-null and non-empty.
         */
        public void setTextViewsWithGravity(CharSequence leftString, int leftFontSize,
                                            int leftGravity, CharSequence rightString, int rightFontSize, int rightGravity) {

            messageContainer.removeAllViews();

            // Both views are created on every call, but only those with text are added below.
            TextView tvLeft = new TextView(getContext());
            tvLeft.setTextColor(0xFF333333);
            tvLeft.setGravity(leftGravity);
            tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, leftFontSize);

            TextView tvRight = new TextView(getContext());
            tvRight.setTextColor(0xFF333333);
            tvRight.setGravity(rightGravity);
            tvRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, rightFontSize);

            //两段文字都有时上下排列，只有一段时上边距更大
            if (leftString != null && leftString.length() > 0 && rightString != null
                    && rightString.length() > 0) {
                LinearLayout.LayoutParams p_tvLeft = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                p_tvLeft.topMargin = AppUtils.toPixel(60);
                p_tvLeft.leftMargin = AppUtils.toPixel(60);
                p_tvLeft.rightMargin = AppUtils.toPixel(60);
                tvLeft.setText(leftString);
                messageContainer.addView(tvLeft, p_tvLeft);

                LinearLayout.LayoutParams p_tvRight = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                p_tvRight.topMargin = AppUtils.toPixel(60);
                p_tvRight.leftMargin = AppUtils.toPixel(60);
                p_tvRight.rightMargin = AppUtils.toPixel(60);
                tvRight.setText(rightString);
                messageContainer.addView(tvRight, p_tvRight);

            } else if (leftString != null && leftString.length() > 0) {
                // Title only: for example setTextPairSeq("Done", "") shows just the title at 18
                // dip with the toPixel(80) top margin.
                LinearLayout.LayoutParams p_tvLeft = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                p_tvLeft.topMargin = AppUtils.toPixel(80);
                p_tvLeft.leftMargin = AppUtils.toPixel(60);
                p_tvLeft.rightMargin = AppUtils.toPixel(60);
                tvLeft.setText(leftString);
                messageContainer.addView(tvLeft, p_tvLeft);
            } else if (rightString != null && rightString.length() > 0) {
                // Message only, the path taken by setMessage and setMessageSize.
                LinearLayout.LayoutParams p_tvRight = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                p_tvRight.topMargin = AppUtils.toPixel(80);
                p_tvRight.leftMargin = AppUtils.toPixel(60);
                p_tvRight.rightMargin = AppUtils.toPixel(60);
                tvRight.setText(rightString);
                messageContainer.addView(tvRight, p_tvRight);
            }

            // Added in every case, even when both texts are empty, so the panel always keeps at
            // least toPixel(60) of space above the button bar.
            LinearLayout.LayoutParams p_place = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixel(60));
            View v_place = new View(getContext());
            messageContainer.addView(v_place, p_place);
        }

        /**
         * String path that centers both texts horizontally.
         */
        public void setTextViewsDefault(String leftString, int leftFontSize, String rightString,
                                        int rightFontSize) {
            setTextViews(leftString, leftFontSize, Gravity.CENTER_HORIZONTAL,
                    rightString, rightFontSize, Gravity.CENTER_HORIZONTAL);
        }

        /**
         * Same layout rules as setTextViewsWithGravity for String arguments: two texts get
         * toPixel(60) top margins, a single text gets toPixel(80), and a toPixel(60) spacer always
         * closes the list.
         */
        public void setTextViews(String leftString, int leftFontSize, int leftGravity,
                                 String rightString, int rightFontSize, int rightGravity) {
            messageContainer.removeAllViews();

            TextView tvLeft = new TextView(getContext());
            tvLeft.setTextColor(0xFF333333);
            tvLeft.setGravity(leftGravity);
            tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP, leftFontSize);

            TextView tvRight = new TextView(getContext());
            tvRight.setTextColor(0xFF333333);
            tvRight.setGravity(rightGravity);
            tvRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP, rightFontSize);

            LinearLayout.LayoutParams p_tvLeft, p_tvRight;
            if (leftString != null && leftString.length() > 0 && rightString != null
                    && rightString.length() > 0) {
                p_tvLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                p_tvLeft.topMargin = AppUtils.toPixel(60);
                p_tvLeft.leftMargin = AppUtils.toPixel(60);
                p_tvLeft.rightMargin = AppUtils.toPixel(60);
                tvLeft.setText(leftString);
                messageContainer.addView(tvLeft, p_tvLeft);

                p_tvRight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                p_tvRight.topMargin = AppUtils.toPixel(60);
                p_tvRight.leftMargin = AppUtils.toPixel(60);
                p_tvRight.rightMargin = AppUtils.toPixel(60);
                tvRight.setText(rightString);
                messageContainer.addView(tvRight, p_tvRight);

            } else if (leftString != null && leftString.length() > 0) {
                p_tvLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                p_tvLeft.topMargin = AppUtils.toPixel(80);
                p_tvLeft.leftMargin = AppUtils.toPixel(60);
                p_tvLeft.rightMargin = AppUtils.toPixel(60);
                tvLeft.setText(leftString);
                messageContainer.addView(tvLeft, p_tvLeft);
            } else if (rightString != null && rightString.length() > 0) {
                p_tvRight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                p_tvRight.topMargin = AppUtils.toPixel(80);
                p_tvRight.leftMargin = AppUtils.toPixel(60);
                p_tvRight.rightMargin = AppUtils.toPixel(60);
                tvRight.setText(rightString);
                messageContainer.addView(tvRight, p_tvRight);
            }

            LinearLayout.LayoutParams p_place = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixel(60));
            View v_place = new View(getContext());
            messageContainer.addView(v_place, p_place);
        }

        /**
         * Default sizes are 18 and 15 dip.
         */
        public void setTextPairSeq(CharSequence leftString, CharSequence rightString) {
            setTextPairWithSize(leftString, 18, rightString, 15);
        }

        public void setTextPairWithSize(CharSequence leftString, int leftFontSize, CharSequence rightString, int rightFontSize) {
            setTextViewsWithGravity(leftString, leftFontSize, Gravity.CENTER_HORIZONTAL,
                    rightString, rightFontSize, Gravity.CENTER_HORIZONTAL);
        }

        public void setDismissOnClick(boolean dismiss) {
            this.dismissOnClick = dismiss;
        }


        /**
         * Full width and wrap-content height inside messageContainer, which sits in the scroll
         * view.
         */
        public void setCustomView(View view) {
            setCustomViewWithParams(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * The cast holds because dialogPanel was added to this RelativeLayout in initViews with
         * RelativeLayout params.
         */
        public void setContentSize(int width, int height) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) dialogPanel.getLayoutParams();
            param.width = width;
            param.height = height;
            dialogPanel.setLayoutParams(param);
            dialogPanel.invalidate();
        }

        /**
         * Removes text views and any earlier custom view first, so only this one view is shown.
         */
        public void setCustomViewWithParams(View view, LinearLayout.LayoutParams params) {
            messageContainer.removeAllViews();
            messageContainer.addView(view, params);
        }


        /**
         * Shared by both buttons, matching the clicked view by identity; the caller's listener
         * receives the ContentView, not the button frame.
         */
        private OnClickListener buttonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == positiveButton) {
                    if (positiveListener != null) {
                        positiveListener.onClick(ContentView.this);
                    }

                    // Checked after the caller's listener has run, so that listener can call
                    // setDismissOnClick(false) to keep the dialog open for this very click.
                    if (dismissOnClick) {
                        dismiss();
                    }
                } else if (v == negativeButton) {
                    if (negativeListener != null) {
                        negativeListener.onClick(ContentView.this);

                    }

                    if (dismissOnClick) {
                        dismiss();
                    }
                }

            }
        };

        /**
         * The listener is stored even for empty text; empty text leaves this button's visibility
         * as it was and hides the whole bar only when the negative button is not visible.
         */
        public void setPositiveButton(String text, OnClickListener click) {
            positiveListener = click;
            if (text == null || text.length() <= 0) {
                if (negativeButton.getVisibility() != View.VISIBLE) {
                    buttonBar.setVisibility(View.GONE);
                }
                return;
            }
            buttonBar.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(View.VISIBLE);
            positiveText.setText(text);
            // The vertical separator shows only when the negative button is also visible.
            divider.setVisibility(negativeButton.getVisibility());

            updatePositiveBackground();

            // The negative button's corners depend on whether this one is shown, so it is redrawn
            // too.
            if (negativeButton.getVisibility() == View.VISIBLE) {
                updateNegativeBackground();
            }
        }

        /**
         * Both buttons are redrawn; the negative update also runs while that button is hidden,
         * which only sets a background nobody sees.
         */
        public void setPositiveBackgroundColors(int bgColor, int bgPressedColor) {
            positiveBgColor = bgColor;
            positiveBgPressedColor = bgPressedColor;
            updatePositiveBackground();
            updateNegativeBackground();
        }

        public void setPositiveTextColor(int color) {
            positiveText.setTextColor(color);
        }

        public void setPositiveTextColorList(ColorStateList color) {
            positiveText.setTextColor(color);
        }

        public void setNegativeTextColor(int color) {
            negativeText.setTextColor(color);
        }

        public void setNegativeTextColorList(ColorStateList color) {
            negativeText.setTextColor(color);
        }

        /**
         * Resets the text to fixed dark 0xFF333333 or grey 0xFFAAAAAA, so a color set earlier with
         * setPositiveTextColor is lost; the null check covers a field assigned in initViews.
         */
        public void setPositiveEnabled(boolean enabled) {
            if (positiveButton == null) return;
            positiveButton.setEnabled(enabled);
            if (enabled) {
                positiveText.setTextColor(0xFF333333);
            } else {
                positiveText.setTextColor(0xFFAAAAAA);
            }
        }

        public void setPositiveTextColorWhenShown(int color) {
            if (positiveButton == null) return;
            positiveText.setTextColor(color);
        }

        /**
         * Mirror of setPositiveButton with the roles of the two buttons swapped.
         */
        public void setNegativeButton(String text, OnClickListener click) {
            negativeListener = click;
            if (text == null || text.length() <= 0) {
                if (positiveButton.getVisibility() != View.VISIBLE) {
                    buttonBar.setVisibility(View.GONE);
                }
                return;
            }

            buttonBar.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            negativeText.setText(text);
            // The vertical separator shows only when the positive button is also visible.
            divider.setVisibility(positiveButton.getVisibility());

            updateNegativeBackground();
            // The positive button's corners depend on whether this one is shown, so it is redrawn
            // too.
            if (positiveButton.getVisibility() == View.VISIBLE) {

                updatePositiveBackground();
            }
        }

        /**
         * Both buttons are redrawn, so the positive background is rebuilt even while that button
         * is hidden.
         */
        public void setNegativeBackgroundColors(int bgColor, int bgPressedColor) {
            negativeBgColor = bgColor;
            negativeBgPressedColor = bgPressedColor;
            updateNegativeBackground();
            updatePositiveBackground();
        }

        /**
         * Like setPositiveEnabled, replaces any custom text color with fixed dark or grey.
         */
        public void setNegativeEnabled(boolean enabled) {
            if (negativeButton == null) return;
            negativeButton.setEnabled(enabled);
            if (enabled) {
                negativeText.setTextColor(0xFF333333);
            } else {
                negativeText.setTextColor(0xFFAAAAAA);
            }
        }

        /**
         * Same effect as setNegativeTextColor apart from the null check.
         */
        public void setNegativeTextColorWhenShown(int color) {
            if (negativeButton == null) return;
            negativeText.setTextColor(color);
        }


    }


}
