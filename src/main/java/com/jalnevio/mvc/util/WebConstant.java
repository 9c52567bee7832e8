package com.jalnevio.mvc.util;

public class WebConstant {

    public static final String PRODUCT_AI = "https://m.app-vendor.example/h-nd-126.html";
    // 开通券商团队版服务
    public static final String VIP_SERVICE = "https://m.app-vendor.example/vip_service.html";

    // 协议
    public static final String SERVICE = "https://m.app-vendor.example/service.html";
    public static final String PRIVACY = "https://m.app-vendor.example/privacy.html";
    public static final String PRIVACY_SDK = "https://m.app-vendor.example/privacy_sdk.html";
    public static final String PRIVACY_INFO = "https://m.app-vendor.example/info.html";
    public static final String PRIVACY_SIMPLE = "https://m.app-vendor.example/privacy_simple.html";
    public static final String APP_DOWN = "https://m.app-vendor.example/app_download.html";
    public static final String APP_SE_DOWN = "https://m.app-vendor.example/app_se.html";

    // 分享
    public static final String WEB_SHARE_QQ_IMAGE = "https://www.app-vendor.example/web_share.png";

    // 微信公众号
    public static final String XBH_SHOW = "https://cc.app-vendor.example/static/activity/show_xbh_mvc.png";
    public static final String XBH5 = "http://xbh5.open10086.com/?authorization=YOUR_AUTHORIZATION";

    // 首页主动营销图
    public static final String NOTICE_PIC_MAIN = "https://cc.app-vendor.example/static/activity/notice_main.png";
    // 闪屏页主动营销图
    public static final String NOTICE_PIC_SPLASH = "https://cc.app-vendor.example/static/activity/notice_splash.png";
    // 数据保护说明图
    public static final String PROTECT_PIC = "https://cc.app-vendor.example/static/activity/ic_show_protect.png";
    public static final String PROTECT_PIC_OEM = "https://cc.app-vendor.example/static/activity/ic_show_protect_oem.png";
    public static final String AD_PIC_ALL = "https://cc.app-vendor.example/static/activity/ad_all.png";
    public static final String AD_PIC_MANAGER = "https://cc.app-vendor.example/static/activity/ad_manager.png";

    // 帮助

    // 电销 线路 开通
    public static final String HELP_GET_SIP = "https://m.app-vendor.example/h-nd-53.html";
    // 电销 转接  包含: 转接 设置类型 说明/手机号力度/线路状态
    public static final String HELP_TRANSFER = "https://m.app-vendor.example/h-nd-91.html";
    // 电销 老版本客户隐私提示
    public static final String HELP_CUSTOMER = "https://m.app-vendor.example/h-nd-89.html";
    // 电销 公司-座席 编辑/启用/停用
    public static final String HELP_SEAT_EDIT = "https://m.app-vendor.example/h-nd-52.html";
    // 电销 分配 座席-任务 编辑/启用/停用
    public static final String HELP_TASK_EDIT = "https://m.app-vendor.example/h-nd-50.html";
    // 电销 分配 自营
    public static final String HELP_TASK_ASSIGN = "https://m.app-vendor.example/h-nd-51.html";
    // 电销 搜索 客户-手机号 中的  标签 定义与使用
    public static final String HELP_ORDER_SEARCH = "https://m.app-vendor.example/h-nd-60.html";
    // 电销 公司 客户 标签 概念
    public static final String HELP_TAGS = "https://m.app-vendor.example/h-nd-63.html";
    // 电销 公司 客户 历史轨迹
    public static final String HELP_TRACK_DELETE = "https://m.app-vendor.example/h-nd-64.html";
    // 电销 公司 客户 批量管理 删除/分配/释放
    public static final String HELP_TASK_MANAGE = "https://m.app-vendor.example/h-nd-66.html";
    // 电销 导入 变量
    public static final String HELP_IMPORT_VARIABLE = "https://m.app-vendor.example/h-nd-71.html";
    // 电销 导入 名片识别
    public static final String HELP_IMPORT_OCR = "https://m.app-vendor.example/h-nd-73.html";
    // 电销 回拨设置说明
    public static final String HELP_CALLBACK = "https://m.app-vendor.example/h-nd-78.html";
    // 电销 获取手机声卡
    public static final String HELP_SOUND = "https://m.app-vendor.example/h-nd-77.html";
    // 电销 设置-注销 公司操作前提示
    public static final String HELP_COMPANY_DATA_CLEAN = "https://m.app-vendor.example/h-nd-99.html";
    // 电销 设置-注销 个人操作
    public static final String HELP_PERSON_DATA_CLEAN = "https://m.app-vendor.example/h-nd-98.html";
    // 电销 PC登录不了的所有问题
    public static final String HELP_CALL_PC = "https://m.app-vendor.example/h-nd-100.html";
    // 电销 APP 软件老是自动退出 问题与排查
    public static final String HELP_APP_KILL = "https://m.app-vendor.example/h-nd-168.html";

    /* -------------------------- 保护 start ---------------------------- */
    // 其它 SE 保护拨打中
    public static final String HELP_PROTECT_OTHER = "https://m.app-vendor.example/h-nd-165.html";
    /* -------------------------- 保护 end ---------------------------- */

    /* -------------------------- FIN_GOOD start ---------------------------- */
    // 优单 公司 注册+个人操作
    public static final String HELP_REGISTER_COMPANY = "https://m.app-vendor.example/h-nd-57.html";
    // 优单 公司 管理-预约与失败
    public static final String HELP_COMPANY_MANAGE = "https://m.app-vendor.example/h-nd-133.html";
    // 优单 公司端 主账号联系方式
    public static final String HELP_GOOD_DATA = "https://m.app-vendor.example/h-nd-137.html";
    // 优单 新版帮助 客户问题报错 区分-PC 公司处理流程
    public static final String HELP_GOOD_DATA_HELP_PERSONAL = "https://m.app-vendor.example/h-nd-141.html";
    // 优单 新版帮助 客户问题报错 区分-PC 公司处理流程
    public static final String HELP_GOOD_DATA_HELP_COMPANY = "https://m.app-vendor.example/h-nd-142.html";
    // 优单 新版帮助 客户问题报错 区分-PC 公司处理流程
    public static final String HELP_GOOD_DATA_HELP_SEAT = "https://m.app-vendor.example/h-nd-154.html";
    // 优单 帮助 错误报错 电销-PC 注册允许不成功 导致登录失败
    public static final String HELP_PC_ERROR = "https://m.app-vendor.example/h-nd-148.html";
    // 优单 注册个人帮助 我的账号提示该账号不存在
    public static final String HELP_REGISTER_PERSONAL = "https://m.app-vendor.example/h-nd-149.html";
    // 优单 注册座席帮助 加入团队不显示公司名
    public static final String HELP_REGISTER_SEAT = "https://m.app-vendor.example/h-nd-150.html";
    // 优单 导入帮助 手机号微信导入
    public static final String HELP_IMPORT_WECHAT_ERROR = "https://m.app-vendor.example/h-nd-151.html";
    // 优单 短信帮助 短信状态、跳转问题
    public static final String HELP_SMS_SEND = "https://m.app-vendor.example/h-nd-145.html";
    /* -------------------------- FIN_GOOD end ---------------------------- */

    /* -------------------------- VIP_TRANS start ---------------------------- */

    // vip-trans 转接指南主要页面
    public static final String HELP_TRANSFER_MUST = "https://m.app-vendor.example/h-nd-96.html";
    // vip-trans 开通干货
    public static final String HELP_TRANSFER_HELP = "https://m.app-vendor.example/h-nd-94.html";
    // vip-trans ims-ut设置
    public static final String HELP_TRANSFER_IMS_UT = "file:///android_asset/faq_transfer_1.html";
    // vip-trans FAQ
    public static final String HELP_TRANSFER_FAQ = "https://m.app-vendor.example/faq_transfer.html";
    // vip-trans 固定线路转接号
    public static final String HELP_TRANSFER_TELECOM = "https://m.app-vendor.example/h-nd-106.html";
    // vip-trans iphone sim卡问题
    public static final String HELP_TRANSFER_SIM = "https://m.app-vendor.example/h-nd-129.html";
    // vip-trans 两种设置方法
    public static final String HELP_TRANSFER_CARD_SLOT = "file:///android_asset/faq_transfer_2.html";
    // vip-trans 不接重打
    public static final String HELP_TRANSFER_NOT_SEND = "file:///android_asset/faq_transfer_3.html";
    // vip-trans 两个忙
    public static final String HELP_TRANSFER_TWO_BUSY = "file:///android_asset/faq_transfer_4.html";
    // vip-trans qq微信小程序
    public static final String HELP_TRANSFER_QQW = "https://m.app-vendor.example/h-nd-115.html";

    /* -------------------------- VIP_TRANS end ---------------------------- */

    /* -------------------------- VIP_AI start ---------------------------- */
    // AI 机器人命令集
    public static final String HELP_AI_H5 = "https://robot-cms-mobile-v2.app-vendor.example/";
    /* -------------------------- VIP_AI end ---------------------------- */

    // 电销 设置 AXB管理
    public static final String HELP_AXB = "https://m.app-vendor.example/h-nd-127.html";
    // 电销 设置 座席预约量
    public static final String HELP_APPOINTMENT = "https://m.app-vendor.example/h-nd-62.html";

    // audio share
    public static final String AUDIO_SHARE = "https://m.app-vendor.example/audio.html?audio_path={0}&filename={1}&call_type={2}&phone={3}";
    // share img
    public static final String AUDIO_SHARE_QQ_IMAGE = "https://www.app-vendor.example/audio_share.png";

    public static final String HELP_JXS_DATA = "https://m.app-vendor.example/h-nd-137.html";
    // 第二-硬件
    public static final String VIDEO_JXS_DATA = "https://cc.app-vendor.example/static/resource/video/jxs.mp4";
}
