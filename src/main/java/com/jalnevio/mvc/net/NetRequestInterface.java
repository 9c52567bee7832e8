/*
 * Declares the asynchronous HTTP request contract: GET, POST, DELETE, PUT, PATCH and upload calls,
 * each in a plain form and a matching form with the suffix New that takes the same parameters.
 */
package com.jalnevio.mvc.net;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import okhttp3.RequestBody;

public interface NetRequestInterface {

    /**
     * Every method returns void, so results cannot come back as return values; the Handler and the
     * caller's what code are the only reply channel the caller supplies.
     */
    void getMethod(Handler handler, int what, String url, Context context);

    void getMethod(Handler handler, int what, String url, Map<String, Object> params, Context context);

    void postMethod(Handler handler, int what, String url, Context context);

    /**
     * The body arrives as an already serialized JSON string, so callers must serialize before
     * calling.
     */
    void postMethod(Handler handler, int what, String url, String json, Context context);

    void deleteMethod(Handler handler, int what, String url, Context context);

    void deleteMethod(Handler handler, int what, String url, String body, Context context);

    void putMethod(Handler handler, int what, String url, String body, Context context);

    void patchMethod(Handler handler, int what, String url, String body, Context context);

    /**
     * Upload takes an OkHttp RequestBody that the caller builds, such as multipart content,
     * instead of a string body.
     */
    void uploadMethod(Handler handler, int what, String url, RequestBody requestBody, Context context);

    /**
     * The New methods mirror the ones above one for one, with the same parameter lists.
     */
    void getMethodNew(Handler handler, int what, String url, Context context);

    void getMethodNew(Handler handler, int what, String url, Map<String, Object> params, Context context);

    void postMethodNew(Handler handler, int what, String url, Context context);

    void postMethodNew(Handler handler, int what, String url, String json, Context context);

    void deleteMethodNew(Handler handler, int what, String url, Context context);

    void deleteMethodNew(Handler handler, int what, String url, String body, Context context);

    void putMethodNew(Handler handler, int what, String url, String body, Context context);

    void patchMethodNew(Handler handler, int what, String url, String body, Context context);

    void uploadMethodNew(Handler handler, int what, String url, RequestBody requestBody, Context context);

}
