/*
 * Sends a web page or a text message to a WeChat chat through the WeChat open SDK. Each share gets
 * a registered API object from getApi, which stops early with a toast when WeChat is missing. The
 * request is then filled with a time-based transaction id and the chat scene. Web thumbnails go
 * through toThumbData to keep them small.
 */
package com.jalnevio.mvc.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.jalnevio.mvc.util.Toasty;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * 通过微信开放SDK分享给微信好友.
 */
public class WxShareUtils {
    /** 微信开放平台的AppID，与pay/wechat/AppRegister注册的一致 */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /** 微信要求缩略图不超过32KB */
    private static final int THUMB_MAX_BYTES = 32 * 1024;
    /**
     * Longest side of the thumbnail in pixels; smaller images are not enlarged.
     */
    private static final int THUMB_SIZE = 120;

    /**
     * 分享网页链接：标题、描述和缩略图（可为null）.
     */
    public static void shareWeb(Context context, String url, String title, String description, Bitmap thumb) {
        IWXAPI api = getApi(context);
        if (api == null) {
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if (thumb != null) {
            msg.thumbData = toThumbData(thumb);
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // WXSceneSession targets a chat with a friend.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * 分享一段文字（ShareUtils.shareWechatContent使用）.
     */
    static void shareText(Context context, String content) {
        IWXAPI api = getApi(context);
        if (api == null) {
            return;
        }
        WXTextObject textObject = new WXTextObject();
        textObject.text = content;
        WXMediaMessage msg = new WXMediaMessage(textObject);
        msg.description = content;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * 注册AppID后的IWXAPI；没装微信时提示并返回null.
     */
    private static IWXAPI getApi(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        if (!api.isWXAppInstalled()) {
            Toasty.warning(context, "您还没有安装微信！", Toast.LENGTH_SHORT, true).show();
            return null;
        }
        api.registerApp(APP_ID);
        return api;
    }

    private static String buildTransaction(String type) {
        // The type prefix followed by the current millisecond clock, which keeps ids of successive
        // requests apart.
        return type + System.currentTimeMillis();
    }

    /**
     * 缩放到120x120以内并压成JPEG，质量逐步降低直到不超过32KB.
     */
    private static byte[] toThumbData(Bitmap bitmap) {
        // Scaling only ever shrinks: a 480x240 bitmap gets 120/480 = 0.25 and becomes 120x60,
        // while a 100x80 one keeps scale 1.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Clamped to at least 1 pixel so a very thin image still gets a valid size.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int quality = 90;
        byte[] data;
        // Tries quality 90, 80 and so on, and stops once the data fits or after the try at quality
        // 20; if even that is over the limit, that last result is returned.
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            quality -= 10;
        } while (data.length > THUMB_MAX_BYTES && quality > 10);
        return data;
    }
}
