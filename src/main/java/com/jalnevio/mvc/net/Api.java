package com.jalnevio.mvc.net;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * 网络请求类
 */
public class Api {

    /**
     * 单例
     */
    private static Api api = new Api();

    /**
     * 网络请求实例
     */
    private NetRequestInterface netRequest = new NetRequest();

    /**
     * 生成Mobile接口地址
     */
    private String generateMobileUrl(String url) {
        return "mobile/" + url;
    }

    /**
     * 生成Mobile接口(新)地址
     */
    private String generateMobileUrlNew(String url) {
        return "mobile/v1/" + url;
    }

    /**
     * 生成Mobile接口(新)地址
     */
    private String generateMobileUrlNew2(String url) {
        return "mobile/v2/" + url;
    }

    /**
     * 更新坐席登录状态
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleUpdateSeatLineStatus(String body, Handler handler, Context context) {
        netRequest.patchMethod(handler, 103,
                generateMobileUrl("seat_reg_status"), body, context);
    }

    /**
     * 获取坐席登录状态
     *
     * @param handler 回调
     */
    public void handleGetSeatLineStatus(Handler handler, Context context) {
        netRequest.getMethod(handler, 104,
                generateMobileUrl("seat_reg_status"), context);
    }

    /**
     * 获取任务列表中外呼返回结果
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleGetCallResult(Map<String, Object> param, Handler handler, Context context) {
        netRequest.getMethod(handler, 145,
                generateMobileUrl("call_result"), param, context);
    }

    /**
     * 检测应用版本是否需要更新
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleUpdateAppVersion(Map<String, Object> param, Handler handler, Context context) {
        netRequest.getMethod(handler, 130,
                generateMobileUrl("update_app_version"), param, context);
    }

    /**
     * 获取提取码对应的真实号码
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleGetRealPhoneNumber(Map<String, Object> param, Handler handler, Context context) {
        netRequest.getMethod(handler, 135,
                generateMobileUrl("real_phone_number"), param, context);
    }

    /**
     * 扫码登录APP
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleAppQRCode(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 140,
                generateMobileUrl("qr_app_login"), body, context);
    }

    /**
     * 扫码登录web
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleWebQRCode(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 141,
                generateMobileUrl("qr_web_login"), body, context);
    }

    /**
     * 支付响应
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handlePayResponse(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 182,
                generateMobileUrl("pay_response"), body, context);
    }

    /**
     * 获取套餐商品列表
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleListGoods(Map<String, Object> param, Handler handler, Context context) {
        netRequest.getMethod(handler, 193,
                generateMobileUrl("list_goods"), param, context);
    }

    /**
     * 获取TAPI业务库列表
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleGetTaskBusinessLibrary(Map<String, Object> param, Handler handler, Context context) {
        netRequest.getMethod(handler, 199,
                generateMobileUrl("task_business_library"), param, context);
    }

    /**
     * 获取移动端外呼业务
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleRobotMobileUrl(Map<String, Object> param, Handler handler, Context context) {
        netRequest.getMethod(handler, 203,
                generateMobileUrl("robot_mobile_url"), param, context);
    }

    /**
     * 获取移动端功能开关
     *
     * @param handler 回调
     */
    public void handleUserGray(Handler handler, Context context) {
        netRequest.getMethod(handler, 243,
                generateMobileUrl("user_gray"), context);
    }

    /**
     * 获取客户公海池设置
     *
     * @param handler 回调
     */
    public void handleGetCustomerReceiveSetting(Handler handler, Context context) {
        netRequest.getMethod(handler, 236,
                generateMobileUrl("customer_receive_setting"), context);
    }

    /**
     * 修改客户公海池设置
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleModifyCustomerReceiveSetting(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 237,
                generateMobileUrl("customer_receive_setting"), body, context);
    }

    /**
     * 获取SKB订购专用账号
     *
     * @param handler 回调
     */
    public void handleLoginSKB(Handler handler, Context context) {
        netRequest.postMethod(handler, 261,
                generateMobileUrl("login_skb"), context);
    }

    /**
     * 上传录音数据到服务器
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleUpdateAudioPath(String body, Handler handler, Context context) {
        netRequest.patchMethod(handler, 505,
                generateMobileUrl("filepath"), body, context);
    }

    /**
     * 上传sim卡通话记录
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleUploadSimRecord(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 506,
                generateMobileUrl("upload_sim_record"), body, context);
    }

    /**
     * 获取回拨系统有效主叫号码
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleGetCallbackSystemValidCode(Map<String, Object> param, Handler handler, Context context) {
        netRequest.getMethod(handler, 209,
                generateMobileUrl("callback_system_calling_number"), param, context);
    }

    /**
     * 回拨系统申请主叫号码
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleSubmitCallbackSystemValidCode(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 210,
                generateMobileUrl("callback_system_calling_number"), body, context);
    }

    /**
     * 申请axb主叫号码
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleCreateAXBCallingNumber(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 246,
                generateMobileUrl("axb_calling_number"), body, context);
    }

    /**
     * 查询axb主叫号码
     *
     * @param handler 回调
     */
    public void handleListAXBCallingNumber(Handler handler, Context context) {
        netRequest.getMethod(handler, 247,
                generateMobileUrl("axb_calling_number"), context);
    }

    /**
     * 查询回拨系统主叫号码列表
     *
     * @param handler 回调
     */
    public void handleListCallbackSystemCallingNumber(Handler handler, Context context) {
        netRequest.getMethod(handler, 248,
                generateMobileUrl("list_callback_system_calling_number"), context);
    }

    /**
     * 删除回拨系统主叫号码
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleDeleteCallbackSystemCallingNumber(String body, Handler handler, Context context) {
        netRequest.deleteMethod(handler, 249,
                generateMobileUrl("list_callback_system_calling_number"), body, context);
    }

    /**
     * 获取回拨系统号码池列表
     *
     * @param handler 回调
     */
    public void handleListCallbackTelecomCallingNumber(Handler handler, Context context) {
        netRequest.getMethod(handler, 252,
                generateMobileUrl("list_callback_telecom_calling_number"), context);
    }

    /**
     * 添加回拨系统号码池
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleCreateCallbackTelecomCallingNumber(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 253,
                generateMobileUrl("list_callback_telecom_calling_number"), body, context);
    }

    /**
     * 删除回拨系统号码池
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleDeleteCallbackTelecomCallingNumber(String body, Handler handler, Context context) {
        netRequest.deleteMethod(handler, 254,
                generateMobileUrl("list_callback_telecom_calling_number"), body, context);
    }

    /**
     * 获取新网主叫号码
     *
     * @param handler 回调
     */
    public void handleListXWCallingNumber(Handler handler, Context context) {
        netRequest.getMethod(handler, 267,
                generateMobileUrl("xw_calling_number"), context);
    }

    /**
     * 开通新网AXB主叫号码
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleCreateXWAXBCallingNumber(String body, Handler handler, Context context) {
        netRequest.postMethod(handler, 257,
                generateMobileUrl("xw_axb_calling_number"), body, context);
    }

    /**
     * 获取新网AXB主叫号码
     *
     * @param handler 回调
     */
    public void handleGetXWAXBCallingNumber(Handler handler, Context context) {
        netRequest.getMethod(handler, 258,
                generateMobileUrl("xw_axb_calling_number"), context);
    }

    /**
     * 退订新网AXB主叫号码
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleDeleteXWAXBCallingNumber(String body, Handler handler, Context context) {
        netRequest.deleteMethod(handler, 259,
                generateMobileUrl("xw_axb_calling_number"), body, context);
    }

    /**
     * 获取经销商code
     *
     * @param handler 回调
     */
    public void handleGetJxs(Handler handler, Context context) {
        netRequest.getMethod(handler, 268,
                generateMobileUrl("organization_jxs"), context);
    }

    /**
     * 检测体系有效性
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleValidSystemBalance(Map<String, Object> param, Handler handler, Context context) {
        netRequest.getMethod(handler, 625,
                generateMobileUrl("valid_system_balance"), param, context);
    }

    /**
     * 网络请求: 登录
     *
     * @param requestBody 参数
     * @param handler     处理器
     */
    public void handleLogin(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 100, generateMobileUrlNew("login"), requestBody, context);
    }

    /**
     * 网络请求: 退出登录
     *
     * @param handler 处理器
     */
    public void handleLogout(@NonNull Handler handler, Context context) {
        netRequest.deleteMethod(handler, 142, generateMobileUrlNew("logout"), context);
    }

    /**
     * 网络请求: 获取微信配置
     *
     * @param handler     处理器
     */
    public void handleWechatConfig(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 218, generateMobileUrlNew("wechat-config"), context);
    }

    /**
     * 网络请求: 上传运营商手机信息
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleMobileDevice(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 143, generateMobileUrlNew("mobile-device"),
                requestBody, context);
    }

    /**
     * 获取用户协议
     * @param handler 处理器
     */
    public void handleUserAgreement(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 198, generateMobileUrlNew("user-agreement"),
                requestBody, context);
    }

    /**
     * 在线心跳
     * @param handler 处理器
     */
    public void handleOnlineHeart(@NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 160, generateMobileUrlNew("heartbeat"), context);
    }

    /**
     * 获取外呼类型
     * @param handler 处理器
     */
    public void handleDialingCallType(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 116, generateMobileUrlNew("dialing-call-type"), context);
    }

    /**
     * 上报最近登录
     * @param handler 处理器
     */
    public void handleLastLogin(@NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 270, generateMobileUrlNew("last-login"), context);
    }

    /**
     * 获取用户到期时间
     * @param handler 处理器
     */
    public void handleUserExpireDate(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 166, generateMobileUrlNew("user-expire-date"), context);
    }

    /**
     * 网络请求: 获取所属运营商号码
     *
     * @param requestMap 参数
     * @param handler    处理器
     */
    public void handlePhoneOperator(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 113, generateMobileUrlNew("phone-operator"),
                requestMap, context);
    }

    /**
     * 获取百度token
     * @param requestMap 参数
     * @param handler    处理器
     */
    public void handleBaiduToken(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 260, generateMobileUrlNew("baidu-token"),
                requestMap, context);
    }

    /**
     * 网络请求: 服务器端OCR
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleOCR(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 600, generateMobileUrlNew("ocr"),
                requestBody, context);
    }

    /**
     * 网络请求: 注册验证码
     *
     * @param requestBody 参数
     * @param handler     处理器
     */
    public void handleValidCode(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 152, generateMobileUrlNew("valid-code"), requestBody,
                context);
    }

    /**
     * 网络请求: 注册
     *
     * @param requestBody 参数
     * @param handler     处理器
     */
    public void handleRegister(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 153, generateMobileUrlNew("register"), requestBody,
                context);
    }

    /**
     * 网络请求: 初始化代注册信息
     *
     * @param requestBody 参数
     * @param handler     处理器
     */
    public void handleProxyRegister(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 239, generateMobileUrlNew("proxy-register"), requestBody,
                context);
    }

    /**
     * 网络请求: 取消初始化代注册信息
     *
     * @param handler     处理器
     */
    public void handleProxyUnregister(@NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 241, generateMobileUrlNew("proxy-register"),
                context);
    }

    /**
     * 网络请求: 获取代注册手机卡号码
     *
     * @param handler     处理器
     */
    public void handleProxyPhone(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 240, generateMobileUrlNew("proxy-phone"),
                context);
    }

    /**
     * 网络请求: 获取坐席状态列表信息
     *
     * @param handler 处理器
     */
    public void handleListSeatRealtime(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 108, generateMobileUrlNew("list-seat-realtime"),
                context);
    }

    /**
     * 网络请求: 管理电话
     *
     * @param handler 处理器
     */
    public void handleManagerPhoneNumber(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 188, generateMobileUrlNew("manager-phone-number"),
                context);
    }

    /**
     * 网络请求: 部门列表选项
     *
     * @param handler 处理器
     */
    public void handleListDepartmentOptions(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 304, generateMobileUrlNew("list-department-options"),
                context);
    }

    /**
     * 网络请求: 获取坐席详情信息
     *
     * @param requestMap 参数
     * @param handler    处理器
     */
    public void handleSeatDetail(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 156, generateMobileUrlNew("seat-detail"), requestMap,
                context);
    }

    /**
     * 网络请求: 创建坐席
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCreateSeat(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 189, generateMobileUrlNew("seat"), requestBody,
                context);
    }

    /**
     * 网络请求: 更新坐席
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateSeat(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 157, generateMobileUrlNew("seat"), requestBody,
                context);
    }

    /**
     * 网络请求: 重置坐席密码
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleResetPassword(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 191, generateMobileUrlNew("reset-password"), requestBody,
                context);
    }

    /**
     * 网络请求: 批量删除坐席
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleDeleteSeat(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 190, generateMobileUrlNew("seat"), requestBody,
                context);
    }

    /**
     * 网络请求: 管理权登录
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handlePhoneVerify(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 238, generateMobileUrlNew("phone-verify"), requestBody,
                context);
    }

    /**
     * 网络请求: 获取坐席外呼号码
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleDialingTaskPhone(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 601, generateMobileUrlNew("dialing-task-phone"), requestBody,
                context);
    }

    /**
     * 网络请求: 获取坐席当前状态
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleDialingRuntime(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 602, generateMobileUrlNew("dialing-runtime"), requestBody,
                context);
    }

    /**
     * 网络请求: 坐席外呼
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleDial(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 603, generateMobileUrlNew("dial"), requestBody,
                context);
    }

    /**
     * 网络请求: 上传通话记录
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUploadDialResult(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 604, generateMobileUrlNew("upload-dial-result"),
                requestBody, context);
    }

    /**
     * 网络请求: 上传直呼通话记录
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void  handleUploadDialResultDirect(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 624, generateMobileUrlNew("upload-incoming-dial-result"),
                requestBody, context);
    }

    /**
     * 网络请求: 清空任务手机号
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleDeleteTaskPhone(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 605, generateMobileUrlNew("task-phone"),
                requestBody, context);
    }

    /**
     * 网络请求: 任务标签列表选项
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListTagOptions(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 606, generateMobileUrlNew("list-tag-options"),
                requestMap, context);
    }

    /**
     * 网络请求: tag分组列表选项
     *
     * @param handler    处理器
     */
    public void handleListBusinessTagOptions(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 610, generateMobileUrlNew("list-business-tag-options"),
                context);
    }

    /**
     * 网络请求: 创建tag分组
     *
     * @param requestBody  请求内容
     * @param handler    处理器
     */
    public void handleCreateBusinessTagGroup(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 407, generateMobileUrlNew("business-tag-group"),
                requestBody, context);
    }

    /**
     * 网络请求: 更新tag分组
     *
     * @param requestBody  请求内容
     * @param handler    处理器
     */
    public void handleUpdateBusinessTagGroup(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 405, generateMobileUrlNew("business-tag-group"),
                requestBody, context);
    }

    /**
     * 网络请求: 删除tag分组
     *
     * @param requestBody  请求内容
     * @param handler    处理器
     */
    public void handleDeleteBusinessTagGroup(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 406, generateMobileUrlNew("business-tag-group"),
                requestBody, context);
    }

    /**
     * 网络请求: 创建tag
     *
     * @param requestBody  请求内容
     * @param handler    处理器
     */
    public void handleCreateBusinessTag(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 408, generateMobileUrlNew("business-tag"),
                requestBody, context);
    }

    /**
     * 网络请求: 更新tag
     *
     * @param requestBody  请求内容
     * @param handler    处理器
     */
    public void handleUpdateBusinessTag(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 500, generateMobileUrlNew("business-tag"),
                requestBody, context);
    }

    /**
     * 网络请求: 删除tag
     *
     * @param requestBody  请求内容
     * @param handler    处理器
     */
    public void handleDeleteBusinessTag(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 409, generateMobileUrlNew("business-tag"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取任务选项列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListTask(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 607, generateMobileUrlNew("list-task"), requestMap,
                context);
    }

    /**
     * 网络请求: 获取任务手机号列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListTaskPhone(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 608, generateMobileUrlNew("list-task-phone"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取外呼统计列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListTaskCall(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 102, generateMobileUrlNew("list-task-call"),
                requestMap, context);
    }

    /**
     * 网络请求: 坐席列表选项
     *
     * @param handler 处理器
     */
    public void handleListSeatOptions(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 305, generateMobileUrlNew("list-seat-options"),
                context);
    }

    /**
     * 网络请求: 创建任务
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCreateTask(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 171, generateMobileUrlNew("task"), requestBody,
                context);
    }

    /**
     * 网络请求: 更新任务
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateTask(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 173, generateMobileUrlNew("task"), requestBody,
                context);
    }

    /**
     * 网络请求: 任务标签分组列表选项
     *
     * @param handler 处理器
     */
    public void handleListTagGroupOptions(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 307, generateMobileUrlNew("list-tag-group-options"),
                context);
    }

    /**
     * 网络请求: 删除任务
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleDeleteTask(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 194, generateMobileUrlNew("task"), requestBody,
                context);
    }

    /**
     * 网络请求: 更新任务状态
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateTaskStatus(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 110, generateMobileUrlNew("task-status"),
                requestBody, context);
    }

    /**
     * 网络请求: 任务手机号标签分组统计
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleTaskDataInfo(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 611, generateMobileUrlNew("task-info"),
                requestMap, context);
    }

    /**
     * 网络请求: 未分配数据任务标签分组统计
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleAssignTaskDataInfo(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 612, generateMobileUrlNew("assign-task-info"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取任务标签统计
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleTaskTagStatistics(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 613, generateMobileUrlNew("task-tag-statistics"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取任务领取设置
     *
     * @param handler 处理器
     */
    public void handleGetTaskReceiveSetting(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 196, generateMobileUrlNew("task-receive-setting"),
                requestMap, context);
    }

    /**
     * 网络请求: 设置任务领取设置
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateTaskReceiveSetting(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 195, generateMobileUrlNew("task-receive-setting"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取未分配手机号数量
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleTaskUndistributedCount(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 180, generateMobileUrlNew("task-unassigned-count"),
                requestMap, context);
    }

    /**
     * 网络请求: 批量分配任务手机号
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleBatchAssignTaskPhone(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 179, generateMobileUrlNew("batch-assign-task-phone"),
                requestBody, context);
    }

    /**
     * 网络请求: 回访管理任务通过请求手机号回滚
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleSeatRollbackTaskPhone(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 232, generateMobileUrlNew("seat-rollback-task-phone"),
                requestBody, context);
    }

    /**
     * 网络请求: 更新任务分配状态(暂停/继续)
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleAssignTaskPause(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 508, generateMobileUrlNew("assign-task-pause"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取任务分配列表选项
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListTaskJoinSeat(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 614, generateMobileUrlNew("list-task-join-seat"),
                requestMap, context);
    }

    /**
     * 网络请求: 组织外呼统计
     *
     * @param handler    处理器
     */
    public void handleOrgPhoneStatistics(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 615, generateMobileUrlNew("organization-phone-statistics"),
                context);
    }

    /**
     * 网络请求: 组织被叫趋势
     *
     * @param handler    处理器
     */
    public void handleOrgCalledTend(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 616, generateMobileUrlNew("organization-called-trend"),
                context);
    }

    /**
     * 网络请求: 扫码web
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleScanLoginWebQrcode(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 617, generateMobileUrlNew("scan-login-web-qrcode"),
                requestBody, context);
    }

    /**
     * 网络请求: 免扫码，验证登录
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleLoginWeb(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 618, generateMobileUrlNew("login-web"),
                requestBody, context);
    }

    /**
     * 网络请求:领取任务中有效的手机号
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleReceiveTaskPhone(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 619, generateMobileUrlNew("receive-task-phone"),
                requestBody, context);
    }

    /**
     * 网络请求:导入手机号
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUploadTaskPhone(@NonNull RequestBody requestBody, @NonNull Handler handler, Context context) {
        netRequest.uploadMethodNew(handler, 631, generateMobileUrlNew2("upload-task-phone"),
                requestBody, context);
    }

    /**
     * 网络请求:输入手机号
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleEnterTaskPhone(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 620, generateMobileUrlNew("enter-task-phone"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取上传结果信息
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleUploadResult(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 630, generateMobileUrlNew("upload-result"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取清洗余额
     * @param handler    处理器
     */
    public void handleCleanBalance(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 178, generateMobileUrlNew("clean-balance"),
                context);
    }

    /**
     * 网络请求: 获取未洗数量
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleTaskUnwashedCount(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 176, generateMobileUrlNew("task-unwashed-count"),
                requestMap, context);
    }

    /**
     * 网络请求: 清洗任务手机号
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleTaskPhoneClean(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 175, generateMobileUrlNew("task-phone-clean"),
                requestBody, context);
    }

    /**
     * 网络获取任务具体手机号的清洗结果
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleTaskPhoneCleanResult(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 177, generateMobileUrlNew("task-phone-clean-result"),
                requestMap, context);
    }

    /**
     * 网络获坐席答问清单
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListSeatReport(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 242, generateMobileUrlNew("list-seat-report"),
                requestMap, context);
    }

    /**
     * 网络获任务详情
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleTaskPhoneDetail(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 621, generateMobileUrlNew("task-phone-detail"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取任务内部变量
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleGetTaskPhoneVariables(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 609, generateMobileUrlNew("task-phone-variable"),
                requestMap, context);
    }

    /**
     * 网络请求: 修改任务内部变量
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateTaskPhoneVariables(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 621, generateMobileUrlNew("task-phone-variable"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取外呼总结
     *
     * @param requestMap 请求内容
     * @param handler     处理器
     */
    public void handleGetDialSummary(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 622, generateMobileUrlNew("dial-summary"),
                requestMap, context);
    }

    /**
     * 网络请求: 修改外呼总结
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateDialSummary(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 623, generateMobileUrlNew2("dial-summary"),
                requestBody, context);
    }

    /**
     * 网络请求: 修改手机号标签
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateTaskPhoneTag(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 626, generateMobileUrlNew("task-phone-tag"),
                requestBody, context);
    }

    /**
     * 网络请求: 生成手机号归属地
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleTaskPhoneAreaGenerate(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 628, generateMobileUrlNew("task-phone-area-generate"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取手机号归属地生成结果信息
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleTaskPhoneAreaGenerateResult(@NonNull Map<String, Object> requestMap, @NonNull Handler
            handler, Context context) {
        netRequest.getMethodNew(handler, 629, generateMobileUrlNew("task-phone-area-generate-result"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取标签列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListTag(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 233, generateMobileUrlNew("list-tag"), requestMap,
                context);
    }

    /**
     * 网络请求: 修改标签
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateTag(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 234, generateMobileUrlNew("tag"), requestBody,
                context);
    }

    /**
     * 网络请求: 获取当前组织回访逻辑
     *
     * @param handler 处理器
     */
    public void handleGetOrganizationBusiness(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 402,
                generateMobileUrlNew("organization-business"),
                context);
    }

    /**
     * 网络请求: 修改回访逻辑
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateOrganizationBusiness(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 403,
                generateMobileUrlNew("organization-business"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取应用竞品列表
     *
     * @param handler 处理器
     */
    public void handleListCompetingApp(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 251,
                generateMobileUrlNew("list-competing-app"), context);
    }

    /**
     * 网络请求: 注销账号
     *
     * @param handler 处理器
     */
    public void cancelAccount(@NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 996, generateMobileUrlNew("cancel-account"),
                context);
    }

    /**
     * 网络请求: 修改密码
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdatePassword(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 114, generateMobileUrlNew("password"), requestBody,
                context);
    }

    /**
     * 网络请求: 验证码校验
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCheckSmsValidCode(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 154,
                generateMobileUrlNew("check-sms-valid-code"), requestBody, context);
    }

    /**
     * 网络请求: 忘记密码
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleForgetPassword(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 155, generateMobileUrlNew("forget-password"),
                requestBody, context);
    }

    /**
     * 网络请求: 批量添加黑名单
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCreateBlacklist(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 126, generateMobileUrlNew("blacklist"),
                requestBody, context);
    }

    /**
     * 网络请求: 批量退回坐席手机号
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleReleaseTaskPhone(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 232,
                generateMobileUrlNew("release-task-phone"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取通话记录列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListHistoryTaskCall(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context
            context) {
        netRequest.getMethodNew(handler, 131,
                generateMobileUrlNew("list-history-task-call"), requestMap, context);
    }

    /**
     * 网络请求: 获取短信模板列表
     *
     * @param handler 处理器
     */
    public void handleListSmsTemplate(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 212, generateMobileUrlNew("list-sms-template"),
                context);
    }

    /**
     * 网络请求: 创建短信模板
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCreateSmsTemplate(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 213, generateMobileUrlNew("sms-template"),
                requestBody, context);
    }

    /**
     * 网络请求: 修改短信模板
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateSmsTemplate(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 217, generateMobileUrlNew("sms-template"),
                requestBody, context);
    }

    /**
     * 网络请求: 删除短信模板
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleDeleteSmsTemplate(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 216, generateMobileUrlNew("sms-template"),
                requestBody, context);
    }

    /**
     * 网络请求: 上传头像
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUploadPortrait(@NonNull RequestBody requestBody, @NonNull Handler handler, Context context) {
        netRequest.uploadMethodNew(handler, 136, generateMobileUrlNew("upload-portrait"),
                requestBody, context);
    }

    /**
     * 网络请求: 工作统计
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListDailyStatistics(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 900, generateMobileUrlNew("list-daily-statistics"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取消息管理列表
     *
     * @param handler 处理器
     */
    public void handleListNoticeMessage(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 204, generateMobileUrlNew("list-notice-message"),
                context);
    }

    /**
     * 网络请求: 获取交易记录列表
     *
     * @param handler 处理器
     */
    public void handleListPayRecords(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 186, generateMobileUrlNew("list-pay-record"),
                context);
    }

    /**
     * 网络请求: 修改用户资料
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateAccountInfo(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 192, generateMobileUrlNew("account-info"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取容联号码列表
     *
     * @param handler 处理器
     */
    public void handleListDFCaller(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 263, generateMobileUrlNew("list-df-caller"),
                context);
    }

    /**
     * 网络请求: 获取云信号码列表
     *
     * @param handler 处理器
     */
    public void handleListYXCaller(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 564, generateMobileUrlNew("list-yx-caller"),
                context);
    }

    /**
     * 网络请求: 获取百度云号码列表
     *
     * @param handler 处理器
     */
    public void handleListBDYCaller(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 565, generateMobileUrlNew("list-bdy-caller"),
                context);
    }

    /**
     * 网络请求: 获取会员体系价格列表
     *
     * @param handler 处理器
     */
    public void handleListVipPrice(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 503, generateMobileUrlNew("list-vip-price"),
                context);
    }

    /**
     * 网络请求: 获取清洗流量包列表
     *
     * @param handler 处理器
     */
    public void handleListCleanPackagePrice(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 504,
                generateMobileUrlNew("list-clean-traffic-package-price"),
                context);
    }

    /**
     * 网络请求: 查询经销商价格列表
     *
     * @param handler 处理器
     */
    public void handleListJxsPrice(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 507, generateMobileUrlNew("list-jxs-price"),
                context);
    }

    /**
     * 网络请求: 支付
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handlePay(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 509, generateMobileUrlNew("pay"), requestBody, context);
    }

    /**
     * 网络请求: 取消支付
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCancelPay(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 640, generateMobileUrlNew("cancel-pay"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取支付结果
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handlePayResult(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 641, generateMobileUrlNew("pay-result"),
                requestMap, context);
    }

    /**
     * 网络请求: 验证录音文件上传状态
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleVerifyAudioUploadStatus(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 702,
                generateMobileUrlNew("verify-audio-upload-status"), requestMap, context);
    }

    /**
     * 网络请求: 上传录音文件
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUploadAudio(@NonNull RequestBody requestBody, @NonNull Handler handler, Context context) {
        netRequest.uploadMethodNew(handler, 703, generateMobileUrlNew("upload-audio"),
                requestBody, context);
    }

    /**
     * 网络请求: 获取撞单列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListClashPhone(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context
            context) {
        netRequest.getMethodNew(handler, 107, generateMobileUrlNew("list-clash-phone"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取任务信息
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleGetTaskInfo(@NonNull Map<String, Object> requestMap, @NonNull Handler handler, Context
            context) {
        netRequest.getMethodNew(handler, 172, generateMobileUrlNew("task"),
                requestMap, context);
    }

    /**
     * 网络请求: 获取用户积分使用情况
     *
     * @param handler 处理器
     */
    public void handleGetUserBalance(@NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 211, generateMobileUrlNew("user-balance"),
                context);
    }

    /**
     * 网络请求: 创建预约回访
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleCreateAppointment(@NonNull String body, @NonNull
            Handler handler, Context context) {
        netRequest.postMethodNew(handler, 132, generateMobileUrlNew(
                "visit"), body, context);
    }

    /**
     * 网络请求: 获取预约回访列表
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleListAppointmentRecords(@NonNull Map<String, Object> param, @NonNull Handler handler, Context
            context) {
        netRequest.getMethodNew(handler, 133, generateMobileUrlNew("list-visit"),
                param, context);
    }

    /**
     * 网络请求: 批量删除预约回访
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleDeleteAppointment(@NonNull String body, @NonNull
            Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 134, generateMobileUrlNew(
                "visit"), body, context);
    }

    /**
     * 网络请求: 修改客户
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateCustomer(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 230, generateMobileUrlNew("customer"),
                requestBody, context);
    }

    /**
     * 网络请求: 批量领取客户
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleReceiveCustomer(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 701,
                generateMobileUrlNew("receive-customer"), requestBody, context);
    }

    /**
     * 网络请求: 批量分配客户
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleAssignCustomer(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 207, generateMobileUrlNew("assign-customer"),
                requestBody, context);
    }

    /**
     * 网络请求: 批量释放客户
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleReleaseCustomer(@NonNull String requestBody, @NonNull Handler
            handler, Context context) {
        netRequest.deleteMethodNew(handler, 208,
                generateMobileUrlNew("release-customer"), requestBody, context);
    }

    /**
     * 网络请求: 删除无效客户
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleDeleteCustomer(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 221,
                generateMobileUrlNew("customer"), requestBody, context);
    }

    /**
     * 网络请求: 添加crm客户
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCrmCustomer(@NonNull String requestBody, @NonNull Handler
            handler, Context context) {
        netRequest.postMethodNew(handler, 700,
                generateMobileUrlNew("crm-customer"), requestBody, context);
    }

    /**
     * 网络请求: 修改客户业务
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCustomerBusinessTag(@NonNull String requestBody,
                                          @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 502,
                generateMobileUrlNew("customer-business-tag"), requestBody, context);
    }

    /**
     * 网络请求: 创建客户
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCreateCustomer(@NonNull String requestBody, @NonNull Handler
            handler, Context context) {
        netRequest.postMethodNew(handler, 225,
                generateMobileUrlNew("customer"), requestBody, context);
    }

    /**
     * 网络请求: 修改客户标签
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleUpdateCustomerTag(@NonNull String requestBody,
                                        @NonNull Handler handler, Context context) {
        netRequest.putMethodNew(handler, 138,
                generateMobileUrlNew("customer-tag"), requestBody, context);
    }

    /**
     * 网络请求: 获取客户私海池列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListCustomerPrivateSea(@NonNull Map<String, Object>
                                                     requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 214,
                generateMobileUrlNew("list-customer-private-sea"), requestMap, context);
    }

    /**
     * 网络请求: 获取客户公海池列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListCustomerHighSea(@NonNull Map<String, Object>
                                                  requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 215,
                generateMobileUrlNew("list-customer-high-sea"), requestMap, context);
    }

    /**
     * 网络请求: 获取客户课程列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListCustomerCourse(@NonNull Map<String, Object>
                                                 requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 222,
                generateMobileUrlNew("list-customer-course"), requestMap, context);
    }

    /**
     * 网络请求: 获取客户详情
     *
     * @param param   请求内容
     * @param handler 回调
     */
    public void handleGetCustomerDetail(@NonNull Map<String, Object> param,
                                        @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 226,
                generateMobileUrlNew("customer-detail"), param, context);
    }

    /**
     * 网络请求: 外部客户进度回传
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleCustomerVisitProgress(String body, @NonNull
            Handler handler, Context context) {
        netRequest.postMethodNew(handler, 224, generateMobileUrlNew(
                "task-phone-visit-progress"), body, context);
    }

    /**
     * 网络请求: 获取客户通话列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListCustomerCall(@NonNull Map<String, Object>
                                               requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 229,
                generateMobileUrlNew("list-customer-call"), requestMap, context);
    }

    /**
     * 网络请求: 获取客户跟进列表
     *
     * @param requestMap 请求内容
     * @param handler    处理器
     */
    public void handleListCustomerFollowup(@NonNull Map<String, Object>
                                                   requestMap, @NonNull Handler handler, Context context) {
        netRequest.getMethodNew(handler, 223,
                generateMobileUrlNew("list-customer-followup"), requestMap, context);
    }

    /**
     * 网络请求: 创建客户跟进
     *
     * @param requestBody 请求内容
     * @param handler     处理器
     */
    public void handleCreateCustomerFollowup(@NonNull String requestBody, @NonNull Handler handler, Context context) {
        netRequest.postMethodNew(handler, 227,
                generateMobileUrlNew("customer-followup"), requestBody, context);
    }

    /**
     * 网络请求: 删除客户跟进
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleDeleteCustomerFollowup(String body, @NonNull
            Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 228, generateMobileUrlNew(
                "customer-followup"), body, context);
    }

    /**
     * 网络请求: 删除客户课程
     *
     * @param body    请求内容
     * @param handler 回调
     */
    public void handleDeleteCustomerCourse(String body, @NonNull
            Handler handler, Context context) {
        netRequest.deleteMethodNew(handler, 231, generateMobileUrlNew(
                "customer-course"), body, context);
    }

    /**
     * Api单例获取
     */
    public static Api getInstance() {
        return api;
    }
}
