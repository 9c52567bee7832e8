/*
 * Collects the app's shared constants: button ids, paging and call limits, storage and resource
 * paths, time unit labels, key names for call and system settings with their fixed option values,
 * and integer request codes. Nothing here runs logic. Each value only has meaning by matching the
 * code that reads it, so changing a key's text detaches values stored under the old text, and a
 * request code must stay distinct from the other codes it is compared against.
 */
package com.jalnevio.mvc.util;

/**
 * 常量配置
 */
public class Constant {
    // 对应item_fragment_home_feature.xml
    public static final int BUTTON_ONE = 1;
    /**
     * BUTTON_ONE to BUTTON_EIGHT run from 1 to 8 with no gaps, one value per button, so a new
     * button takes 9 and no two buttons share a value.
     */
    public static final int BUTTON_TWO = 2;
    public static final int BUTTON_THREE = 3;
    public static final int BUTTON_FOUR = 4;
    public static final int BUTTON_FIVE = 5;
    public static final int BUTTON_SIX = 6;
    public static final int BUTTON_SEVEN = 7;
    public static final int BUTTON_EIGHT = 8;

    //请求加载更多
    public static final int LOAD_MORE_COUNT = 2;

    public static final int SOUND_MAX_SHOW = 2000;  //图表展示时，录音时长最大显示时间
    /**
     * PAGE_SIZE and CALL_LIMIT are both 40 but are separate constants, so changing one leaves the
     * other at 40.
     */
    public static final int PAGE_SIZE = 40;  //分页后一页的数据量
    public static final int CALL_LIMIT = 40;  //当前呼叫
    /**
     * One import can hold 300 records, which is 7.5 pages at PAGE_SIZE 40.
     */
    public static final int OCR_CALL_MAX = 300;  //顺序外呼模式，一次性导入记录量

    //本地文件存储
    public static final String STORAGE_WECHAT = "/tencent/MicroMsg/Download";

    //资源图片路径
    public static final String PHOTO_URL = "https://cc.example/static/portrait/";

    //共用字符串
    public static final String UNIT_YEAR = "年";
    /**
     * Together with UNIT_YEAR, these labels run from the largest unit to the smallest (year,
     * month, week, day, hour, minute, second), and each is a single displayed character.
     */
    public static final String UNIT_MONTH = "月";
    public static final String UNIT_WEEK = "周";
    public static final String UNIT_DAY = "日";
    public static final String UNIT_HOUR = "时";
    public static final String UNIT_MINUTE = "分";
    public static final String UNIT_SECOND = "秒";

    /**
     * AGREE_VALUE and AGREE_VALUE_OLD hold the same text, so both names reach one and the same
     * stored entry.
     */
    public static final String AGREE_VALUE = "isAgree";
    public static final String AGREE_VALUE_OLD = "isAgree";

    //配置(新)
    public static final String DATA_CHANGED = "DataChanged";   //改变
    /**
     * Paired with DATA_CHANGED as key and value, the change flag is stored as the text "Y" rather
     * than as a boolean.
     */
    public static final String DATA_CHANGED_TRUE = "Y";   //改变
    //呼叫配置
    public static final String CALL_CONFIG = "CallConfig";
    /**
     * Each CALL_CONFIG_* string below is the text of one call setting key under CALL_CONFIG, and
     * that text identifies the stored value.
     */
    public static final String CALL_CONFIG_SPIN = "spinValue";   //免挂
    public static final String CALL_CONFIG_FLOAT_BACK_SPIN = "floatBackSpinValue";   //返回隐藏免挂
    public static final String CALL_CONFIG_SOUND_OPEN = "soundOpen";   //开启录音
    public static final String CALL_CONFIG_SOUND_STORAGE = "soundStorage";   //手机保留录音
    public static final String CALL_CONFIG_SOUND_AUTO_UPLOAD = "soundAutoUpload";   //自动上传
    public static final String CALL_CONFIG_SOUND_UPLOAD_WIFI = "soundUploadWifi";   //仅WiFi上传
    public static final String CALL_CONFIG_SOUND_END = "soundEnd";   //截取通话
    public static final String CALL_CONFIG_TYPE = "callType";   //呼叫方式
    /**
     * These are the two values defined for the callType setting: phone calling or network calling.
     */
    public static final String CALL_CONFIG_TYPE_PHONE = "phone";   //默认手机呼叫
    public static final String CALL_CONFIG_TYPE_NET = "netPhone";   //默认网络电话
    /**
     * The maxima come in pairs numbered 1 and 2, for a single call, a single day and a single
     * connected call, and each pair has two separate keys.
     */
    public static final String CALL_CONFIG_CALL_MAX_PREFIX1 = "CallMaxPrefix1";   //单次呼叫最大值1
    public static final String CALL_CONFIG_CALL_MAX_PREFIX2 = "CallMaxPrefix2";   //单次呼叫最大值2
    public static final String CALL_CONFIG_ALL_MAX1 = "CallAllMax1";   //单日呼叫最大值1
    public static final String CALL_CONFIG_ALL_MAX2 = "CallAllMax2";   //单日呼叫最大值2
    public static final String CALL_CONFIG_ALL_CALl_CHECK = "AllCallCheck";   //单日呼叫检测
    public static final String CALL_CONFIG_ALL_CALL_CHECK_DAY = "AllCallCheckDay";   //单日计算最近天数
    public static final String CALL_CONFIG_TRANSFER = "CallTransfer";   //是否转接
    /**
     * The mode, SIM and content settings store small integer codes with the meanings listed beside
     * them; for example, transfer mode 0 means outbound and 1 means callback.
     */
    public static final String CALL_CONFIG_TRANSFER_MODE = "CallTransferMode";   //转接模式(0外呼、1后回拨)
    public static final String CALL_CONFIG_TRANSFER_SIM = "CallTransferSIM";   //首呼卡(0系统、1徐徐转换、2主卡、3副卡)
    public static final String CALL_CONFIG_TRANSFER_TYPE = "CallTransferType";   //转接内容(0客户回复、1线路回复)
    public static final String CALL_CONFIG_TRANSFER_PHONE = "CallTransferPhone";   //转接号码
    public static final String CALL_CONFIG_CONNECTED_MAX1 = "CallConnectedMax1";   //单次通话最大值1
    public static final String CALL_CONFIG_CONNECTED_MAX2 = "CallConnectedMax2";   //单次通话最大值2
    public static final String CALL_CONFIG_RECEIVER = "NeedReceiver";   //归属人
    public static final String CALL_CONFIG_SHOW_STATUS = "ShowStatus";   //包含状态
    public static final String CALL_CONFIG_SIM_DUAL = "simDual";   //SIM選擇方式
    public static final String CALL_CONFIG_SIM_DUAL_LAST = "simDualLast";   //SIM最後選擇
    /**
     * The four SIM choice values are the strings "0" to "3", in the same order as the numbering
     * listed for CALL_CONFIG_TRANSFER_SIM: system default, take turns, main card first, second
     * card first.
     */
    public static final String CALL_CONFIG_SIM_DUAL_SYS = "0";   //系統默認
    public static final String CALL_CONFIG_SIM_DUAL_TURNS = "1";   //徐徐轉換
    public static final String CALL_CONFIG_SIM_DUAL_SIM1 = "2";   //主卡優先
    public static final String CALL_CONFIG_SIM_DUAL_SIM2 = "3";   //副卡優先
    /**
     * The transport value is lowercase "tcp" or "udp", and udp is the stated default.
     */
    public static final String CALL_CONFIG_TRANSPORT = "transport";   //传输协议(默认udp)
    public static final String CALL_CONFIG_TRANSPORT_TCP = "tcp";
    public static final String CALL_CONFIG_TRANSPORT_UDP = "udp";
    /**
     * Prefixes are kept in one string separated by "|", so prefixes A and B are stored as A|B and
     * a prefix cannot itself contain "|".
     */
    public static final String CALL_CONFIG_IMPORT_PREFIX = "ImportPrefix";   //自定义导入前缀(制定用户)(以"|"分隔)
    public static final String CALL_CONFIG_ONLY_TAGS = "OnlyTags";   //允许使用的标签
    public static final String CALL_CONFIG_TRANSFER_SECONDS = "transferSeconds";   //转接关闭秒数
    public static final String CALL_CONFIG_REPEAT_NUMBER = "CallRepeatNumber";   //重复呼叫号码
    public static final String CALL_CONFIG_REPEAT_TIMES = "CallRepeatTimes";   //重复呼叫次数
    /**
     * callAuto stores 0 to stay on the quick-dial page or 1 to keep refreshing the current page,
     * and 0 is the default.
     */
    public static final String CALL_CONFIG_AUTO = "callAuto";   //自动拉取任务(默认0停留系统快拨页面1继续刷新当前页面)
    public static final String CALL_CONFIG_SAME_NAME = "callSameName";   //相同名字显示
    //SIP线路配置
    public static final String SIP_CONFIG = "lineInfo";
    //系统配置
    public static final String SYS_CONFIG = "SysConfig";
    /**
     * The keys below belong to SYS_CONFIG and hold ranges, counts and display switches.
     */
    public static final String SYS_CONFIG_IMPORT_DIGITAL = "ImportDigital";   //重金额标签显示范围(前N个标签)
    public static final String SYS_CONFIG_IMPORT_MOBILE = "ImportMobile";   //单独导入号码个数范围(个人用户)
    public static final String SYS_CONFIG_IMPORT_TELE = "ImportTele";   //单独导入号码个数范围(个人/钉钉/企业端)
    public static final String SYS_CONFIG_SHOW_DATA_TOTAL = "ShowDataTotal";   //显示充值总额
    public static final String SYS_SHARE_BY_WECHAT = "ShareByWechat";   //显示微信分享
    public static final String SYS_SHARE_SOUND_WEB = "ShareSoundWeb";   //显示邮件分享
    public static final String SYS_RISK_FORBIDDEN_SPIN = "RiskForbiddenSpin";   //风控系数范围(禁用免挂)(个人用户)

    //请求状态
    public static final int REQ_CHOICE_QUICK = 300;   //选择联系人
    /**
     * The call-type codes 301 and 303 to 306 are listed out of numeric order, and 302 (contact
     * choice) falls between them.
     */
    public static final int REQ_AXB_CALL = 305;   //axb呼叫
    public static final int REQ_CBT_CALL = 306;   //cbt呼叫
    public static final int REQ_CB_CALL = 304;   //cb呼叫
    public static final int REQ_SIM_CALL = 303;   //sim卡呼叫
    public static final int REQ_CALL = 301;   //sip呼叫
    public static final int REQ_AXBD_CALL = 705;   //axbd呼叫
    public static final int REQ_CBD_CALL = 706;   //cbd呼叫
    public static final int REQ_ADD_CALL = 400;   //顺序外呼
    public static final int REQ_RECORD_DETAIL = 401;  //详情
    public static final int REQ_TASK_ASSIGN = 402;   //任务分配
    public static final int REQ_TRACK_LIST = 403;  //历史轨迹
    public static final int REQ_TRACK_EDIT = 404;  //轨迹回复
    public static final int REQ_CUSTOMER_DETAIL = 405;  //联系人详情
    public static final int REQ_CUSTOMER_LOG = 406;  //日志操作记录
    public static final int REQ_CUSTOMER_EDIT = 407;  //联系人编辑
    public static final int REQ_RECENT_LIST = 408; //录音模式-快拨录音列表
    public static final int REQ_RECENT_SOUND = 409;   //最近通话录音
    /**
     * The recharge codes 714 to 716 sit in the 700s, apart from the payment codes 602 to 605.
     */
    public static final int REQ_PAY_QRCODE = 716;   //大厅充值码
    public static final int REQ_SYSTEM_RECHARGE = 715;   //大厅充值
    public static final int REQ_PERSON_INFO = 302;   //联系人选择
    /**
     * 101 to 103 carry no description, and 201 to 209 cover task, seat, import and data-clean
     * screens.
     */
    public static final int REQ_QR_CODE = 101;
    public static final int REQ_QR_IMAGE = 102;
    public static final int REQ_WEB = 103;
    public static final int REQ_IMPORT_AREA = 207;
    public static final int REQ_IMPORT_UPLOAD = 206;
    public static final int REQ_IMPORT_INPUT = 205;
    public static final int REQ_SEAT_EDIT = 204;
    public static final int REQ_TASK_EDIT = 203;
    public static final int REQ_TASK_MANAGE_DETAIL = 202;
    public static final int REQ_TASK_LIST = 201;
    public static final int REQ_DATA_CLEAN_PAY = 209;
    public static final int REQ_DATA_CLEAN = 208;
    /**
     * The 600s mix sound permission, payment, account and tag codes, and 603 is the only unused
     * value from 600 to 609.
     */
    public static final int REQ_SOUND_CONFIG = 600;  //通话录音列表权限
    public static final int REQ_JXS_DATA_PAY = 714;   //经销商手动充值
    public static final int REQ_GOOD_DATA_PAY = 604;   //高质量引流包充值
    public static final int REQ_VIP_PAY = 602;   //vip权益
    public static final int REQ_ACCOUNT = 601;
    public static final int REQ_ACCOUNT_PAY = 605;
    public static final int REQ_OTHER_TAGS_CHOSE = 606;   //标签选择
    public static final int REQ_OTHER_TAGS_MANAGE = 607;   //标签管理
    public static final int REQ_OTHER_TAGS_GROUP = 608;   //标签分组
    public static final int REQ_OTHER_TAGS_VALUE = 609;   //标签值编辑
    public static final int REQ_BUSINESS_TYPE = 700;  //开始业务选择
    public static final int REQ_AGREEMENT = 701;  //用户须知
    public static final int REQ_PERMISSION = 702;  //权限申请
    public static final int REQ_CALL_LIMIT = 703;  //呼叫栏呼叫
    public static final int REQ_NEED_QR = 507;  //设定相似机器显示二维码
    public static final int REQ_IMPORT_SET = 508;  //导入配置
    /**
     * In the 500s, 501 to 505 and 507 to 509 are used, which leaves 500 and 506 free.
     */
    public static final int REQ_CALL_CONFIG = 505;   //呼叫配置
    public static final int REQ_TEMPLATE_EDIT = 503;   //短信模板编辑
    public static final int REQ_TEMPLATE = 502;   //短信模板选择
    public static final int REQ_FILE_SELECT = 501;   //文件选择
    /**
     * 806 and 307 both concern CB phone numbers but sit in different hundreds, so a code's value
     * alone does not show its feature.
     */
    public static final int REQ_CB_PHONE_MANAGE = 806;   //盲插管理
    public static final int REQ_CB_PHONE_CHECK = 307;   //盲插校验
    public static final int REQ_TAGS_EDIT = 504;   //标签筛选
    public static final int REQ_QUICK_ADD = 308;  //快拨添加
    public static final int REQ_CALL_FROM_PC = 309;  //来自电脑端拨打电话
    public static final int REQ_CALL_REPEAT = 509;  //重复请求拨打号码
    public static final int REQ_AXB_PHONE_ADD = 808;   //固话AXB导入
    public static final int REQ_OCR_CHOSE = 807;   //OCR数据导入
    public static final int REQ_OCR_GENERAL = 801;   //OCR数据上传
    public static final int REQ_PREFIX = 802;   //号码前缀选择
    public static final int REQ_TRANSFER_PHONE = 803;   //转接号码输入
    public static final int REQ_TRANSFER_PHONE_ERROR = 804;   //转接号码检查错误
    public static final int REQ_TRANSFER_PHONE_TELECOM = 805;   //转接号码选择
    public static final int REQ_SCAN_CALL = 809;  //扫一扫自动对话
    /**
     * 901 is the only code in the 900s, and 801 to 809 are all in use.
     */
    public static final int REQ_TRANSFER_MMI = 901;  //转接调出通知栏
}
