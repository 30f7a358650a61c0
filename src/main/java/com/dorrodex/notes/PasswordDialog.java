/*
 * Shows a centred modal that asks for a four-digit unlock code and reports success through a
 * callback. The keypad view passes its input string to onPasswordEntered. That method mirrors the
 * input length in a row of dots and, once four characters are in, compares the encoded input with
 * the short password held in ConfigStore. A match calls the listener set through
 * setPasswordListener and closes the dialog, while a mismatch shows a toast. In both cases the
 * dots and the keypad are then cleared. The forgot-password link closes the dialog and opens
 * either the settings page or a verification page, depending on whether the account has a phone
 * number or email bound.
 */
package com.dorrodex.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.PasswordKeypadView;
import com.dorrodex.setting.SettingPage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;

public class PasswordDialog extends Dialog {
    private PasswordKeypadView passwordInput;
    private PasswordDots dots;
    private TextView forgotView;

    /**
     * Optional success callback; while it is null, a correct code only dismisses the dialog.
     */
    private VoidCallback listener;

    public PasswordDialog(Context context) {
        super(context, R.style.dialog);

        buildLayout(context);
    }

    private void buildLayout(Context context) {
        // The window spans the full screen width, is drawn at 0.97 alpha and dims what lies behind
        // it to 0.7, while the visible card below is narrower.
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = AppUtils.getScreenWidth();
        lp.alpha = 0.97f;
        lp.dimAmount = 0.7f;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout rl = new RelativeLayout(context);
        setContentView(rl);

        // The card is the screen width less 180 scaled units, centred in the full-width window, so
        // it leaves an equal margin on each side.
        int width = AppUtils.getScreenWidth() - AppUtils.scaleSize(180);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        rl.addView(container, rlp);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(AppUtils.scaleSize(12));
        container.setBackground(gd);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout header = new RelativeLayout(context);
        container.addView(header, llp);
        header.setBackgroundResource(R.drawable.framework_dialog_titlebg);

        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.BLACK);
        title.setText("请输入4位解锁密码");
        header.addView(title, rllp);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        llp.topMargin = AppUtils.scaleSize(40);
        // The dot count of 4 has to agree with the length test in onPasswordEntered, or the dots
        // and the check would disagree about when input is complete.
        container.addView(dots = new PasswordDots(context, 4), llp);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = AppUtils.scaleSize(25);
        passwordInput = new PasswordKeypadView(context);
        // Each input string from the keypad goes through onPasswordEntered, which both updates the
        // dots and decides when to check.
        passwordInput.setOnPasswordInputListener(s -> onPasswordEntered(s));
        container.addView(passwordInput, llp);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.topMargin = AppUtils.scaleSize(35);
        llp.bottomMargin = AppUtils.scaleSize(70);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        forgotView = new TextView(context);
        forgotView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        forgotView.setTextColor(0xff666666);
        forgotView.setText("忘记密码？");
        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before either page is opened, so the user leaves the lock
                // prompt in both branches.
                PasswordDialog.this.dismiss();

                // Without a bound phone or email there is no way to verify the user, so the user
                // is sent to settings to bind one first.
                if (! ConfigStore.getInstance().hasMobileOrEmail()) {
                    AppUtils.showMessage(getContext(), "账号未关联邮箱或手机号，请先绑定后才能进行下一步操作");
                    SettingPage page = new SettingPage(MainPage.getInstance().getContext());
                    MainPage.getInstance().showOverlayPlain(page);
                }
                else {
                    VerifyPasswordPage page = new VerifyPasswordPage(MainPage.getInstance().getContext());
                    MainPage.getInstance().showOverlayPlain(page);
                }
            }
        });
        container.addView(forgotView, llp);
    }

    private void onPasswordEntered(String password) {
        // Filling the dots from the string length keeps them in step after deletions as well as
        // additions; for example, 2 characters fill the first two dots.
        dots.setFilledCount(password.length());

        // Using >= rather than == also triggers the check if more than four characters ever
        // arrive.
        if (password.length() >= 4) {
            // The stored short password is compared in its encoded form, so the typed code is
            // encoded the same way before the equals test.
            if (AppUtils.encodePassword(password).equals(ConfigStore.getInstance().shortPass)) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                if (listener != null)
                    listener.onComplete();

                dismiss();
            }
            else {
                Toast.makeText(getContext(), "密码错误，请重新输入", Toast.LENGTH_SHORT).show();
            }

            // The reset runs after both a match and a mismatch, so a wrong code leaves an empty
            // keypad for the next try.
            dots.setFilledCount(0);
            passwordInput.clearInput();
        }
    }

    public void setPasswordListener(VoidCallback listener) {
        this.listener = listener;
    }

    /**
     * A horizontal row of fixed-size circles that shows how many code digits have been typed.
     */
    private class PasswordDots extends LinearLayout {
        private ArrayList<View> dots = new ArrayList<>();

        public PasswordDots(Context context, int count) {
            super(context);

            for (int i = 0; i < count; i ++) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(AppUtils.scaleSize(12), AppUtils.scaleSize(12));
                // Only dots after the first get a left margin, so the spacing falls between dots
                // and not before the first one.
                if (i != 0) {
                    llp.leftMargin = AppUtils.scaleSize(15);
                }

                View dot = new View(getContext());
                GradientDrawable gd = new GradientDrawable();
                // A corner radius of 12 on a 12-by-12 view rounds the square into a circle.
                gd.setCornerRadius(AppUtils.scaleSize(12));
                gd.setStroke(AppUtils.scaleSize(2), Color.BLACK);
                dot.setBackground(gd);
                addView(dot, llp);
                dots.add(dot);
            }
        }

        /**
         * A fresh drawable is built for every dot on each call: dots below count become solid
         * black discs and the rest go back to outlines, so a count of 0 clears all of them.
         */
        public void setFilledCount(int count) {
            for (int i = 0; i < dots.size(); i ++) {
                GradientDrawable gd = new GradientDrawable();
                if (i < count) {
                    gd.setCornerRadius(AppUtils.scaleSize(12));
                    gd.setColor(Color.BLACK);
                }
                else {
                    gd.setCornerRadius(AppUtils.scaleSize(12));
                    gd.setStroke(AppUtils.scaleSize(2), Color.BLACK);
                }

                dots.get(i).setBackground(gd);
            }
        }
    }
}
