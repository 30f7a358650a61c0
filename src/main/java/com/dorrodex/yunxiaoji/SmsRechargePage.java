/*
 * Builds a recharge screen that loads buyable packages over HTTP, lets the user pick one and a
 * WeChat or Alipay payment method, and drives the payment through the matching SDK. Network calls
 * run on plain threads, and their results are posted back to the UI thread with post(). The shared
 * `loading` flag lets either loadGoods or startPayment run, never both at once. After a payment
 * reports success, queryPayStatus polls the server with the orderId that handleWechatOrder or
 * handleAlipayResult stored. WeChat results arrive through wxPayCallback, which is registered at
 * the end of initViews and removed in onDestroy.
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
 * Its Context must be an Activity, because onDestroy, the back button and PayTask all cast
 * getContext() to Activity.
 */
public class SmsRechargePage extends BasePage {
	/**
	 * Values held in payMethod; startPayment and requestOrder branch on them, and any other value
	 * makes requestOrder return null.
	 */
	public static final int PAY_WECHAT = 0;
	public static final int PAY_ALIPAY = 1;

	private Handler handler;
	private RelativeLayout titleBar;
	private TextView titleText;
	private ImageButton backButton;
	private FrameLayout contentFrame;
	private LinearLayout contentLayout;
	private TextView wechatPayButton;
	private TextView alipayButton;
	private GoodsGrid goodsGrid;
	private TextView priceText;
	private TextView payButton;
	private ArrayList<TextView> payMethodViews;
	private StatusTips statusTips;
	private LoadingView loadingView;
	/**
	 * Set while goods are loading or an order request is in flight, and cleared on the UI thread
	 * by the handlers; both loadGoods and startPayment return early while it is set.
	 */
	private boolean loading;
	/**
	 * Read from ConfigStore in initViews and replaceable through setOrderInfo; requestOrder sends
	 * phoneNumber as uid and accountId as username.
	 */
	private String accountId;
	private String phoneNumber;
	/**
	 * Defaults to PAY_WECHAT as an int field, but initViews switches it to PAY_ALIPAY through
	 * setPayMethod.
	 */
	private int payMethod;
	/**
	 * Set by GoodsGrid.selectItem; while it is null, before any goods arrive, startPayment does
	 * nothing.
	 */
	private Goods selectedGoods;
	/**
	 * Written by handleWechatOrder or handleAlipayResult and read by queryPayStatus, so it must be
	 * set before a success result starts the query.
	 */
	private String orderId;
	
	public SmsRechargePage(Context context) {
		super(context);
		
		handler = new Handler();
		// Created before initViews because initViews adds both payment buttons to it and then
		// calls setPayMethod, which loops over it.
		payMethodViews = new ArrayList<TextView>();
		
		this.initViews(context);
	}
	
	@Override
	public void init() { }
	

	@Override
	public void onDestroy() {
		AppUtils.onPageClose((Activity) getContext());
		// Pairs with addCallback at the end of initViews, so a closed page stops receiving WeChat
		// results.
		WxPayManager.removeCallback(wxPayCallback);
	}
	
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onBack() {
		return false;
	}
	
	
	
	//---------------------------------------------------Events-----------------------------------------------------------
	
	private WxPayManager.WxPayCallback wxPayCallback = new WxPayManager.WxPayCallback() {
		@Override
		public void onPayResult(int errCode) {
			if(errCode == 0) {
				queryPayStatus();
			} else if(errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				payButton.setEnabled(true);
				payButton.setText("立即支付");
				
				AppUtils.showToast(getContext(), "您已取消支付");
			} else {
				payButton.setEnabled(true);
				payButton.setText("立即支付");
				
				AppUtils.showToast(getContext(), "支付失败，错误码：" + errCode);
			}
		}
	};
	
	/**
	 * Shared by both payment-method buttons; setPayMethod tells them apart by reference.
	 */
	private View.OnClickListener payMethodClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setPayMethod(v);
		}
	};
	
	/**
	 * Handles the title-bar back button and the pay button, matching the clicked view by
	 * reference.
	 */
	private View.OnClickListener payActionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				((Activity)SmsRechargePage.this.getContext()).onBackPressed();
			} else if(v == payButton) {
				startPayment();
			} else if(v == backButton) {
				((Activity)SmsRechargePage.this.getContext()).onBackPressed();
			}
		}
	};
	
	/**
	 * Lays out goods as rows of `columns` square tiles and keeps the page's selectedGoods and
	 * priceText in step with the tapped tile.
	 */
	private class GoodsGrid extends LinearLayout {
		private ArrayList<Goods> goodsList;
		private ArrayList<GoodsItemView> items;
		private View.OnClickListener itemClickListener;
		private int columns;
		private int itemSize;
		
		public GoodsGrid(Context context) {
			super(context);
			
			columns = 4;
			items = new ArrayList<GoodsItemView>();
			goodsList = new ArrayList<Goods>();
			itemClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectItem((GoodsItemView)v);
				}
			};
			
			// Vertical, so each row added by setGoodsList stacks below the last; the item size
			// computed next subtracts three gaps when columns is 4 and is used as both width and
			// height, so tiles are square.
			setOrientation(VERTICAL);
			// screen width minus the side margins and the gaps between columns
			itemSize = (AppUtils.getScreenWidth() - AppUtils.scaleSize(100) - AppUtils.scaleSize(30) * (columns - 1)) / columns;
		}
		
		/**
		 * Rows come from integer ceiling division: for 6 goods and 4 columns, rows = (6 + 3) / 4 =
		 * 2, the second row gets two tiles, and k keeps counting to 8 while the bounds check skips
		 * the empty cells.
		 */
		public void setGoodsList(ArrayList<Goods> list) {
			goodsList = list;

			items.clear();
			
			int rows = (goodsList.size() + columns - 1) / columns;
			int k = 0;
			
			for(int i = 0; i < rows; i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				LinearLayout row = new LinearLayout(getContext());
				addView(row, params);
				
				for(int j = 0; j < columns; j++) {
					if(k < goodsList.size()) {
						params = new LinearLayout.LayoutParams(itemSize, itemSize);
						// Gaps go only between tiles: a left margin from the second column on and
						// a top margin from the second row on, matching the gaps subtracted in
						// itemSize.
						if(j != 0) params.leftMargin = AppUtils.scaleSize(30);
						if(i != 0) params.topMargin = AppUtils.scaleSize(30);
						
						Goods goods = goodsList.get(k);
						GoodsItemView item = new GoodsItemView(getContext());
						item.bind(goods);
						item.setOnClickListener(itemClickListener);
						
						row.addView(item, params);
						items.add(item);
					}
					
					k++;
				}
			}
			
			// Picking the first tile sets selectedGoods and the price label as soon as goods
			// arrive; an empty list selects nothing.
			if(items.size() > 0) selectItem(items.get(0)); 
		}
		
		/**
		 * Copies the tile's goods into the page's selectedGoods, formats its price into priceText
		 * and gives only this tile the selected background.
		 */
		private void selectItem(GoodsItemView item) {
			selectedGoods = item.getGoods();
			
			// price is in cents; show decimals only when needed
			float price = selectedGoods.price / 100f;
			int price2 = (int)price;
			// For price 1990 the float is 19.9, the int part 19 and the remainder positive, so
			// "19.90" is shown; for 2000 the remainder is 0 and "20" is shown.
			if(price - price2 > 0) {
				priceText.setText(String.format("%.2f", price));
			} else {
				priceText.setText(String.format("%d", price2));
			}
			
			for(GoodsItemView i : items) {
				if(i == item) {
					i.setSelected(true);
				} else {
					i.setSelected(false);
				}
			}
		}
	}
	
	/**
	 * One tile: the amount and unit centred, the goods name near the top, and the description near
	 * the bottom in grey strike-through.
	 */
	private class GoodsItemView extends RelativeLayout {
		private TextView amountText;
		private TextView unitText;
		private TextView nameText;
		private TextView originalPriceText;
		private Goods goods;
		
		public GoodsItemView(Context context) {
			super(context);
			
			GradientDrawable drawable = new GradientDrawable();
			drawable.setCornerRadius(AppUtils.scaleSize(5));
			drawable.setColor(0xffffffff);
			drawable.setStroke(1, 0xffcccccc);
			this.setBackground(drawable);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			LinearLayout contentLayout = new LinearLayout(context);
			this.addView(contentLayout, params);
			
			LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			amountParams.gravity = Gravity.BOTTOM;
			
			amountText = new TextView(context);
			amountText.setTextColor(0xff333333);
			amountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			contentLayout.addView(amountText, amountParams);
			
			amountParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			amountParams.gravity = Gravity.BOTTOM;
			
			unitText = new TextView(context);
			unitText.setTextColor(0xff333333);
			unitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			unitText.setText("元");
			contentLayout.addView(unitText, amountParams);

			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = AppUtils.scaleSize(5);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);

			nameText = new TextView(context);
			nameText.setTextColor(0xff333333);
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			this.addView(nameText, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin = AppUtils.scaleSize(5);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			originalPriceText = new TextView(context);
			originalPriceText.setTextColor(0xff999999);
			originalPriceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
			originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			this.addView(originalPriceText, params);
		}
		
		/**
		 * Uses the same cents-to-yuan formatting as selectItem, so a tile's amount matches the
		 * price label for that item.
		 */
		public void bind(Goods goods) {
			this.goods = goods;
			
			float price = goods.price / 100f;
			int price2 = (int)price;
			if(price - price2 > 0) {
				amountText.setText(String.format("%.2f", price));
			} else {
				amountText.setText(String.format("%d", price2));
			}
			nameText.setText(goods.name);
			originalPriceText.setText(goods.description);
		}
		
		@Override
		public void setSelected(boolean selected) {
			if(selected) {
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(AppUtils.scaleSize(5));
				drawable.setColor(0xffffd05e);
				drawable.setStroke(1, 0xfff0aa00);
				this.setBackground(drawable);
			} else {
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(AppUtils.scaleSize(5));
				drawable.setColor(0xffffffff);
				drawable.setStroke(1, 0xffcccccc);
				this.setBackground(drawable);
			}
		}
		
		public Goods getGoods() {
			return goods;
		}
	}

	/**
	 * Filled by fetchGoods from one JSON object each; price is an integer in cents and is divided
	 * by 100 for display.
	 */
	private class Goods {
		public String goodsId;
		public String name;
		public String description;
		public int price;
	}
	
	private class PayInfo {
		public String code;
		public String message;
		public String data;
	}
	
	
	//-----------------------------------------------------Methods-------------------------------------------------------------
	
	private void initViews(Context context) {
		RelativeLayout.LayoutParams params;
		LinearLayout.LayoutParams lp;
		
		// contentFrame fills the page and holds the form; the title bar is added to the page
		// itself, so it stays on screen when statusTips hides contentFrame.
		contentFrame = new FrameLayout(context);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		addView(contentFrame, params);
		
		this.setBackgroundColor(0xfff0f0f0);
		
		// Defaults for the order request; setOrderInfo can overwrite both later.
		accountId = ConfigStore.getInstance().username;
		phoneNumber = ConfigStore.getInstance().uid;
		
		//titlebar
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		titleBar = new RelativeLayout(context);
		titleBar.setId(AppUtils.generateViewId());
		titleBar.setBackgroundColor(0xffffd05e);
		addView(titleBar, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = AppUtils.scaleSize(13);
		
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(payActionClickListener);
		titleBar.addView(backButton, params);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		titleText = new TextView(context);
		titleText.setSingleLine();
		titleText.setTextColor(0xff000000);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleText.setText("短信提醒充值");
		titleText.setGravity(Gravity.CENTER);
		titleBar.addView(titleText, params);
		
		//contentLayout
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentFrame.addView(contentLayout);
		contentLayout.setId(AppUtils.generateViewId());
		
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The 140 top margin clears the 90-high title bar, because contentFrame also starts at the
		// top of the page.
		lp.topMargin = AppUtils.scaleSize(140);
		lp.leftMargin = AppUtils.scaleSize(20);
		
		TextView packageLabel = new TextView(context);
		packageLabel.setText("套餐选择：");
		packageLabel.setTextColor(0xff333333);
		packageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		contentLayout.addView(packageLabel, lp);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = AppUtils.scaleSize(40);
		lp.leftMargin = AppUtils.scaleSize(50);
		lp.rightMargin = AppUtils.scaleSize(50);
		
		goodsGrid = new GoodsGrid(context);
		contentLayout.addView(goodsGrid, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = AppUtils.scaleSize(40);
		lp.leftMargin = AppUtils.scaleSize(20);
		
		TextView payMethodLabel = new TextView(context);
		payMethodLabel.setText("支付方式：");
		payMethodLabel.setTextColor(0xff333333);
		payMethodLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		contentLayout.addView(payMethodLabel, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = AppUtils.scaleSize(20);
		lp.leftMargin = AppUtils.scaleSize(50);
		
		// This horizontal row holds the two payment-method buttons, Alipay first.
		LinearLayout goodsLayout = new LinearLayout(context);
		contentLayout.addView(goodsLayout, lp);
		
		lp = new LinearLayout.LayoutParams(AppUtils.scaleSize(180), AppUtils.scaleSize(60));
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		
		alipayButton = new TextView(getContext());
		alipayButton.setGravity(Gravity.CENTER);
		alipayButton.setText("支付宝支付");
		alipayButton.setTextColor(0xff333333);
		alipayButton.setGravity(Gravity.CENTER);
		alipayButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		
		GradientDrawable b0 = new GradientDrawable();
		b0.setStroke(1, 0xffffd05e);
		b0.setColor(0xffffffff);
		
		GradientDrawable b1 = new GradientDrawable();
		b1.setStroke(1, 0xffffd05e);
		b1.setColor(0xffffffff);
		
		// Both state drawables are the same here, and setPayMethod replaces these backgrounds a
		// few lines later in any case.
		alipayButton.setBackgroundDrawable(AppUtils.createStateDrawable(getContext(), b0, b1));
		alipayButton.setOnClickListener(payMethodClickListener);
		goodsLayout.addView(alipayButton, lp);
		
		lp = new LinearLayout.LayoutParams(AppUtils.scaleSize(180), AppUtils.scaleSize(60));
		lp.leftMargin = AppUtils.scaleSize(30);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		
		wechatPayButton = new TextView(getContext());
		wechatPayButton.setGravity(Gravity.CENTER);
		wechatPayButton.setText("微信支付");
		wechatPayButton.setTextColor(0xffffd05e);
		wechatPayButton.setGravity(Gravity.CENTER);
		wechatPayButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		
		b0 = new GradientDrawable();
		b0.setStroke(1, 0xffffd05e);
		b0.setColor(0xffffffff);
		
		b1 = new GradientDrawable();
		b1.setStroke(1, 0xffffd05e);
		b1.setColor(0xffffffff);
		
		wechatPayButton.setBackgroundDrawable(AppUtils.createStateDrawable(getContext(), b0, b1));
		wechatPayButton.setOnClickListener(payMethodClickListener);
		goodsLayout.addView(wechatPayButton, lp);
		
		// Both buttons must be in payMethodViews before setPayMethod runs, because it restyles
		// every view in the list; Alipay is the initial choice.
		payMethodViews.add(wechatPayButton);
		payMethodViews.add(alipayButton);
		setPayMethod(alipayButton);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = AppUtils.scaleSize(40);
		lp.leftMargin = AppUtils.scaleSize(20);
		
		LinearLayout priceLayout = new LinearLayout(context);
		contentLayout.addView(priceLayout, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		
		TextView priceLabel = new TextView(context);
		priceLabel.setText("应付金额：");
		priceLabel.setTextColor(0xff333333);
		priceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		priceLayout.addView(priceLabel, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		lp.leftMargin = AppUtils.scaleSize(10);
		lp.bottomMargin = - AppUtils.scaleSize(3);
		
		TextView rmbText = new TextView(context);
		rmbText.setText("￥");
		rmbText.setTextColor(0xffffc22d);
		rmbText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		priceLayout.addView(rmbText, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		lp.bottomMargin = - AppUtils.scaleSize(5);
		
		priceText = new TextView(context);
		// Overwritten by GoodsGrid.selectItem once goods load.
		priceText.setText("20");
		priceText.setTextColor(0xffffc22d);
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		priceLayout.addView(priceText, lp);

		lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
		lp.topMargin = AppUtils.scaleSize(60);
		lp.leftMargin = AppUtils.scaleSize(50);
		lp.rightMargin = AppUtils.scaleSize(50);
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		payButton = new TextView(getContext());
		payButton.setGravity(Gravity.CENTER);
		payButton.setText("立即支付");
		payButton.setTextColor(0xff333333);
		payButton.setGravity(Gravity.CENTER);
		payButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		b0 = new GradientDrawable();
		b0.setCornerRadius(AppUtils.scaleSize(10));
		b0.setColor(0xffffffff);

		b1 = new GradientDrawable();
		b1.setCornerRadius(AppUtils.scaleSize(10));
		b1.setColor(0xfffafafa);

		payButton.setBackgroundDrawable(AppUtils.createStateDrawable(getContext(), b0, b1));
		payButton.setOnClickListener(payActionClickListener);
		contentLayout.addView(payButton, lp);
		
		lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = AppUtils.scaleSize(45);
		lp.leftMargin = AppUtils.scaleSize(60);
		lp.rightMargin = AppUtils.scaleSize(60);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		
		RelativeLayout contact = new RelativeLayout(context);
		contentLayout.addView(contact, lp);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		statusTips = new StatusTips(context);
		addView(statusTips, params);
		// Retry reloads the goods list; loadGoods ignores the call while a load or a payment
		// request is running.
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				loadGoods();
			}
		});
		// While any tip (loading, error, empty or payment result) is visible the form is hidden,
		// and it comes back when the tip hides.
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			@Override
			public void onVisibleChanged(boolean visible) {
				contentFrame.setVisibility(visible ? View.GONE : View.VISIBLE);
			}
		});
		
		params = new RelativeLayout.LayoutParams(AppUtils.scaleSize(200), AppUtils.scaleSize(160));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// Shown only while startPayment's order request runs; the WeChat and Alipay handlers hide
		// it.
		loadingView = new LoadingView(context);
		addView(loadingView, params);
		loadingView.setText("正在发起支付...");
		loadingView.setVisibility(View.GONE);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.bottomMargin = AppUtils.scaleSize(30);

		TextView contactText = new TextView(context);
		contactText.setText("客服QQ:123456789");
		contactText.setTextColor(0xff999999);
		contactText.setGravity(Gravity.CENTER);
		contactText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		addView(contactText, params);
		
		// Loading starts only after statusTips and goodsGrid exist, because the posted result
		// touches both.
		this.loadGoods();
		
		WxPayManager.addCallback(wxPayCallback);
	}
	
	/**
	 * Shows the loading tip, fetches on a new thread, then posts a runnable that clears loading
	 * and shows an error tip for null, an empty tip for zero goods, or fills the grid.
	 */
	private void loadGoods() {
		// Called before the loading check, so a retry during a running load still shows the
		// loading tip.
		statusTips.showLoading();
		
		if(loading) {
			return;
		} else {
			loading = true;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Goods> goods = fetchGoods();
				
				class R implements Runnable {
					public void run() {
						loading = false;
						
						if(goods == null) {
							statusTips.showError();
						} else if(goods.size() == 0) {
							statusTips.showEmpty("未读取到数据", "");
						} else {
							statusTips.hide();
							goodsGrid.setGoodsList(goods);
						}
					}
				}
				
				SmsRechargePage.this.post(new R());
			}
		}).start();
		
	}
	
	/**
	 * Blocking GET that runs on loadGoods' worker thread. A null body returns null (error tip); a
	 * JSON error ends parsing and returns the goods read so far, which may be none (empty tip).
	 */
	private ArrayList<Goods> fetchGoods() {
		HttpClient client = new HttpClient();
		String string = client.execute("http://api.example/msgBuyList", "GET", null, null, null);
		
		if(string == null) return null;
		
		ArrayList<Goods> list = new ArrayList<Goods>();
		
		try {
			JSONArray array = new JSONArray(string);
			
			for(int i = 0; i < array.length(); i++) {
				// Each element needs name, goodsid, orig and price; a missing key throws, which
				// stops parsing at that element.
				JSONObject obj = array.getJSONObject(i);
				Goods goods = new Goods();
				goods.name = obj.getString("name");
				goods.goodsId = obj.getString("goodsid");
				goods.description = obj.getString("orig");
				goods.price = obj.getInt("price");
				list.add(goods);
			}
		} catch (Exception e) {
		}
		
		return list;
	}
	
	/**
	 * Needs a selected goods item and no running load or payment; it locks the pay button, then
	 * requests the order on a worker thread.
	 */
	private void startPayment() {
		if(selectedGoods == null) return;
		
		if(loading) return;
		
		loadingView.setVisibility(View.VISIBLE);
		loading = true;
		payButton.setEnabled(false);
		payButton.setText("支付中...");

		new Thread(new Runnable() {
			@Override
			public void run() {
				// payMethod is read once, so a method tap during the request can't change which
				// handler runs.
				int method = payMethod;
				final ApiResponse response = requestOrder(method);
				
				// The Alipay path stays on this worker thread because PayTask.payV2 blocks until
				// the user leaves the Alipay screen; the WeChat order is posted to the UI thread
				// instead.
				if(method == PAY_ALIPAY) {
					handleAlipayResult(response);
				} else if(method == PAY_WECHAT) {
					class R implements Runnable {
						@Override
						public void run() {
							handleWechatOrder(response);
						}
					}
					
					SmsRechargePage.this.post(new R());
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread and reads selectedGoods there; returns null for any method other
	 * than the two constants.
	 */
	private ApiResponse requestOrder(int method) {
		String goodsId = selectedGoods.goodsId;
		String uid = phoneNumber;
		String username = accountId;
		
		if(method == PAY_WECHAT) {
			return ApiClient.wxAppPay(uid, username, goodsId);
		} else if(method == PAY_ALIPAY) {
			return ApiClient.aliAppPay(uid, username, goodsId);
		}
		
		return null;
	}
	
	/**
	 * Runs on the UI thread and clears loading at once. The pay button stays disabled only when
	 * sendReq succeeds; wxPayCallback or queryPayStatus then re-enables it.
	 */
	private void handleWechatOrder(ApiResponse response) {
		loading = false;
		loadingView.setVisibility(View.GONE);

		if(response == null) {
			ToastView.makeText(getContext(), "连接服务器失败，请检查网络后重试", Toast.LENGTH_LONG).show();
			payButton.setEnabled(true);
			payButton.setText("立即支付");
			return;
		}

		boolean succeed = false;
		
		try {
			if(response.code == 0) {
				PayReq request = new PayReq();  
				JSONObject json = new JSONObject(response.data);
				
				// Each field is copied only if the key is present; orderId is kept for
				// queryPayStatus after the WeChat result arrives.
				if(json.has("appid")) request.appId = json.getString("appid");
				if(json.has("prepay_id")) request.prepayId = json.getString("prepay_id");
				if(json.has("nonce_str")) request.nonceStr = json.getString("nonce_str");
				if(json.has("timestamp")) request.timeStamp = json.getString("timestamp");
				if(json.has("sign")) request.sign = json.getString("sign");  
				if(json.has("partnerid")) request.partnerId = json.getString("partnerid");
				if(json.has("package")) request.packageValue = json.getString("package");
				if(json.has("orderid")) orderId = json.getString("orderid");
				
				IWXAPI api = WXAPIFactory.createWXAPI(getContext(), null);
				api.registerApp(AppConstants.WECHAT_APP_ID);
				// True means the request was handed to WeChat; the outcome comes back later
				// through WxPayManager to wxPayCallback.
				succeed = api.sendReq(request);
			}
		} catch (Exception e) {
		}
		
		if(!succeed) {
			payButton.setEnabled(true);
			payButton.setText("立即支付");
			ToastView.makeText(getContext(), "支付失败！", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs on the worker thread: it reads out_trade_no, runs PayTask.payV2, and posts one runnable
	 * that reacts to the result and in every case resets loading, the loading view and the pay
	 * button.
	 */
	private void handleAlipayResult(ApiResponse response) {
		boolean b = false;
		
		try {
			if(response.code == 0) {
				// read the order number from the biz_content parameter of the signed order string
				String url = "http://xxx.com/xxx?" + response.data;
				// response.data is the form-encoded signed order string; prefixing a scheme, host
				// and "?" lets Uri parse it as a query, so biz_content can be read by name.
				Uri uri = Uri.parse(url);
				String biz = uri.getQueryParameter("biz_content");
				JSONObject bizJson = new JSONObject(biz);
				orderId = bizJson.getString("out_trade_no");

				// PayTask starts only when an order number was found, since queryPayStatus needs
				// it afterwards.
				if(orderId != null && orderId.length() > 0) {
					PayTask task = new PayTask((Activity)getContext());
					Map<String,String> result = task.payV2(response.data, true);
					
					if(result != null) {
						String resultStatus = result.get("resultStatus");
						// Only a resultStatus of 9000 counts as success; a null map or missing
						// status leaves b false.
						b = resultStatus != null && resultStatus.equals("9000") ? true : false;
					}
				}
			}
		} catch (Exception e) {
		}

		final boolean finalSuccess = b;
		
		class R implements Runnable {
			@Override
			public void run() {
				if(finalSuccess) {
					queryPayStatus();
				} else {
					String info = null;
					if(info == null || info.length() == 0) info = "支付失败！";
					ToastView.makeText(getContext(), info, Toast.LENGTH_LONG).show();
				}
				
				loading = false;
				loadingView.setVisibility(View.GONE);
				payButton.setEnabled(true);
				payButton.setText("立即支付");
			}
		}
		
		post(new R());
	}
	
	/**
	 * Shows a progress tip and calls queryOrder on a worker thread up to three times, sleeping
	 * 3000 ms after each non-zero code, so three failures take about nine seconds before the
	 * result is posted.
	 */
	private void queryPayStatus() {
		statusTips.showProgress("正在查询支付结果...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResponse response = null;

				// retry the order query up to three times
				for(int i = 0; i < 3; i++) {
					response = ApiClient.queryOrder(orderId);

					// A code of 0 ends polling early; otherwise the last response is kept for the
					// result.
					if(response.code == 0) {
						break;
					} else {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
					}
				}

				final ApiResponse result = response;

				class R implements Runnable {
					public void run() {
						payButton.setEnabled(true);
						payButton.setText("立即支付");

						// On success it dispatches a RENEWAL event with phoneNumber and starts a
						// sync; in both branches the result tip stays up, which keeps the form
						// hidden.
						if(result.code == 0) {
							statusTips.showResult("支付成功！", "");
							EventBus.dispatch(EventType.RENEWAL, phoneNumber);
							
							SyncManager.startSync(true);
						} else {
							statusTips.showResult("查询失败！", "可能是网络原因或服务器出错\n请重启APP后查看是否已充值成功");
						}
					}
				}

				post(new R());
			}
		}).start();
	}
	
	/**
	 * Stores the method for the tapped button and restyles every view in payMethodViews: yellow
	 * stroke and text for the chosen one, grey for the rest. A view that is neither button leaves
	 * payMethod unchanged.
	 */
	private void setPayMethod(View v) {
		if(v == wechatPayButton) {
			payMethod = PAY_WECHAT;
		} else if(v == alipayButton) {
			payMethod = PAY_ALIPAY;
		}
		
		for(TextView i : payMethodViews) {
			if(i == v) {
				GradientDrawable d0 = new GradientDrawable();
				d0.setStroke(1, 0xffffd05e);
				d0.setColor(0xffffffff);
				
				GradientDrawable d1 = new GradientDrawable();
				d1.setStroke(1, 0xffffd05e);
				d1.setColor(0xffffffff);
				
				i.setBackground(AppUtils.createStateDrawable(getContext(), d0, d1));
				i.setTextColor(0xffffd05e);
			} else {
				GradientDrawable d0 = new GradientDrawable();
				d0.setStroke(1, 0xffcccccc);
				d0.setColor(0xffffffff);
				
				GradientDrawable d1 = new GradientDrawable();
				d1.setStroke(1, 0xffcccccc);
				d1.setColor(0xffffffff);
				
				i.setBackground(AppUtils.createStateDrawable(getContext(), d0, d1));
				i.setTextColor(0xffcccccc);
			}
		}
	}
	
	/**
	 * Overrides the ConfigStore values read in initViews; call it before startPayment, because
	 * requestOrder reads these fields on the worker thread.
	 */
	public void setOrderInfo(String accountId, String phoneNumber) {
		this.accountId = accountId;
		this.phoneNumber = phoneNumber;
	}
}
