package com.dorrodex.yunxiaoji;

import cn.jpush.android.service.JCommonService;

/**
 *  极光推送相关的服务
 */
public class JPushService extends JCommonService {
}
