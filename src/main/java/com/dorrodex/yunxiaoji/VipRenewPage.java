/*
 * Builds a VIP renewal screen entirely in code, with a goods grid fetched from a server, a choice
 * between Alipay and WeChat Pay, an agreement checkbox and a pay button. Goods load on a worker
 * thread in loadGoods and are shown by GoodsGrid, whose selection sets selectedGoods and the
 * payable price text. startPay checks the agreement, the selection and the shared busy flag, then
 * creates an order on a worker thread. It hands that order to payWithAlipay, which stays on the
 * worker thread, or to payWithWechat, which is posted to the UI thread. Both paths record
 * outTradeNo, and a confirmed payment ends in queryPayResult, which polls the order and shows the
 * outcome through statusTips.
 */
package com.dorrodex.yunxiaoji;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.StatusTips;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HttpClient;
import com.dorrodex.yunxiaoji.wxapi.WxPayManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All of its UI is created once in the constructor. The WeChat result callback registered there is
 * unregistered in onDestroy.
 */
public class VipRenewPage extends BasePage {	
    
	private RelativeLayout titleBar;
    private ImageButton backButton;
    private TextView titleText;
    private LinearLayout contentLayout;
    private TextView alipayView, wxPayView, priceText, payButton;
    private ImageView agreeCheck;
    private GoodsGrid goodsGrid;

    private FrameLayout contentFrame;
    private StatusTips statusTips;
    /**
     * One flag shared by loadGoods and startPay. No payment can start while goods are loading, and
     * a retry cannot start another fetch while an order is being created. Each path clears it on
     * the UI thread.
     */
    private boolean busy;
    private LoadingView loadingView;
    /**
     * Order number of the payment in progress. payWithAlipay reads it from the order's biz_content
     * and payWithWechat from the orderid field, and queryPayResult polls the server with it.
     */
    private String outTradeNo;
    
    /**
     * Holds PAY_WECHAT or PAY_ALIPAY and is set only by setPayMethod. Because initViews selects
     * alipayView, it starts as Alipay.
     */
    private int payType;
    /**
     * Sent as the username when an order is created. It starts from ConfigStore and can be
     * replaced through setAccount.
     */
    private String accountId;
    /**
     * Sent as the uid when an order is created, and passed with the renewal event after a
     * confirmed payment.
     */
    private String accountKey;
    /**
     * Toggled by the checkbox and by its label. startPay refuses to continue while it is false.
     */
    private boolean agreed;
    /**
     * The goods the next order is created for. It stays null until GoodsGrid selects its first
     * tile, so startPay does nothing before goods arrive.
     */
    private GoodsItem selectedGoods;

    /**
     * Values stored in payType; startPay and buildPayRequest branch on them.
     */
    public static final int PAY_WECHAT = 0;
    public static final int PAY_ALIPAY = 1;

    private Handler handler = new Handler();
    /**
     * The two payment method views that setPayMethod restyles on every selection; initViews fills
     * it.
     */
    private ArrayList<TextView> payMethodViews = new ArrayList<TextView>();

    /**
     * One entry of the goods list as parsed by fetchGoods. price is an integer in hundredths and
     * is shown divided by 100, while orig is shown as-is, struck through.
     */
    private class GoodsItem {
        public String name;
        public String goodsId;
        public String orig;
        public int price;
    }
    
    private class OrderInfo {
        public String first;
        public String second;
        public String third;
    }

    /**
     * Square tile for one GoodsItem. The price and unit are centred, the name sits at the top and
     * the struck-through original price at the bottom. setSelected rebuilds its background to mark
     * the chosen tile.
     */
    private class GoodsItemView extends RelativeLayout {
        private TextView priceText, origPriceText, nameText, unitText;
        private GoodsItem goods;

        public GoodsItemView(Context context) {
            super(context);

            // Default unselected look. setSelected(false) rebuilds the same values, so change both
            // places together.
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(AppUtils.dp(5));
            bg.setColor(0xFFFFFFFF);
            bg.setStroke(1, 0xFFCCCCCC);
            setBackground(bg);

            RelativeLayout.LayoutParams rlp;
            LinearLayout.LayoutParams llp;

            rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 
                RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            LinearLayout priceLayout = new LinearLayout(context);
            addView(priceLayout, rlp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.BOTTOM;
            priceText = new TextView(context);
            priceText.setTextColor(0xFF333333);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            priceLayout.addView(priceText, llp);

            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.BOTTOM;
            unitText = new TextView(context);
            unitText.setTextColor(0xFF333333);
            unitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            unitText.setText("元");
            priceLayout.addView(unitText, llp);

            rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp.topMargin = AppUtils.dp(5);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            nameText = new TextView(context);
            nameText.setTextColor(0xFF333333);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            addView(nameText, rlp);

            rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp.bottomMargin = AppUtils.dp(5);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            origPriceText = new TextView(context);
            origPriceText.setTextColor(0xFF999999);
            origPriceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            // setFlags replaces the paint's flags with strike-through alone rather than adding it
            // to the existing ones.
            origPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            addView(origPriceText, rlp);
        }

        /**
         * Keeps the item for getGoods and formats the price: a whole amount prints without
         * decimals, otherwise with two. For example, price 2000 gives 20.0 and prints "20". Price
         * 1990 gives 19.9, which truncates to 19, leaves a fractional part and prints "19.90".
         */
        public void bind(GoodsItem goods) {
            this.goods = goods;

            float p = goods.price / 100.0f;
            int p2 = (int)p;
            if (p - p2 > 0.0f) {
                priceText.setText(String.format("%.2f", p));
            } else {
                priceText.setText(String.format("%d", p2));
            }

            nameText.setText(goods.name);
            origPriceText.setText(goods.orig);
        }

        /**
         * Overridden without calling the superclass, so only the background changes. Selected
         * tiles get a yellow fill with a darker stroke, others the default white look. GoodsGrid
         * calls this for every tile on each selection.
         */
        @Override
        public void setSelected(boolean selected) {
            if (selected) {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(AppUtils.dp(5));
                bg.setColor(0xFFFFD05E);
                bg.setStroke(1, 0xFFF0AA00);
                setBackground(bg);
            } else {
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(AppUtils.dp(5));
                bg.setColor(0xFFFFFFFF);
                bg.setStroke(1, 0xFFCCCCCC);
                setBackground(bg);    
            }
        }

        public GoodsItem getGoods() {
            return goods;
        }
    }

    /**
     * Vertical stack of horizontal rows, each holding up to columns tiles. It tracks its tiles in
     * items so a tap can deselect all the others.
     */
    private class GoodsGrid extends LinearLayout {
        /**
         * Fixed at four; both the tile size and the row count derive from it.
         */
        private int columns = 4;
        private int itemSize;
        private ArrayList<GoodsItemView> items = new ArrayList<GoodsItemView>();
        private ArrayList<GoodsItem> goods = new ArrayList<GoodsItem>();

        public GoodsGrid(Context context) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);
            // Tile width and height: the screen width minus the 100dp of left and right margins
            // initViews gives the grid, minus three 30dp gaps between four columns, divided by
            // four. The 30dp gap matches the leftMargin setGoods gives every column after the
            // first, so change both together.
            itemSize = (AppUtils.screenWidth() - AppUtils.dp(100) - AppUtils.dp(30) * (columns - 1)) / columns;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                onGoodsSelected((GoodsItemView)v);
            }
        };

        /**
         * Runs on a tap and once after setGoods. It writes the outer page's selectedGoods and
         * priceText, formatting the price as GoodsItemView.bind does. It then restyles every tile
         * so exactly one shows as selected.
         */
        private void onGoodsSelected(GoodsItemView view) {
            selectedGoods = view.getGoods();
            float p = selectedGoods.price / 100.0f;
            int p2 = (int)p;
            if (p - p2 > 0.0f) {
                priceText.setText(String.format("%.2f", p));
            } else {
                priceText.setText(String.format("%d", p2));
            }
            for (GoodsItemView item : items) {
                if (item == view) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
        }

        /**
         * Rows are appended after any rows already present; only the items list is cleared, not
         * the child views.
         */
        public void setGoods(ArrayList<GoodsItem> goods) {
            this.goods = goods;

            items.clear();

            // Ceiling division: 5 goods in 4 columns gives (5 + 3) / 4 = 2 rows, and 0 goods gives
            // 0 rows and no selection.
            int rows = (goods.size() + (columns - 1)) / columns;
            int cur = 0;
            for (int i = 0; i < rows; ++i) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                LinearLayout row = new LinearLayout(getContext());
                addView(row, llp);

                for (int k = 0; k < columns; ++k) {
                    // Past the last goods, the remaining columns of the final row stay empty. With
                    // 5 goods, row two fills column 0 and skips columns 1 to 3.
                    if (cur >= goods.size()) {
                        cur++;
                        continue;
                    }

                    // Square tiles. The first column and the first row get no margin, so spacing
                    // appears only between tiles.
                    llp = new LinearLayout.LayoutParams(itemSize, itemSize);
                    if (k != 0) {
                        llp.leftMargin = AppUtils.dp(30);
                    }
                    if (i != 0) {
                        llp.topMargin = AppUtils.dp(30);
                    }

                    GoodsItem goods2 = goods.get(cur++);
                    GoodsItemView view = new GoodsItemView(getContext());
                    view.bind(goods2);
                    view.setOnClickListener(itemClickListener);
                    row.addView(view, llp);

                    items.add(view);
                }
            }

            // Preselects the first tile so selectedGoods and the price text are set as soon as
            // goods arrive.
            if (items.size() > 0) {
                onGoodsSelected(items.get(0));
            }
        }
    }

    /**
     * Receives WeChat Pay results through WxPayManager; it is registered at the end of initViews
     * and removed in onDestroy. Only ERR_OK goes on to query the order, using the outTradeNo
     * stored by payWithWechat. Any other code re-enables the pay button and shows either the error
     * code or a cancellation toast.
     */
    private WxPayManager.WxPayCallback wxPayCallback = new WxPayManager.WxPayCallback() {
        @Override
        public void onPayResult( int code ) {
            if (code == BaseResp.ErrCode.ERR_OK) {
                queryPayResult();
            } else if (code != BaseResp.ErrCode.ERR_USER_CANCEL) {
                payButton.setEnabled(true);
                payButton.setText("立即支付");
                AppUtils.showToast(getContext(), "支付失败，错误码：" + code);
            } else {
                payButton.setEnabled(true);
                payButton.setText("立即支付");
                AppUtils.showToast(getContext(), "您已取消支付");
            }
        }
    };

    /**
     * Shared by both payment method views; setPayMethod tells them apart by identity.
     */
    private View.OnClickListener payMethodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPayMethod(v);
        }
    };

    /**
     * Handles the back button and the pay button. Back is passed to the hosting Activity, so the
     * page's context has to be an Activity.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                ((Activity)getContext()).onBackPressed();
            } else if (v == payButton) {
                startPay();
            } else if (v == backButton) {
                ((Activity)getContext()).onBackPressed();
            }
        }
    };
    
    /**
     * All views are built and the goods fetch starts during construction.
     */
    public VipRenewPage(Context context) {
        super(context);
        
        initViews(context);
    }
    
    /**
     * Runs on the worker thread started by startPay, because PayTask.payV2 blocks until the Alipay
     * flow finishes. resp.data is the order string, and its biz_content JSON supplies outTradeNo
     * before payment starts. Only a resultStatus of "9000" counts as paid; an exception, a
     * non-zero code or an empty order number leaves payResult false.
     */
    private void payWithAlipay( final ApiResponse resp ) {
        boolean payResult = false;
        String errMsg = null;
        try {
            if (resp.code == 0) {   // success
                // 为了能够解析data字段，将其追加到一个无用URI串后面，然后使用URI获取该字段
                Uri uri = Uri.parse("http://xxx.com/xxx?" + resp.data);
                JSONObject json = new JSONObject(uri.getQueryParameter("biz_content"));
                outTradeNo = json.getString("out_trade_no");
                // queryPayResult needs the order number, so payment is not attempted without it.
                if (outTradeNo != null && outTradeNo.length() > 0) {
                    PayTask alipay = new PayTask((Activity)getContext());
                    // The order string returned by the server goes to the SDK unchanged; true asks
                    // the SDK to show its own loading UI.
                    Map<String,String> result = alipay.payV2(resp.data, true);
                    if (result != null) {
                        String status = result.get("resultStatus");
                        if (status != null && status.equals("9000")) {
                            payResult = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        
        final boolean payResultFinal = payResult;        
        final String errMsgFinal = errMsg;
        // Back on the UI thread, the outcome is reported. The busy flag, loading view and pay
        // button are reset in every case, including success, where queryPayResult then takes over.
        post(new Runnable() {
            @Override
            public void run() {
                if (payResultFinal) {
                    queryPayResult();
                } else {
                    String msg = errMsgFinal;
                    if (msg == null || msg.length() == 0) {
                        msg = "支付失败！";
                    }
                    ToastView.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
                busy = false;
                loadingView.setVisibility(GONE);
                payButton.setEnabled(true);
                payButton.setText("立即支付");
            }
        });
    }
    
    /**
     * Builds the page in z-order: contentFrame first, then the title bar, status tips, loading
     * view and contact line above it, so the overlays cover the scrolling content. It ends by
     * starting loadGoods and registering the WeChat callback.
     */
    private void initViews(Context context) {
        RelativeLayout.LayoutParams rlp;
        
        contentFrame = new FrameLayout(context);
        addView(contentFrame, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(0xFFF0F0F0);
        
        // Default account values. setAccount can replace both later, and they are read only when
        // an order is created and after a confirmed payment.
        accountId = ConfigStore.getInstance().username;
        accountKey = ConfigStore.getInstance().uid;
        
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        titleBar.setId(AppUtils.generateViewId());
        titleBar.setBackgroundColor(0xFFFFD05E);
        addView(titleBar, rlp);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.leftMargin = AppUtils.dp(13);
        backButton.setOnClickListener(actionClickListener);
        titleBar.addView(backButton, rlp);
        titleText = new TextView(context);
        titleText.setSingleLine();
        titleText.setTextColor(0xFF000000);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setText("VIP续费");   
        titleText.setGravity(Gravity.CENTER);
        rlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, 
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleBar.addView(titleText, rlp);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        com.dorrodex.ctrls.ScrollView scrollView = new com.dorrodex.ctrls.ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setVerticalFadingEdgeEnabled(false);
		contentFrame.addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        contentLayout.setId(AppUtils.generateViewId());

        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The top margin leaves room for the 90dp title bar, which is drawn over the scroll
        // content rather than beside it.
        llp.topMargin = AppUtils.dp(140);
        llp.leftMargin = AppUtils.dp(20);
        TextView tv = new TextView(context);
        tv.setText("套餐选择：");
        tv.setTextColor(0xFF333333);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        contentLayout.addView(tv, llp);

        // These 50dp left and right margins are the 100dp subtracted in GoodsGrid's tile size
        // calculation.
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = AppUtils.dp(40);
        llp.leftMargin = AppUtils.dp(50);
        llp.rightMargin = AppUtils.dp(50);
        goodsGrid = new GoodsGrid(context);
        contentLayout.addView(goodsGrid, llp);

        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = AppUtils.dp(40);
        llp.leftMargin = AppUtils.dp(20);
        tv = new TextView(context);
        tv.setText("支付方式：");
        tv.setTextColor(0xFF333333);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        contentLayout.addView(tv, llp);

        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = AppUtils.dp(20);
        llp.leftMargin = AppUtils.dp(50);
        LinearLayout row = new LinearLayout(context);
        contentLayout.addView(row, llp);

        llp = new LinearLayout.LayoutParams(AppUtils.dp(180), AppUtils.dp(60));
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        alipayView = new TextView(context);
        alipayView.setGravity(Gravity.CENTER);
        alipayView.setText("支付宝支付");
        alipayView.setTextColor(0xFF333333);
        alipayView.setGravity(Gravity.CENTER);
        alipayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(1, 0xFFFFD05E);
        drawable.setColor(0xFFFFFFFF);

        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setStroke(1, 0xFFFFD05E);
        pressDrawable.setColor(0xFFFFFFFF);

        alipayView.setBackgroundDrawable(
            AppUtils.createStateBackground(getContext(), drawable, pressDrawable));
        alipayView.setOnClickListener(payMethodClickListener);
        row.addView(alipayView, llp);

        llp = new LinearLayout.LayoutParams(AppUtils.dp(180), AppUtils.dp(60));
        llp.leftMargin = AppUtils.dp(30);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        wxPayView = new TextView(context);
        wxPayView.setGravity(Gravity.CENTER);
        wxPayView.setText("微信支付");
        wxPayView.setTextColor(0xFFFFD05E);
        wxPayView.setGravity(Gravity.CENTER);
        wxPayView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        drawable = new GradientDrawable();
        drawable.setStroke(1, 0xFFFFD05E);
        drawable.setColor(0xFFFFFFFF);

        pressDrawable = new GradientDrawable();
        pressDrawable.setStroke(1, 0xFFFFD05E);
        pressDrawable.setColor(0xFFFFFFFF);

        wxPayView.setBackgroundDrawable(
            AppUtils.createStateBackground(getContext(), drawable, pressDrawable));
        wxPayView.setOnClickListener(payMethodClickListener);
        row.addView(wxPayView, llp);

        // setPayMethod restyles only the views in this list, so a new method view must be added
        // here and given a branch there.
        payMethodViews.add(wxPayView);
        payMethodViews.add(alipayView);

        // Makes Alipay the default, which also overrides the colours set on both views above.
        setPayMethod(alipayView);

        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = AppUtils.dp(40);
        llp.leftMargin = AppUtils.dp(20);
        row = new LinearLayout(context);
        contentLayout.addView(row, llp);

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.BOTTOM;
        tv = new TextView(context);
        tv.setText("应付金额：");
        tv.setTextColor(0xFF333333);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.addView(tv, llp);

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.BOTTOM;
        llp.leftMargin = AppUtils.dp(10);
        llp.bottomMargin = -AppUtils.dp(3);
        tv = new TextView(context);
        tv.setText("￥");
        tv.setTextColor(0xFFFFC22D);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        row.addView(tv, llp);

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.BOTTOM;
        llp.bottomMargin = -AppUtils.dp(5);
        priceText = new TextView(context);
        // Placeholder until GoodsGrid selects its first tile and rewrites this text.
        priceText.setText("20");
        priceText.setTextColor(0xFFFFC22D);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        row.addView(priceText, llp);

        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        llp.topMargin = AppUtils.dp(60);
        llp.leftMargin = AppUtils.dp(50);
        llp.rightMargin = AppUtils.dp(50);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        payButton = new TextView(context);
        payButton.setGravity(Gravity.CENTER);
        payButton.setText("立即支付");
        payButton.setTextColor(0xFF333333);
        payButton.setGravity(Gravity.CENTER);
        payButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        drawable = new GradientDrawable();
        drawable.setCornerRadius(AppUtils.dp(10));
        drawable.setColor(0xFFFFFFFF);

        pressDrawable = new GradientDrawable();
        pressDrawable.setCornerRadius(AppUtils.dp(10));
        pressDrawable.setColor(0xFFFAFAFA);

        payButton.setBackgroundDrawable(
            AppUtils.createStateBackground(getContext(), drawable, pressDrawable));
        payButton.setOnClickListener(actionClickListener);
        contentLayout.addView(payButton, llp);

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, AppUtils.dp(50));
        llp.topMargin = AppUtils.dp(30);
        llp.leftMargin = AppUtils.dp(42);
        row = new LinearLayout(getContext());
        contentLayout.addView(row, llp);

        // Shared by the checkbox and its label, so tapping either one toggles agreed and swaps the
        // icon.
        View.OnClickListener agreeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreed = !agreed;
                agreeCheck.setImageResource(agreed ? R.drawable.editor_checked : R.drawable.editor_uncheck);
            }
        };

        llp = new LinearLayout.LayoutParams(AppUtils.dp(45), AppUtils.dp(28));
        llp.gravity = Gravity.CENTER_VERTICAL;
        agreeCheck = new ImageView(getContext());
        agreeCheck.setScaleType(ImageView.ScaleType.FIT_XY);
        agreeCheck.setImageResource(R.drawable.editor_uncheck);
        row.addView(agreeCheck, llp);
        agreeCheck.setOnClickListener(agreeClickListener);

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        llp.leftMargin = AppUtils.dp(5);
        TextView agreeText = new TextView(getContext());
        agreeText.setText("我已阅读并同意");
        agreeText.setTextColor(0xFF999999);
        agreeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        row.addView(agreeText, llp);
        agreeText.setOnClickListener(agreeClickListener);

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        llp.leftMargin = AppUtils.dp(5);
        TextView agreeText2 = new TextView(getContext());
        agreeText2.setText("《会员服务协议》");
        agreeText2.setTextColor(0xFFFFD05E);
        agreeText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        row.addView(agreeText2, llp);

        // Opens the agreement page through the main page; it does not change agreed.
        agreeText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPage.getInstance().openUrl("http://vip.notes-app.example/vipagreement.html");
            }
        });

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = AppUtils.dp(80);
        llp.leftMargin = AppUtils.dp(50);
        llp.rightMargin = AppUtils.dp(50);
        TextView descText = new TextView(getContext());
        descText.setText("VIP有哪些功能？\n\n" +
                "1.云同步，数据保存在云端服务器，确保数据不会因为卸载软件或其它意外而丢失\n" + 
                "2.便签上限为400个（普通用户上限为200个）\n" +
                "3.可使用VIP专属功能和模板（PC端）");

        descText.setTextColor(0xFF999999);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contentLayout.addView(descText, llp);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        addView(statusTips, rlp);
        // Retry reruns loadGoods, which starts nothing while busy is set.
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                loadGoods();
            }
        });
        // Hides the whole scrolling form while a tip is shown, so loading, error, empty and result
        // states replace it.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged( boolean visible )
            {
                contentFrame.setVisibility(visible ? GONE : VISIBLE);
            }
        });

        // Shown only from the moment pay is tapped until the order is handed to a payment SDK or
        // fails.
        rlp = new RelativeLayout.LayoutParams(AppUtils.dp(200), AppUtils.dp(160));
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView = new LoadingView(context);
        addView(loadingView, rlp);
        loadingView.setText("正在发起支付...");
        loadingView.setVisibility(GONE);

        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.bottomMargin = AppUtils.dp(30);
        tv = new TextView(context);
        tv.setText("客服QQ:123456789");
        tv.setTextColor(0xFF999999);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        addView(tv, rlp);

        // 商品列表
        loadGoods();

        // Registered once per page; onDestroy removes it again.
        WxPayManager.addCallback(wxPayCallback);
    }
    
    /**
     * A blocking HTTP GET, so it is called only from the worker thread in loadGoods. It returns
     * null when the request gives no body, which loadGoods shows as an error. A parse failure
     * keeps whatever items were read before it; for example, if the third object lacks price, two
     * items are returned. A failure on the first object yields an empty list and the empty state.
     */
    private ArrayList<GoodsItem> fetchGoods() {
        // 获取商品列表
        HttpClient httpClient = new HttpClient();
        String url = "https://vip.notes-app.example/goodsList";
        String strResult = httpClient.execute(url, "GET", null, null, null);
        if (strResult == null) {
            return null;
        }

        ArrayList<GoodsItem> goods = new ArrayList<GoodsItem>();
        try {
            JSONArray json = new JSONArray(strResult);
            for (int i = 0; i < json.length(); ++i) {
                JSONObject json2 = json.getJSONObject(i);
                GoodsItem goods2 = new GoodsItem();
                goods2.name = json2.getString("name");
                goods2.goodsId = json2.getString("goodsid");
                goods2.orig = json2.getString("orig");
                // getInt requires price to be an integer number of hundredths; the display divides
                // it by 100.
                goods2.price = json2.getInt("price");
                goods.add(goods2);
            }
        } catch (Exception ex) {
        }

        return goods;
    }

    /**
     * Resets the tip first, then fetches on a new thread and posts the result back, because views
     * are touched only on the UI thread. A call while busy only resets the tip. A null result
     * shows the retryable error, an empty list shows the empty state, and otherwise the tip hides
     * and the grid fills.
     */
    private void loadGoods() {
        statusTips.reset();

        if (!busy) {
            busy = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<GoodsItem> fetched = fetchGoods();

                    post(new Runnable() {
                        @Override
                        public void run() {
                            busy = false;
                            if (fetched == null) {
                                statusTips.showError();
                            } else if (fetched.size() == 0) {
                                statusTips.showEmpty("未读取到数据", "");
                            } else {
                                statusTips.hide();
                                goodsGrid.setGoods(fetched);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Shows the loading tip directly, so it is called on the UI thread; the polling itself runs on
     * a worker thread. It asks about outTradeNo up to three times and stops at the first response
     * with code 0. It sleeps three seconds after every other response, so an order that keeps
     * failing takes about nine seconds plus request time before the failure result appears.
     */
    private void queryPayResult() {
        statusTips.showLoading("正在查询支付结果...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse resp = null;

                // 查询3次
                for (int i = 0; i < 3; ++i) {
                    resp = ApiClient.queryOrder(outTradeNo);
                    if (resp.code == 0) {
                        break;
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                    }
                }

                final ApiResponse resp2 = resp;

                post(new Runnable() {
                    @Override
                    public void run() {
                        payButton.setEnabled(true);
                        payButton.setText("立即支付");

                        // On success, resp2.data is shown as the account's new expiry. On failure,
                        // the text advises restarting the app, since the payment may still have
                        // gone through.
                        if (resp2.code == 0) {
                            statusTips.showResult("支付成功！", "账号有效期已更新至：" + resp2.data);

                            EventBus.dispatch(EventType.RENEWAL, accountKey);

                            SyncManager.startSync(true);
                        } else {
                            statusTips.showResult("查询失败！", "可能是网络原因或服务器出错\n请重启APP后查看是否已续费成功");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Checks three things in order: agreement, which shows a toast if missing, then a selected
     * goods and then busy, both silently. It then locks the button, shows the loading view and
     * creates the order on a worker thread. Alipay continues on that same thread, while WeChat is
     * posted to the UI thread, where payWithWechat updates views.
     */
    private void startPay() {
        if (!agreed) {
            ToastView.makeText(getContext(), "请先阅读并同意会员服务协议！", 3000).show();
            return;
        }

        if (selectedGoods == null) {
            // 没有选择套餐
            return;
        }

        if (busy) {
            return;
        }

        loadingView.setVisibility(VISIBLE);

        busy = true;
        payButton.setEnabled(false);
        payButton.setText("支付中...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // payType is read once, so the order type and the branch below match even if the
                // user switches method while the order is being created.
                final int payTypeFinal = payType;
                final ApiResponse resp = buildPayRequest(payTypeFinal);
                if (payTypeFinal == PAY_ALIPAY) {
                    payWithAlipay(resp);
                } else if (payTypeFinal == PAY_WECHAT) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            payWithWechat(resp);
                        }
                    });
                }
            }
        }).start();
    }

    // 创建订单
    private ApiResponse buildPayRequest( int payType ) {
        // Reads selectedGoods, which startPay has already checked for null. It returns null for a
        // pay type other than the two constants.
        ApiResponse resp;
        String goodsId = selectedGoods.goodsId;
        String uid = accountKey;
        String username = accountId;
        if (payType == PAY_WECHAT) {
            resp = ApiClient.wxAppPay(uid, username, goodsId);
        } else if (payType == PAY_ALIPAY) {
            resp = ApiClient.aliAppPay(uid, username, goodsId);
        } else {
            resp = null;
        }
        return resp;
    }

    /**
     * Runs on the UI thread. It clears busy and the loading view at once, because the actual
     * payment result arrives later through wxPayCallback. Server JSON fields are copied into
     * PayReq only when present, and orderid becomes outTradeNo for the later query. payResult only
     * tells whether sendReq handed the request over; if it did not, or on an exception or non-zero
     * code, the button is re-enabled with a toast.
     */
    private void payWithWechat( ApiResponse resp ) {
        // 发起微信支付
        busy = false;   // 解锁
        loadingView.setVisibility(GONE);

        if (resp == null) {
            ToastView.makeText(getContext(), "连接服务器失败，请检查网络后重试", Toast.LENGTH_LONG).show();
            payButton.setEnabled(true);
            payButton.setText("立即支付");
            return;
        }

        boolean payResult = false;
        try {
            if (resp.code == 0) {
                JSONObject json = new JSONObject(resp.data);
                PayReq req = new PayReq();

                if (json.has("appid")) {
                    req.appId = json.getString("appid");
                }

                if (json.has("prepay_id")) {
                    req.prepayId = json.getString("prepay_id");
                }

                if (json.has("nonce_str")) {
                    req.nonceStr = json.getString("nonce_str");
                }

                if (json.has("timestamp")) {
                    req.timeStamp = json.getString("timestamp");
                }

                if (json.has("sign")) {
                    req.sign = json.getString("sign");
                }

                if (json.has("partnerid")) {
                    req.partnerId = json.getString("partnerid");
                }

                if (json.has("package")) {
                    req.packageValue = json.getString("package");
                }

                if (json.has("orderid")) {
                    // 记录订单号
                    outTradeNo = json.getString("orderid");
                }

                // The API object is created and registered with the app id on each payment before
                // the request is sent.
                IWXAPI api = WXAPIFactory.createWXAPI(getContext(), null);
                api.registerApp(AppConstants.WECHAT_APP_ID);
                payResult = api.sendReq(req);
            }
        } catch (Exception ex) {
        }

        if (!payResult) {
            payButton.setEnabled(true);
            payButton.setText("立即支付");
            ToastView.makeText(getContext(), "支付失败！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the tapped view to payType, then restyles every view in payMethodViews: the chosen one
     * gets a yellow border and text, the rest turn grey. A view matching neither branch leaves
     * payType unchanged but still turns every listed view grey.
     */
    private void setPayMethod( View view ) {
        if (view == wxPayView) {
            payType = PAY_WECHAT;
        } else if (view == alipayView) {
            payType = PAY_ALIPAY;
        }

        for (TextView tv : payMethodViews) {
            if (tv == view) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke(1, 0xFFFFD05E);
                drawable.setColor(0xFFFFFFFF);

                GradientDrawable pressDrawable = new GradientDrawable();
                pressDrawable.setStroke(1, 0xFFFFD05E);
                pressDrawable.setColor(0xFFFFFFFF);

                tv.setBackground(AppUtils.createStateBackground(getContext(), drawable, pressDrawable));
                tv.setTextColor(0xFFFFD05E);
            } else {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke(1, 0xFFCCCCCC);
                drawable.setColor(0xFFFFFFFF);

                GradientDrawable pressDrawable = new GradientDrawable();
                pressDrawable.setStroke(1, 0xFFCCCCCC);
                pressDrawable.setColor(0xFFFFFFFF);

                tv.setBackground(AppUtils.createStateBackground(getContext(), drawable, pressDrawable));
                tv.setTextColor(0xFFCCCCCC);
            }
        }
    }

    /**
     * The page consumes no activity results, back presses or key events; returning false leaves
     * them to the framework.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Nothing to do here; all setup happens in the constructor.
     */
    @Override
    public void init() {
    }
    
    @Override
    public boolean onBack() {
        return false;
    }

    @Override
    public boolean onKeyDown2(int keyCode, KeyEvent event) {
        return false;    
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;    
    }
    
    /**
     * Overrides the ConfigStore account read in initViews. The new values apply to orders created
     * afterwards and to the key sent with the renewal event.
     */
    public void setAccount(String accountId, String accountKey) {
        this.accountId = accountId;
        this.accountKey = accountKey;
    }

    /**
     * Hides the keyboard and unregisters wxPayCallback, pairing with the registration at the end
     * of initViews so a destroyed page receives no further payment results.
     */
    @Override
    public void onDestroy() {
        AppUtils.hideSoftInput((Activity)getContext());
        WxPayManager.removeCallback(wxPayCallback);
    }
}
