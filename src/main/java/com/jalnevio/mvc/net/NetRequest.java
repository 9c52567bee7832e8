/*
 * Sends the app's HTTP calls through one OkHttp client and reports each outcome as a Message on
 * the caller's Handler instead of returning it. The plain-named methods build URLs on the old base
 * address, and the methods ending in New use the new one. Each request carries the same four
 * headers and is enqueued, so the callbacks run off the calling thread. The what codes are: 998
 * for a transport failure (and for a non-2xx status in the old GET methods), 997 when the body's
 * code is 30000, 999 when the body cannot be read as either result type, and otherwise the
 * caller's code.
 */
package com.jalnevio.mvc.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.jalnevio.mvc.requestBean.ListResultBean;
import com.jalnevio.mvc.requestBean.ResultBean;
import com.jalnevio.mvc.util.UserData;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * 网络请求的实现类
 */

public class NetRequest implements NetRequestInterface {
    //线上地址 (the system property mvc.server.old points it elsewhere, e.g. at the backend stand-in)
    private static final String PREFIX_URL_OLD = System.getProperty("mvc.server.old", "https://api.example/center_server/");
    //测试地址 (system property mvc.server.new)
    private static final String PREFIX_URL_NEW = System.getProperty("mvc.server.new", "https://api-beta.example/center-server/");
    //请求体的格式josn格式
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client per NetRequest instance: 20 s to connect and 60 s each for reading and writing. A
     * call that exceeds these ends in onFailure and yields 998.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20000, TimeUnit.MILLISECONDS)
            .readTimeout(60000, TimeUnit.MILLISECONDS)
            .writeTimeout(60000, TimeUnit.MILLISECONDS)
            .build();

    //获取用户本地的Token
    private String getToken(Context context) {
        // UserData may return null here.
        String token = UserData.getToken(context);
        // An absent token is sent as an empty Token header instead of a null value.
        return token == null ? "" : token;
    }

    //获取用户本地的Authorization
    private String getAuthorization(Context context) {
        String authorization = UserData.getAuthorization(context);
        // Same rule for Authorization: an absent value becomes an empty header.
        return authorization == null ? "" : authorization;
    }

    /**
     * 判断请求结果是否预期，并通过结果判断用户Token
     *
     * @param result  服务器返回结果
     * @param handler 主线程中的handler传递消息
     * @param i       判断成功后的请求码
     */
    private void setMessage(String result, Handler handler, int i) {
        // The raw body goes into the Bundle before the code is decided, so 997 and 999 messages
        // carry it too under key "result".
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        message.setData(bundle);
        try {
            //解析json格式以获取result中code
            ResultBean bean = JSONObject.parseObject(result, ResultBean.class);
            // Example: a body whose code is 30000 yields what 997 whatever code the caller passed;
            // any other code yields the caller's i.
            if (bean.getCode() == 30000) {
                //code为30000时返回预期外返回码
                message.what = 997;
            } else {
                message.what = i;
            }
        } catch (Exception e) {
            // Reached when the object parse or getCode throws; the same check is retried with
            // ListResultBean.
            try {
                //由于一些返回结果不是json对象而是数组
                ListResultBean bean = JSONObject.parseObject(result, ListResultBean.class);
                // The same 30000 rule applies to the list form.
                if (bean.getCode() == 30000) {
                    message.what = 997;
                } else {
                    message.what = i;
                }
            } catch (Exception e1) {
                // Both parses failed, for example on a body that is not JSON; the message still
                // carries the raw text.
                message.what = 999;//返回预期外返回码
            }
        }
        // Sent from the OkHttp callback thread; the Handler delivers it on its own looper.
        handler.sendMessage(message);
    }

    /**
     * get方法
     *
     * @param handler 主线程中的handler
     * @param code    成功后返回的请求码
     * @param url     服务器接口名
     * @param params  接口请求参数
     * @param context application对象
     */
    @Override
    public void getMethod(final Handler handler, final int code, String url, Map<String, Object> params, Context context) {
        // HttpUrl.parse returns null for a malformed URL, so a bad base or url makes newBuilder
        // throw on the calling thread before anything is enqueued.
        HttpUrl.Builder builder = HttpUrl.parse(PREFIX_URL_OLD + url).newBuilder();
        // A null map means no query string.
        if (params != null) {
            for (Map.Entry<String, Object> field : params.entrySet()) {
                // A null value is sent as an empty query value, not dropped. Keys follow the map's
                // iteration order, and addQueryParameter percent-encodes both key and value.
                builder.addQueryParameter(field.getKey(), field.getValue() == null ? "" : field.getValue().toString());
            }
        }
        // Token and Authorization are read from UserData on every call, so a newly stored token
        // applies to the next request. Platform and Mobile-UA are fixed values.
        Request request = new Request.Builder().url(builder.build())
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .build();
        // enqueue returns at once, and one of the two callbacks below runs later on an OkHttp
        // worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failure or timeout: what 998 with no result string in the data.
                Message message = handler.obtainMessage();
                message.what = 998;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // In the old GET methods only a 2xx status reaches setMessage; any other status
                // becomes 998 without the body being read.
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so this path needs no separate
                    // close.
                    String result = response.body().string();
                    setMessage(result, handler, code);
                } else {
                    // Closes the unread response so its connection can be released.
                    response.close();
                    Message message = handler.obtainMessage();
                    message.what = 998;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * get方法
     *
     * @param handler 主线程中的handler
     * @param code    成功后返回的请求码
     * @param url     服务器接口名
     * @param context application对象
     */
    @Override
    public void getMethod(final Handler handler, final int code, String url, Context context) {
        // Same flow as the parameterised GET, without any query parameters.
        HttpUrl.Builder builder = HttpUrl.parse(PREFIX_URL_OLD + url).newBuilder();
        Request request = new Request.Builder().url(builder.build())
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .build();
        // Same status handling: non-2xx gives 998 and the body is discarded.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = handler.obtainMessage();
                message.what = 998;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String result = response.body().string();
                    setMessage(result, handler, code);
                } else {
                    response.close();
                    Message message = handler.obtainMessage();
                    message.what = 998;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * post方法
     *
     * @param handler  主线程的handler
     * @param code     请求成功后的code
     * @param url      服务器接口名
     * @param paramStr post入参
     * @param context  Application对象
     */
    @Override
    public void postMethod(Handler handler, int code, String url, String paramStr, Context context) {
        // paramStr is sent as-is with the UTF-8 JSON media type; it is not checked to be valid
        // JSON here.
        Request request = new Request.Builder()
                .url(PREFIX_URL_OLD + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .post(RequestBody.Companion.create(JSON, paramStr))
                .build();
        // POST, PUT, PATCH, DELETE and upload all end in httpMethodCallback, which parses the body
        // for any status.
        httpMethodCallback(request, handler, code);
    }

    /**
     * post方法
     *
     * @param handler 主线程的handler
     * @param code    请求成功后的code
     * @param url     服务器接口名
     * @param context application对象
     */
    @Override
    public void postMethod(Handler handler, int code, String url, Context context) {
        // OkHttp's post takes a body object, so an empty body is passed when there are no
        // parameters.
        Request request = new Request.Builder()
                .url(PREFIX_URL_OLD + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .post(Util.EMPTY_REQUEST)
                .build();
        // Outcome codes follow httpMethodCallback, not the status-checking GET flow.
        httpMethodCallback(request, handler, code);
    }

    /**
     * put方法
     *
     * @param handler  主线程的handler
     * @param code     成功后返回的请求码
     * @param url      服务器接口名
     * @param paramStr 接口请求参数
     * @param context  application对象
     */
    @Override
    public void putMethod(Handler handler, int code, String url, String paramStr, Context context) {
        // An error status whose body is JSON can still produce the caller's code, because the
        // status is not checked on this path.
        Request request = new Request.Builder()
                .url(PREFIX_URL_OLD + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .put(RequestBody.Companion.create(JSON, paramStr))
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * patch方法
     *
     * @param handler  主线程的handler
     * @param code     成功后返回的请求码
     * @param url      服务器接口名
     * @param paramStr 接口请求参数
     * @param context  application对象
     */
    @Override
    public void patchMethod(Handler handler, int code, String url, String paramStr, Context context) {
        // PATCH carries the same UTF-8 JSON body as PUT.
        Request request = new Request.Builder()
                .url(PREFIX_URL_OLD + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .patch(RequestBody.Companion.create(JSON, paramStr))
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * delete方法
     *
     * @param handler  主线程的handler
     * @param code     成功后返回的请求码
     * @param url      服务器接口名
     * @param paramStr 接口请求参数
     * @param context  application对象
     */
    @Override
    public void deleteMethod(Handler handler, int code, String url, String paramStr, Context context) {
        // DELETE that carries a JSON body, for endpoints that read their parameters from the body.
        Request request = new Request.Builder()
                .url(PREFIX_URL_OLD + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .delete(RequestBody.Companion.create(JSON, paramStr))
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * delete
     *
     * @param handler 主线程的handler
     * @param code    成功后返回的请求码
     * @param url     服务器接口名
     * @param context application对象
     */
    @Override
    public void deleteMethod(Handler handler, int code, String url, Context context) {
        // delete() with no argument sends a DELETE with no body.
        Request request = new Request.Builder()
                .url(PREFIX_URL_OLD + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .delete().build();
        httpMethodCallback(request, handler, code);
    }


    /**
     * 上传操作（文件、图片等）
     *
     * @param handler     主线程的handler
     * @param code        成功后返回的请求码
     * @param url         服务器接口名
     * @param requestBody 请求体
     * @param context     application对象
     */
    @Override
    public void uploadMethod(Handler handler, int code, String url, RequestBody requestBody, Context context) {
        // The caller builds the body, for example a multipart form; its content type comes from
        // that body, not from the JSON constant.
        Request request = new Request.Builder()
                .url(PREFIX_URL_OLD + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .post(requestBody)
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * get方法
     *
     * @param handler 主线程中的handler
     * @param code    成功后返回的请求码
     * @param url     服务器接口名
     * @param params  接口请求参数
     * @param context application对象
     */
    @Override
    public void getMethodNew(final Handler handler, final int code, String url, Map<String, Object> params, Context context) {
        // Same query building as getMethod, but on the new base URL.
        HttpUrl.Builder builder = HttpUrl.parse(PREFIX_URL_NEW + url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> field : params.entrySet()) {
                builder.addQueryParameter(field.getKey(), field.getValue() == null ? "" : field.getValue().toString());
            }
        }
        Request request = new Request.Builder().url(builder.build())
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .build();
        // Unlike the old GET methods, this callback does not check the HTTP status.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = handler.obtainMessage();
                message.what = 998;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed for every status, so a 4xx or 5xx response with a JSON body
                // is reported through setMessage instead of as 998.
                String result = response.body().string();
                setMessage(result, handler, code);
            }
        });
    }

    /**
     * get方法
     *
     * @param handler 主线程中的handler
     * @param code    成功后返回的请求码
     * @param url     服务器接口名
     * @param context application对象
     */
    @Override
    public void getMethodNew(final Handler handler, final int code, String url, Context context) {
        // New-base GET with no parameters; the URL must parse or newBuilder throws before
        // enqueueing.
        HttpUrl.Builder builder = HttpUrl.parse(PREFIX_URL_NEW + url).newBuilder();
        Request request = new Request.Builder().url(builder.build())
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = handler.obtainMessage();
                message.what = 998;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same as above: the status is ignored, and the body decides between 997, 999 and
                // the caller's code.
                String result = response.body().string();
                setMessage(result, handler, code);
            }
        });
    }

    /**
     * post方法
     *
     * @param handler  主线程的handler
     * @param code     请求成功后的code
     * @param url      服务器接口名
     * @param paramStr post入参
     * @param context  Application对象
     */
    @Override
    public void postMethodNew(Handler handler, int code, String url, String paramStr, Context context) {
        // New-base POST with a JSON string body.
        Request request = new Request.Builder()
                .url(PREFIX_URL_NEW + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .post(RequestBody.Companion.create(JSON, paramStr))
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * post方法
     *
     * @param handler 主线程的handler
     * @param code    请求成功后的code
     * @param url     服务器接口名
     * @param context Application对象
     */
    @Override
    public void postMethodNew(Handler handler, int code, String url, Context context) {
        // New-base POST with an empty body.
        Request request = new Request.Builder()
                .url(PREFIX_URL_NEW + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .post(Util.EMPTY_REQUEST)
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * put方法
     *
     * @param handler  主线程的handler
     * @param code     成功后返回的请求码
     * @param url      服务器接口名
     * @param paramStr 接口请求参数
     * @param context  application对象
     */
    @Override
    public void putMethodNew(Handler handler, int code, String url, String paramStr, Context context) {
        // New-base PUT; the outcome follows httpMethodCallback.
        Request request = new Request.Builder()
                .url(PREFIX_URL_NEW + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .put(RequestBody.Companion.create(JSON, paramStr))
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * patch方法
     *
     * @param handler  主线程的handler
     * @param code     成功后返回的请求码
     * @param url      服务器接口名
     * @param paramStr 接口请求参数
     * @param context  application对象
     */
    @Override
    public void patchMethodNew(Handler handler, int code, String url, String paramStr, Context context) {
        // New-base PATCH with the UTF-8 JSON body.
        Request request = new Request.Builder()
                .url(PREFIX_URL_NEW + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .patch(RequestBody.Companion.create(JSON, paramStr))
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * delete方法
     *
     * @param handler  主线程的handler
     * @param code     成功后返回的请求码
     * @param url      服务器接口名
     * @param paramStr 接口请求参数
     * @param context  application对象
     */
    @Override
    public void deleteMethodNew(Handler handler, int code, String url, String paramStr, Context context) {
        // New-base DELETE with a JSON body.
        Request request = new Request.Builder()
                .url(PREFIX_URL_NEW + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .delete(RequestBody.Companion.create(JSON, paramStr))
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * delete
     *
     * @param handler 主线程的handler
     * @param code    成功后返回的请求码
     * @param url     服务器接口名
     * @param context application对象
     */
    @Override
    public void deleteMethodNew(Handler handler, int code, String url, Context context) {
        // New-base DELETE with no body.
        Request request = new Request.Builder()
                .url(PREFIX_URL_NEW + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .delete().build();
        httpMethodCallback(request, handler, code);
    }


    /**
     * 上传操作（文件、图片等）
     *
     * @param handler     主线程的handler
     * @param code        成功后返回的请求码
     * @param url         服务器接口名
     * @param requestBody 请求体
     * @param context     application对象
     */
    @Override
    public void uploadMethodNew(Handler handler, int code, String url, RequestBody requestBody, Context context) {
        // New-base upload; the caller owns the body's format.
        Request request = new Request.Builder()
                .url(PREFIX_URL_NEW + url)
                .addHeader("Token", getToken(context))
                .addHeader("Authorization", getAuthorization(context))
                .addHeader("Platform", "APP")
                .addHeader("Mobile-UA", "1")
                .post(requestBody)
                .build();
        httpMethodCallback(request, handler, code);
    }

    /**
     * Shared tail for every non-GET method: enqueue the call, send 998 on transport failure, and
     * otherwise run setMessage on the body whatever the HTTP status.
     */
    private void httpMethodCallback(Request request, final Handler handler, final int code) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure messages carry no Bundle data, so a receiver reading "result" finds
                // nothing.
                Message message = handler.obtainMessage();
                message.what = 998;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads and closes the body without checking the status, so error responses go
                // through the same parse as successful ones.
                String result = response.body().string();
                setMessage(result, handler, code);
            }
        });
    }
}
