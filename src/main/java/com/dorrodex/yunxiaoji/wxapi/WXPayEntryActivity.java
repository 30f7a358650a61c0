package com.dorrodex.yunxiaoji.wxapi;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * The activity through which the WeChat app answers a payment; the result goes to WxPayManager,
 * then the activity closes.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WxPayManager.dispatch(resp.errCode);
        }
        finish();
    }
}
