/*
 * Sends images, text and web links to WeChat chats or Moments through the WeChat open SDK, and
 * reports results to a single ShareCallback on the main thread. Each share method creates an API
 * object, checks its inputs and that WeChat is installed, builds a WXMediaMessage inside a
 * SendMessageToWX.Req, registers the app id and sends the request. The two image methods do most
 * of this through reflection with the context's class loader. A true return only means the request
 * was handed off; the final result arrives later through a listener added to WxCallbackRegistry,
 * which removes itself when a response comes. Every failure and every response is passed to
 * notifyResult.
 */
package com.dorrodex.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.ReflectUtils;
import com.dorrodex.yunxiaoji.AppConstants;
import com.dorrodex.yunxiaoji.wxapi.WxCallbackRegistry;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;

// 微信分享助手类：分享图片、文本和网页链接到微信会话或朋友圈，图片分享部分通过反射调用微信SDK
public class WeChatSharer {
    
    /**
     * Shared instance, created lazily by getInstance.
     */
    private static WeChatSharer sInstance;
    
    public static final int DEFAULT_DELAY = 700;
    public static final int SHORT_DELAY = 140;
    
    public static final int SCENE_SESSION = 1;
    public static final int SCENE_TIMELINE = 2;
    
    /**
     * Log type passed with every result this class reports.
     */
    public static final int TYPE_SHARE = 3;
    public static final int TYPE_FAVORITE = 4;

    private Context context;

    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread calls
     * notifyResult.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set through setCallback; while it is null, results are dropped.
     */
    private ShareCallback callback = null;  

    public WeChatSharer(Context context) {
        this.context = context;
    }

    /** 通过 ShareCallback 回调分享结果（在主线程执行）。 */
    private void notifyResult(final int logType, final boolean success, final String message) {
        // The snapshot only decides whether to post. run reads the field again, so a callback
        // cleared before the task runs receives nothing, and a callback set in between receives
        // the result instead.
        final ShareCallback cb = callback;
        if (cb != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onShareResult(logType, success, message);
                    }
                }
            });
        }
    }

    public interface ShareCallback {
        void onShareResult(int logType, boolean success, String message);
    }
    
    /**
     * The instance is created on the first call with that call's context; later calls return it
     * and ignore their argument.
     */
    public static WeChatSharer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WeChatSharer(context);
        }
        return sInstance;
    }
    
    /**
     * 通过图片网址分享图片到微信
     * @param thumb 分享缩略图
     * @param imgUrl 分享图片的URL地址
     * @param toSession true:对话 false:朋友圈
     * @return 是否启动分享成功
     */
    public boolean shareImage(Bitmap thumb, String imgUrl, boolean toSession) {
        // SDK classes are loaded by name through this loader, so the calls below are made
        // reflectively on objects typed as Object.
        ClassLoader cl = context.getClassLoader();
        String APP_ID = AppConstants.WECHAT_APP_ID;

        // 创建微信API实例
        Object msgApi = ReflectUtils.callStatic(cl,
                WXAPIFactory.class.getName(), "createWXAPI", context, APP_ID);

        if(thumb == null || thumb.isRecycled()){
            notifyResult(WeChatSharer.TYPE_SHARE, false, "分享的缩略图为空");
            return false;
        }
        // A thumbnail wider or taller than 150 pixels is passed to AppUtils.scaleBitmap with 150
        // as the limit; for example, a 200x100 bitmap is rescaled and a 150x150 one is kept as it
        // is.
        if(thumb.getWidth() > 150 || thumb.getHeight() > 150){
            thumb = AppUtils.scaleBitmap(thumb, 150);
        }
        
        boolean installed = ((Boolean) ReflectUtils.callMethod(msgApi, "isWXAppInstalled")).booleanValue();
        // Compares the API level that the installed WeChat reports with the open SDK's own
        // Build.SDK_INT, not Android's; the result is used only after the install and URL checks
        // pass.
        boolean supportAPI = ((Integer) ReflectUtils.callMethod(msgApi, "getWXAppSupportAPI")).intValue() >= Build.SDK_INT;
        if (!installed) {
            notifyResult(WeChatSharer.TYPE_SHARE, false, "本机没有安装微信客户端，无法分享到微信");
            return false;
        }
        
        if(imgUrl == null || imgUrl.length() <= 0){
            notifyResult(WeChatSharer.TYPE_SHARE, false, "分享的图片不能为空");
            return false;
        }
        
        if(supportAPI){              
            // 初始化一个WXImageObject对象
            Object imgObj = ReflectUtils.newInstance(cl, WXImageObject.class.getName());
            // The URL string is stored in the image object's imagePath field.
            ReflectUtils.setField(imgObj, "imagePath", imgUrl);
            
            // 初始化一个WXMediaMessage对象
            Object msg = ReflectUtils.newInstance(cl, WXMediaMessage.class.getName());
            ReflectUtils.setField(msg, "mediaObject", imgObj);
            
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // 设置缩略图
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, output);
            byte[] bytes = output.toByteArray();
            try
            {
                // The try is needed because close declares IOException; the bytes have already
                // been copied out.
                output.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            ReflectUtils.setField(msg, "thumbData", bytes);   
            
            // 构造一个Req
            Object req = ReflectUtils.newInstance(cl, SendMessageToWX.Req.class.getName());
            // The prefix plus the current time gives distinct transaction ids to requests made in
            // different milliseconds.
            ReflectUtils.setField(req, "transaction", "img" + System.currentTimeMillis());
            ReflectUtils.setField(req, "message", msg);
            // toSession false selects Moments (the timeline); true selects a chat session.
            ReflectUtils.setField(req, "scene", !toSession ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
            
            ReflectUtils.callMethod(msgApi, "registerApp", APP_ID);
            boolean success = ((Boolean) ReflectUtils.callMethod(msgApi, "sendReq", req)).booleanValue();
            // A false result means the request was not handed to WeChat, so no listener is added.
            if (!success) {
                notifyResult(WeChatSharer.TYPE_SHARE, false, "分享到微信失败");
                return false;
            }

            // 通过 WxCallbackRegistry 接收微信回调
            final ArrayList<Object> listenerHolder = new ArrayList<>();
            Object listener = ReflectUtils.newProxy(cl, WxCallbackRegistry.WxRespListener.class.getName(),
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String methodName = method.getName();
                            // onCallFinish with one argument carries an Integer error code. The
                            // listener unregisters first, so a later response cannot report twice;
                            // then 0 maps to success and any other code maps to failure.
                            if (methodName.equals("onCallFinish") && args != null && args.length == 1) {
                                ReflectUtils.callStatic(cl, WxCallbackRegistry.class.getName(),
                                        "removeListener", listenerHolder.get(0));
                                int errCode = ((Integer) args[0]).intValue();
                                if (errCode == 0) {
                                    notifyResult(WeChatSharer.TYPE_SHARE, true, null);
                                } else {
                                    notifyResult(WeChatSharer.TYPE_SHARE, false, "分享到微信失败");
                                }
                            } else if (methodName.equals("equals") && args != null && args.length > 0) {
                                return args[0] == proxy;
                            }
                            return null;
                        }
                    });
            listenerHolder.add(listener);
            // Added only after sendReq succeeded; the method returns true before any response
            // arrives.
            ReflectUtils.callStatic(cl, WxCallbackRegistry.class.getName(), "addListener", listener);
            return true;
        }
        else{
            // Reached when WeChat is installed but reports an API level below the SDK's.
            notifyResult(WeChatSharer.TYPE_SHARE, false, "所安装的微信客户端版本过低，无法分享到微信");
            return false;
        }
    }
 
    /**
     * 分享图片到微信
     * @param thumb 分享缩略图
     * @param imgObj 分享的图片
     * @param toSession true:对话 false:朋友圈
     * @return 是否启动分享成功
     */
    public boolean shareBitmap(Bitmap thumb, Bitmap imgObj, boolean toSession) {
        ClassLoader cl = context.getClassLoader();
        String APP_ID = AppConstants.WECHAT_APP_ID;

        // 创建微信API实例
        Object msgApi = ReflectUtils.callStatic(cl, WXAPIFactory.class.getName(),
                "createWXAPI", context, APP_ID);

        if(thumb == null || thumb.isRecycled()) {
            notifyResult(WeChatSharer.TYPE_SHARE, false, "分享的缩略图为空");
            return false;
        }
        if(thumb.getWidth() > 150 || thumb.getHeight() > 150){
            thumb = AppUtils.scaleBitmap(thumb, 150);
        }
        
        boolean installed = ((Boolean) ReflectUtils.callMethod(msgApi, "isWXAppInstalled")).booleanValue();
        boolean supportAPI = ((Integer)ReflectUtils.callMethod(msgApi,"getWXAppSupportAPI")).intValue() >= Build.SDK_INT;
        if (!installed) {
            // This is the only method that words the not-installed message by scene; it names
            // Moments when toSession is false.
            if(toSession){
                notifyResult(WeChatSharer.TYPE_SHARE, false, "本机没有安装微信客户端，无法分享到微信");
            }
            else{
                notifyResult(WeChatSharer.TYPE_SHARE, false, "本机没有安装微信客户端，无法分享到微信朋友圈");
            }
            return false;
        }

        // The null-image check comes after the install check, so when WeChat is missing a null
        // image reports the install failure.
        if (imgObj != null) {
            if(supportAPI){              
                // 初始化一个WXImageObject对象
                WXImageObject wxImgObj = new WXImageObject(imgObj);
                
                // 初始化一个WXMediaMessage对象
                Object msg = ReflectUtils.newInstance(cl, WXMediaMessage.class.getName());
                ReflectUtils.setField(msg, "mediaObject", wxImgObj);
                
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // 设置缩略图
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, output);
                byte[] bytes = output.toByteArray();
                try
                {
                    output.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                ReflectUtils.setField(msg, "thumbData", bytes);   
                
                // 构造一个Req
                Object req = ReflectUtils.newInstance(cl, SendMessageToWX.Req.class.getName());
                ReflectUtils.setField(req, "transaction", "img" + System.currentTimeMillis());
                ReflectUtils.setField(req, "message", msg);
                ReflectUtils.setField(req, "scene", !toSession ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
                
                ReflectUtils.callMethod(msgApi, "registerApp", APP_ID);
                boolean success = ((Boolean)ReflectUtils.callMethod(msgApi, "sendReq", req)).booleanValue();
                if (!success) {
                	notifyResult(WeChatSharer.TYPE_SHARE, false, "分享到微信失败");
                    return false;
                }

                // 通过 WxCallbackRegistry 接收微信回调
                final ArrayList<Object> listenerHolder = new ArrayList<>();
                Object listener = ReflectUtils.newProxy(cl, WxCallbackRegistry.WxRespListener.class.getName(),
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                String methodName = method.getName();
                                if (methodName.equals("onCallFinish") && args != null && args.length == 1) {
                                    ReflectUtils.callStatic(cl, WxCallbackRegistry.class.getName(),
                                            "removeListener", listenerHolder.get(0));
                                    int errCode = ((Integer) args[0]).intValue();
                                    if (errCode == 0) {
                                        notifyResult(WeChatSharer.TYPE_SHARE, true, null);
                                    } else {
                                        notifyResult(WeChatSharer.TYPE_SHARE, false, "分享到微信失败");
                                    }
                                } else if (methodName.equals("equals") && args != null && args.length > 0) {
                                    return args[0] == proxy;
                                }
                                return null;
                            }
                        });
                listenerHolder.add(listener);
                ReflectUtils.callStatic(cl, WxCallbackRegistry.class.getName(), "addListener", listener);
                return true;
            }
            else{
            	notifyResult(WeChatSharer.TYPE_SHARE, false, "所安装的微信客户端版本过低，无法分享到微信");
            }
        }
        else{
        	notifyResult(WeChatSharer.TYPE_SHARE, false, "分享的图片不能为空");
        }
        // Reached from the low-version branch and the null-image branch, both of which have
        // already notified.
        return false;
    }
    
    /**
     * 分享文本到微信
     * @param toSession true:对话 false:朋友圈
     * @return 是否启动分享成功
     */
    public boolean shareText(boolean toSession, String text) {
        String APP_ID = AppConstants.WECHAT_APP_ID;
        
        // 创建微信API实例
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, APP_ID);

        // shareText needs no thumbnail and calls the SDK types directly, without reflection.
        boolean installed = msgApi.isWXAppInstalled();
        if(!installed){
            notifyResult(WeChatSharer.TYPE_SHARE, false, "本机没有安装微信客户端，无法分享到微信");
            return false;
        }

        if(text == null || text.length() <= 0){
            notifyResult(WeChatSharer.TYPE_SHARE, false, "分享的内容不能为空");
            return false;
        }

        // 初始化WXTextObject对象
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        // 用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        // The text is also set as the message description.
        msg.description = text;

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is a plain timestamp, without the prefix the other methods use.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        msgApi.registerApp(APP_ID);
        boolean success = msgApi.sendReq(req);
        if (!success) {
        	notifyResult(WeChatSharer.TYPE_SHARE, false, "分享到微信失败");
            return false;
        }

        // 使用 WxCallbackRegistry 接收微信回调
        WxCallbackRegistry.addListener(new WxCallbackRegistry.WxRespListener() {
            @Override
            public void onResp(BaseResp resp) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                	notifyResult(WeChatSharer.TYPE_SHARE, true, null);
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    notifyResult(WeChatSharer.TYPE_SHARE, false, "已取消分享");
                } else {
                	notifyResult(WeChatSharer.TYPE_SHARE, false, "分享到微信失败");
                }
                // The listener removes itself after notifying, whereas shareWebpage removes it
                // first; either way each listener handles one response.
                WxCallbackRegistry.removeListener(this);
            }
        });
        return true;
    }
        
    /**
     * 分享网页链接到微信
     * @param thumb 分享缩略图
     * @param webUrl 分享链接地址
     * @param description 分享描述
     * @param title 分享标题
     * @param toSession true:对话 false:朋友圈
     * @return 是否启动分享成功
     */
    public boolean shareWebpage(Bitmap thumb, String webUrl, String description, String title, boolean toSession) {
        String APP_ID = AppConstants.WECHAT_APP_ID;
        
        // 创建微信API实例
        IWXAPI msgApi = WXAPIFactory.createWXAPI(context, APP_ID);
        
        if(thumb == null || thumb.isRecycled()){
        	notifyResult(WeChatSharer.TYPE_SHARE, false, "分享的缩略图为空");
            return false;
        }
        if(thumb.getWidth() > 150 || thumb.getHeight() > 150){
            thumb = AppUtils.scaleBitmap(thumb, 150);
        }

        boolean installed = msgApi.isWXAppInstalled();
        if(!installed){
            notifyResult(WeChatSharer.TYPE_SHARE, false, "本机没有安装微信客户端，无法分享到微信");
            return false;
        }
        
        if(webUrl == null || webUrl.length() <= 0){
            notifyResult(WeChatSharer.TYPE_SHARE, false, "分享的链接不能为空");
            return false;
        }
        
        // 初始化WXWebpageObject对象
        WXWebpageObject webPageObject = new WXWebpageObject();
        webPageObject.webpageUrl = webUrl;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webPageObject;
        
        // A null title or description becomes an empty string before it is set on the message.
        if(title == null) {
          msg.title = "";
        }
        else {
          msg.title = title;
        }
        
        if(description == null) {
          msg.description = "";
        }
        else {
          msg.description = description;
        }
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // 设置缩略图
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, output);
        byte[] bytes = output.toByteArray();
        try
        {
            output.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        //图片大小 max length = 32K.
        if (bytes != null) {
            int length = bytes.length;
            // The limit is 32768 bytes (32 KB); a 40000-byte thumbnail fails here with a size
            // message, before anything is sent.
            if (length > 32768) {
            	notifyResult(WeChatSharer.TYPE_SHARE, false, "分享失败，缩略图超过限定大小");
            	return false;
            }
        }
        msg.thumbData = bytes;
        
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = toSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        msgApi.registerApp(APP_ID);
        boolean success = msgApi.sendReq(req);
        if (!success) {
        	notifyResult(WeChatSharer.TYPE_SHARE, false, "分享到微信失败");
            return false;
        }
        
        // 使用 WxCallbackRegistry 接收微信回调
        WxCallbackRegistry.addListener(new WxCallbackRegistry.WxRespListener() {
            @Override
            public void onResp(BaseResp resp) {
                WxCallbackRegistry.removeListener(this);
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                	notifyResult(WeChatSharer.TYPE_SHARE, true, null);
                } else {
                	notifyResult(WeChatSharer.TYPE_SHARE, false, "分享到微信失败");
                }
            }
        });
        return true;
    }

    public void release() {
    }

    /**
     * 处理 onActivityResult 回调，始终返回 false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    private boolean isQqInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.tencent.mobileqq", PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
