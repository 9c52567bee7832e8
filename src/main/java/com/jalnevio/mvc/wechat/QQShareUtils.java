/*
 * Shares a web page to QQ as plain text through ShareUtils.
 */
package com.jalnevio.mvc.wechat;

import android.app.Activity;

/**
 * 分享到QQ（没有QQ的SDK，用系统分享把文字发给QQ）.
 */
public class QQShareUtils {

    /**
     * 以"标题\n描述\n链接"的文字分享网页给QQ好友。imageUrl是网络图片地址，文字分享带不上图片，不使用.
     */
    public static void shareWeb(Activity activity, String url, String title, String description, String imageUrl) {
        StringBuilder sb = new StringBuilder();
        // Title and description each get their own line only when they are non-empty, and the url
        // always comes last; e.g. title "A", no description and url "u" give "A\nu".
        if (title != null && !title.isEmpty()) {
            sb.append(title).append("\n");
        }
        if (description != null && !description.isEmpty()) {
            sb.append(description).append("\n");
        }
        sb.append(url);
        ShareUtils.shareQQContent(activity, sb.toString());
    }
}
