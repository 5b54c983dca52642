package com.solsarex.zhifutong.utils;

import android.content.Context;
import android.graphics.Bitmap;

import cn.solsarex.android.common.util.ToastUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shares to WeChat through its OpenSDK. Where WeChat is not installed the SDK says so, and the user
 * is told instead of anything being sent.
 */
public class WeChatShareUtils {

    private static final int THUMB_SIZE = 150;

    private static WeChatShareUtils instance;

    private final IWXAPI api;

    private WeChatShareUtils(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), Constant.WX_APP_ID, true);
        api.registerApp(Constant.WX_APP_ID);
    }

    /**
     * null only when there is no instance yet and no context to make one.
     */
    public static WeChatShareUtils getInstance(Context context) {
        // Only the first context counts. Later calls get the same instance whatever context they
        // pass.
        if (instance == null && context != null) {
            instance = new WeChatShareUtils(context);
        }
        return instance;
    }

    /**
     * Shares a web page link.
     *
     * @param scene SendMessageToWX.Req.WXSceneSession (0) for a chat, WXSceneTimeline (1) for moments
     */
    public void shareUrl(String url, String title, Bitmap thumb, String description, int scene) {
        if (!api.isWXAppInstalled()) {
            ToastUtils.show("您还未安装微信客户端");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if (thumb != null) {
            // The thumbnail is forced to 150 by 150 px, so a non-square image is stretched. It is
            // then sent as JPEG at quality 80.
            msg.thumbData = toJpeg(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time suffix gives each request its own transaction id.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
