/*
 * Builds, in code, a full-screen dimmed overlay page. It shows a centred white rounded card with a
 * title, an intro line, one permission row (an icon beside a title and a description) and a single
 * confirm button. Each of the three constructors builds the same layout right after the BasePage
 * constructor. A click on the confirm button goes through one shared listener, which looks up the
 * positive listener field at click time, so setPositiveButton works whether it is called before or
 * after the page is shown. onBack returns true in every case.
 */
package com.dorrodex.yunxiaoji;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;

public class PermissionPage extends BasePage {
    /**
     * Fixed-height row under the permission text that holds the button group.
     */
    private RelativeLayout buttonContainer;
    private TextView negativeButton;
    private TextView confirmButton;

    /**
     * Set through setPositiveButton; null means a confirm click does nothing.
     */
    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;

    /**
     * Shared by the buttons and matched by object identity against the button fields. The outer
     * listener receives the button view itself, not the view passed in.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == negativeButton) {
                if(negativeClickListener != null) negativeClickListener.onClick(negativeButton);
            } else if(v == confirmButton) {
                if(positiveClickListener != null) positiveClickListener.onClick(confirmButton);
            }
        }
    };
    public PermissionPage(Context context) {
        super(context);
        buildLayout(context);
    }

    public PermissionPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout(context);
    }

    public PermissionPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout(context);
    }

    public boolean onBack() {
        return true;
    }

    /**
     * Called from each constructor. Views are nested in order: card, then title, intro and
     * permission row, then the button area, and each block's top margin sets the vertical spacing.
     */
    private void buildLayout(Context context) {
        RelativeLayout.LayoutParams param;

        // The card is 85% of the screen width, truncated to an int; for example, a width of 1000
        // gives 850.
        int pageWidth = (int)(AppUtils.getScreenWidth() * 0.85);
        //设置半透明黑底色
        setBackgroundColor(0x99000000);

        //内容区域
        param = new RelativeLayout.LayoutParams(pageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The card is centred both ways in the dimmed page, and its height wraps its content.
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        final LinearLayout mainContentBox = new LinearLayout(context);
        addView(mainContentBox, param);
        mainContentBox.setOrientation(LinearLayout.VERTICAL);
        //设置圆角白色内容区底
        GradientDrawable mainContentBg = new GradientDrawable();
        mainContentBg.setColor(0xffffffff);
        mainContentBg.setCornerRadius(AppUtils.toPx(40));
        mainContentBox.setBackgroundDrawable(mainContentBg);

        LinearLayout.LayoutParams mainContentBox_Param;

        //---------- 标题，“应用权限申请”
        mainContentBox_Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mainContentBox_Param.gravity = Gravity.CENTER_HORIZONTAL;
        mainContentBox_Param.topMargin = AppUtils.toPx(40);
        // The chained assignment gives the title equal left and right margins.
        mainContentBox_Param.leftMargin = mainContentBox_Param.rightMargin = AppUtils.toPx(60);
        TextView titleText = new TextView(getContext());
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleText.setText("应用权限申请");
        titleText.setTextColor(0xff000000);
        mainContentBox.addView(titleText, mainContentBox_Param);

        //---------- 文本，描述申请权限原因
        mainContentBox_Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mainContentBox_Param.topMargin = AppUtils.toPx(20);
        mainContentBox_Param.leftMargin = mainContentBox_Param.rightMargin = AppUtils.toPx(60);
        TextView introText = new TextView(getContext());
        introText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        introText.setText("欢迎使用云小记，为了能更好的使用此应用，我们将向您请求以下权限：");
        introText.setTextColor(0xff333333);
        mainContentBox.addView(introText, mainContentBox_Param);

        //---------- 文本 ---授权权限：读写图片、文件
        mainContentBox_Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mainContentBox_Param.topMargin = AppUtils.toPx(40);
        mainContentBox_Param.leftMargin = mainContentBox_Param.rightMargin = AppUtils.toPx(60);

        //图标
        LinearLayout authBox = new LinearLayout(context);
        // authBox uses LinearLayout's default horizontal orientation, so the icon sits to the left
        // of the text column.
        mainContentBox.addView(authBox, mainContentBox_Param);
        LinearLayout.LayoutParams param_;
        // A fixed square icon; FIT_XY stretches the drawable to fill it exactly, whatever its
        // aspect ratio.
        param_ = new LinearLayout.LayoutParams(AppUtils.toPx(50), AppUtils.toPx(50));
        ImageView topicImage = new ImageView(context);
        topicImage.setScaleType(ImageView.ScaleType.FIT_XY);
        topicImage.setImageResource(R.drawable.permission_file);
        authBox.addView(topicImage, param_);
        //描述文本
        param_ = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param_.leftMargin = AppUtils.toPx(10);
        LinearLayout contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        // MATCH_PARENT in a horizontal row gives the text column the width left after the icon and
        // the 10-unit left margin.
        authBox.addView(contentBox, param_);
        //主标题
        param_ = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView contentText1 = new TextView(context);
        contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        contentText1.setText("读写设备上的照片及文件");
        contentText1.setTextColor(0xff000000);
        contentBox.addView(contentText1, param_);
        //描述文本
        param_ = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView contentText2 = new TextView(context);
        contentText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contentText2.setText("旧版应用数据存储在外部存储中，APP需要从外部存储读取旧版数据");
        contentText2.setTextColor(0xff999999);
        contentBox.addView(contentText2, param_);

        //---------- 确认按钮区
        mainContentBox_Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AppUtils.toPx(80));
        mainContentBox_Param.topMargin = AppUtils.toPx(50);
        mainContentBox_Param.bottomMargin = AppUtils.toPx(55);
        buttonContainer = new RelativeLayout(context);
        mainContentBox.addView(buttonContainer, mainContentBox_Param);
        buttonContainer.setMinimumHeight(AppUtils.toPx(15));

        // The button group fills the container apart from equal side margins and also lays out
        // horizontally.
        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        param.leftMargin = AppUtils.toPx(60);
        param.rightMargin = AppUtils.toPx(60);
        LinearLayout buttonGroup = new LinearLayout(context);
        buttonContainer.addView(buttonGroup, param);

        //取消按钮背景
        LinearLayout.LayoutParams button_Param;
        // The normal and pressed drawables in each pair share the same corner radius and differ
        // only in fill colour, so the shape does not change when the state changes.
        GradientDrawable cancelButtonBg_normal = new GradientDrawable();
        cancelButtonBg_normal.setColor(0xffdddddd);
        cancelButtonBg_normal.setCornerRadius(AppUtils.toPx(40));
        GradientDrawable cancelButtonBg_hover = new GradientDrawable();
        cancelButtonBg_hover.setColor(0xffcccccc);
        cancelButtonBg_hover.setCornerRadius(AppUtils.toPx(40));
        StateListDrawable cancelButtonBg = AppUtils.createStateDrawable(context,
                cancelButtonBg_normal, cancelButtonBg_hover);

        // The confirm button uses an amber fill, with a lighter amber for its second state.
        GradientDrawable confirmButtonBg_normal = new GradientDrawable();
        confirmButtonBg_normal.setColor(0xffffc028);
        confirmButtonBg_normal.setCornerRadius(AppUtils.toPx(40));
        GradientDrawable confirmButtonBg_hover = new GradientDrawable();
        confirmButtonBg_hover.setColor(0xfffdcd59);
        confirmButtonBg_hover.setCornerRadius(AppUtils.toPx(40));
        StateListDrawable confirmButtonBg = AppUtils.createStateDrawable(context,
                confirmButtonBg_normal, confirmButtonBg_hover);

        // With weight 1, the single button takes the whole row width; any further child with the
        // same weight would split it equally.
        button_Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        button_Param.weight = 1;
        confirmButton = new TextView(context);
        buttonGroup.addView(confirmButton, button_Param);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        confirmButton.setTextColor(0xffffffff);
        confirmButton.setBackgroundDrawable(confirmButtonBg);
        confirmButton.setText("我知道了");
        // The shared listener is attached instead of positiveClickListener, because that field is
        // still null while the layout is built.
        confirmButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Stores the listener only; null clears it.
     */
    public void setNegativeButton(View.OnClickListener listener) {
        this.negativeClickListener = listener;
    }

    /**
     * Read by the shared click listener when the confirm button is clicked; null clears it.
     */
    public void setPositiveButton(View.OnClickListener listener) {
        this.positiveClickListener = listener;
    }
}
