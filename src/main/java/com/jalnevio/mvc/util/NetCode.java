/*
 * Declares the integer codes for server requests and for client-side request outcomes, grouped
 * under section comments by feature area such as accounts, tasks, customers, business libraries,
 * SMS templates and payments. The class holds only public static final int fields, so it has no
 * state, no call order and no behaviour, and other code reads the values as NetCode.NAME. Each
 * field is a compile-time constant, so javac copies its value into every class that reads it.
 * Changing a number here takes effect in those classes only after they are recompiled. Values
 * within a group are not kept in numeric order.
 */
package com.jalnevio.mvc.util;

/**
 * A plain holder of constants: a new code is added as another public static final int field.
 * Because a constant can serve as a switch case label, the compiler rejects two labels of equal
 * value in one switch.
 */
public class NetCode {
    // 服务器请求配置
    public static final int CONNECT_ERROR = 999;   //连接错误
    public static final int TIME_OUT = 998;   //访问超时
    public static final int RELOGIN = 997;   //重新登录
    public static final int CANCEL_ACCOUNT = 996;   //注销
    /**
     * 900 sits in this section although it names a statistics list rather than a connection or
     * session outcome; no other value in the class lies between 703 and 996.
     */
    public static final int LIST_DAILY_STATISTICS = 900;   //成员每日数据
    
    //帐号相关
    public static final int LOGIN = 100;   //登录
    public static final int LOGOUT = 142;  //退出app
    public static final int LIST_TASK_CALL = 102;  //坐席所有未处理任务列表
    public static final int UPDATE_SEAT_ONLINE_STATUS = 103;  //更改坐席状态
    public static final int GET_SEAT_ONLINE_STATUS = 104;  //获取坐席在线状态
    public static final int LIST_CLASH_PHONE = 107;    //检查手机号码
    public static final int LIST_SEAT_REALTIME = 108;       //坐席实时数据统计
    public static final int UPDATE_TASK_STATUS = 110;  //更新任务状态
    public static final int UPDATE_PASSWORD = 114;     //修改密码
    /**
     * 113 is declared after 114, so reading a section top to bottom does not show which numbers
     * are free; search the whole class before picking a new value.
     */
    public static final int PHONE_OPERATOR = 113;  //手机归属地
    public static final int DIALING_CALL_TYPE = 116;  //任务呼叫类型
    public static final int MOBILE_DEVICE = 143;   //检测移动设备
    public static final int QR_CODE_APP_LOGIN = 140;  //登录二维码
    public static final int QR_CODE_WEB_LOGIN = 141;  //web端二维码登录
    
    //回访相关
    public static final int CREATE_BLACKLIST = 126;  //创建黑名单
    public static final int LIST_HISTORY_TASK_CALL = 131;
    public static final int UPDATE_APP_VERSION = 130;  //版本更新
    public static final int CREATE_APPOINTMENT = 132;  //创建预约
    public static final int LIST_APPOINTMENT_RECORDS = 133; //获取预约记录
    public static final int DELETE_APPOINTMENT_RECORDS = 134; //删除预约记录
    public static final int GET_REAL_PHONE_NUMBER = 135;  //获取号码
    public static final int UPLOAD_PORTRAIT = 136;  //上传头像
    public static final int UPDATE_CUSTOMER_TAG = 138;  //更新客户标签
    
    //回拨专用平台
    public static final int GET_CALL_RESULT  = 145;
    
    //登录相关
    public static final int VALID_CODE  = 152;  //验证码
    public static final int REGISTER  = 153;   //注册
    public static final int CHECK_SMS_VALID_CODE = 154;  //验证短信验证码
    public static final int FORGET_PASSWORD = 155;   //忘记密码
    
    public static final int SEAT_DETAIL = 156;  //坐席信息
    public static final int UPDATE_SEAT = 157;    //修改坐席信息
    
    public static final int HEART_BEAT = 160;   //WEB端心跳检测
    
    public static final int USER_EXPIRE_DATE = 166; //到期日
    
    //任务相关
    public static final int CREATE_TASK = 171; //创建任务
    public static final int GET_TASK_INFO = 172; //获取任务信息
    public static final int UPDATE_TASK = 173; //更新任务
    public static final int TASK_PHONE_CLEAN = 175; //立即清洗
    public static final int TASK_UNWASHED_COUNT = 176; //待清洗号码数量
    public static final int TASK_PHONE_CLEAN_RESULT = 177; //清洗结果
    public static final int CLEAN_BALANCE = 178; //查询营销平台剩余条数
    public static final int BATCH_ASSIGN_TASK_PHONE = 179; //批量分配任务至坐席
    public static final int TASK_UNDISTRIBUTED_COUNT = 180; //待处理的客户数目——坐席分配时使用
    public static final int GET_WECHAT_PAY_RESPONSE = 182; //微信支付
    public static final int LIST_PAY_RECORDS = 186; //充值记录
    public static final int CREATE_SEAT = 189; //添加坐席
    public static final int DELETE_SEAT = 190; //删除坐席
    public static final int RESET_PASSWORD = 191; //重置密码
    public static final int ACCOUNT_INFO = 192; //账户信息
    public static final int LIST_GOODS = 193; //套餐商品列表
    public static final int DELETE_TASK = 194; //删除任务
    public static final int GET_TASK_RECEIVE_SETTING = 196; //获取单个任务说明是否获取
    /**
     * The update code is 195, one below the matching read code 196, yet it is declared after it.
     */
    public static final int UPDATE_TASK_RECEIVE_SETTING = 195; //修改单个任务说明是否获取
    public static final int USER_AGREEMENT = 198; //用户协议
    public static final int GET_TASK_BUSINESS_LIBRARY = 199; //获取所属任务的业务库名称


    //自有平台
    //机器人
    public static final int GET_ROBOT_MOBILE_URL = 203; //获取机器人短链接
    public static final int LIST_NOTICE_MESSAGE = 204; //通知消息

    //公海
    public static final int CREATE_CUSTOMER = 225; //创建客户
    public static final int CREATE_CUSTOMER_FOLLOWUP = 227; //客户跟进
    public static final int CUSTOMER_DETAIL = 226; //客户详情
    public static final int CUSTOMER_VISIT_PROGRESS = 224; //客户拜访进度
    public static final int DELETE_CUSTOMER = 221; //资源池客户删除
    public static final int LIST_CUSTOMER_COURSE = 222; //客户课程信息
    public static final int DELETE_CUSTOMER_COURSE = 231; //客户课程信息删除
    public static final int LIST_CUSTOMER_FOLLOWUP = 223; //跟进记录
    public static final int DELETE_CUSTOMER_FOLLOWUP = 228; //删除跟进记录
    public static final int LIST_TAG = 233; //标签列表
    public static final int LIST_CUSTOMER_CALL = 229; //获取客户的通话记录
    public static final int UPDATE_CUSTOMER = 230; //编辑客户资料
    public static final int RELEASE_TASK_PHONE = 232; //释放号码
    public static final int SEAT_ROLLBACK_TASK_PHONE = 232; //坐席退回号码
    /**
     * 700 opens the 700 to 703 block, which also holds the receive-customer and audio codes
     * declared further down.
     */
    public static final int CRM_CUSTOMER = 700; //公海列表
    public static final int UPDATE_TAG = 234; //编辑标签
    public static final int ASSIGN_CUSTOMER = 207; //资源池分配
    public static final int RELEASE_CUSTOMER = 208; //资源池释放
    public static final int LIST_CUSTOMER_PRIVATE_SEA = 214; //私海数据
    public static final int LIST_CUSTOMER_HIGH_SEA = 215; //公海数据
    public static final int MANAGER_PHONE_NUMBER = 188; //修改管理员号码
    public static final int RECEIVE_CUSTOMER = 701; //领取客户
    public static final int UPLOAD_AUDIO = 703; //保存和上传录音
    public static final int VERIFY_AUDIO_UPLOAD_STATUS = 702; //是否开启上传录音
    public static final int CUSTOMER_BUSINESS_TAG = 502; //客户业务标签
    public static final int UPLOAD_SIM_RECORD = 506; //上传SIM卡录音
    public static final int UPDATE_AUDIO_PATH = 505; //保存录音路径
    /**
     * The price and audio codes 502 to 507 are declared out of order; 508 and 509 go to the
     * task-pause and recharge codes later in the class.
     */
    public static final int LIST_CLEAN_PACKAGE_PRICE = 504; //阿里清洗套餐价格列表
    public static final int LIST_VIP_PRICE = 503; //vip套餐价格列表
    public static final int LIST_JXS_PRICE = 507; //获取的经销商套餐价格
    public static final int GET_JXS = 268; //获取电话经销商的Id和名称
    public static final int LAST_LOGIN = 270; //获取账号上次登录数据

    //业务库
    public static final int GET_ORGANIZATION_BUSINESS = 402; //获取业务库
    public static final int UPDATE_ORGANIZATION_BUSINESS = 403; //修改业务库
    public static final int UPDATE_BUSINESS_TAG_GROUP = 405; //修改业务标签组
    public static final int DELETE_BUSINESS_TAG_GROUP = 406; //删除业务标签组
    public static final int CREATE_BUSINESS_TAG_GROUP = 407; //创建业务标签组
    public static final int CREATE_BUSINESS_TAG = 408; //创建业务标签
    public static final int DELETE_BUSINESS_TAG = 409; //删除业务标签
    public static final int UPDATE_BUSINESS_TAG = 500; //修改业务标签

    //短信模板
    public static final int LIST_SMS_TEMPLATE = 212; //短信模板列表
    public static final int DELETE_SMS_TEMPLATE = 216; //删除短信模板
    public static final int UPDATE_SMS_TEMPLATE = 217; //更新短信模板
    public static final int CREATE_SMS_TEMPLATE = 213; //创建短信模板

    public static final int WECHAT_CONFIG = 218; //微信配置

    //待处理
    public static final int GET_CALLBACK_SYSTEM_CALLING_NUMBER_VALID_CODE = 209; //回拨专用平台新增
    public static final int SUBMIT_CALLBACK_SYSTEM_CALLING_NUMBER_VALID_CODE = 210; //回拨专用平台新增
    public static final int USER_BALANCE = 211; //余额
    public static final int CREATE_AXB_CALLING_NUMBER = 246; //创建级域
    public static final int LIST_AXB_CALLING_NUMBER = 247; //隐号列表
    public static final int LIST_CALLBACK_SYSTEM_CALLING_NUMBER = 248; //回拨专用平台列表
    public static final int DELETE_CALLBACK_SYSTEM_CALLING_NUMBER = 249; //删除回拨专用平台号码
    public static final int CREATE_CALLBACK_TELECOM_CALLING_NUMBER = 253; // 创建虚拟平台
    public static final int LIST_COMPETING_APP = 251; //竞争APP列表
    public static final int DELETE_CALLBACK_TELECOM_CALLING_NUMBER = 254; //删除虚拟平台
    public static final int LIST_CALLBACK_TELECOM_CALLING_NUMBER = 252; //子账号，端口列表（虚拟平台账号池）
    /**
     * 304, 305 and 307 are declared out of order, and 306 is left free.
     */
    public static final int LIST_DEPARTMENT_OPTIONS = 304; //海外呼叫,部门列表
    public static final int LIST_TAG_GROUP_OPTIONS = 307; //海外呼叫,搜索标签列表
    public static final int LIST_SEAT_OPTIONS = 305; //获取子账号列表

    /**
     * The dial summary codes 622 to 624 belong to the 600-range task-dialing series declared in
     * the later section.
     */
    public static final int GET_DIAL_SUMMARY = 622; //获取呼叫小结
    public static final int UPDATE_DIAL_SUMMARY = 623; //驱动原子Id（呼叫次数），修改小结和意向等级
    public static final int UPLOAD_DIAL_RESULT_DIRECT = 624; //批量挂机
    /**
     * PAY is 509, while its cancel and result codes are 640 and 641, so the recharge flow does not
     * use a contiguous range.
     */
    public static final int PAY = 509; //充值
    public static final int PAY_CANCEL = 640; //充值取消
    public static final int PAY_RESULT = 641; //查询确认是否充值成功
    public static final int SCAN_LOGIN_WEB_QRCODE = 617; //通过扫扫描二维码登录web端
    public static final int LOGIN_WEB = 618; //登录web端
    public static final int RECEIVE_TASK_PHONE = 619;  //领取号码
    public static final int ENTER_TASK_PHONE = 620; //企业推广，号码录入（手机，固话，海外）

    //CRM任务中坐席列表
    public static final int LIST_TASK_JOIN_SEAT = 614; //坐席列表

    /**
     * 564 and 565 are the only values in the 560s.
     */
    public static final int LIST_YX_CALLER = 564; //获取隐号主叫号码列表
    public static final int LIST_BDY_CALLER = 565; //获取筆迪云器呼叫显号
    //开拓侠Begin
    public static final int LIST_SEAT_REPORT = 242;     //获取所有坐席列表
    public static final int USER_GRAY = 243; //用户灰度
    public static final int PROXY_PHONE = 240;  //一键拨号
    public static final int PROXY_REGISTER = 239; //虚拟注册
    public static final int PROXY_UNREGISTER = 241; //虚拟注销
    public static final int PHONE_VERIFY = 238; //手机号校验
    public static final int GET_CUSTOMER_RECEIVE_SETTING = 236; //获取用户接听未知号码的开关值
    public static final int MODIFY_CUSTOMER_RECEIVE_SETTING = 237; //修改用户接听未知号码的开关值
    public static final int LIST_TASK_PHONE = 608; //呼叫列表（开拓侠任务详情）--条件筛选
    public static final int GET_TASK_PHONE_VARIABLES = 609; //条件搜索
    public static final int UPDATE_TASK_PHONE_VARIABLES = 621; //修改客户标签、意向等级
    public static final int TASK_PHONE_DETAIL = 621; //查询客户任务详细信息

    /**
     * The task-phone codes are declared in no numeric order; for example, 607 comes before 606 and
     * 613.
     */
    public static final int LIST_TASK = 607; //查询(当前账号可操作的) 任务列表
    public static final int LIST_TAG_OPTIONS = 606; //tag搜索
    public static final int TASK_TAG_STATISTICS = 613; //任务tag统计
    public static final int TASK_DATA_INFO = 611; //task  数据统计info
    public static final int ASSIGN_TASK_DATA_INFO = 612; //批量分配  数据统计info
    public static final int DELETE_TASK_PHONE = 605; //原子数据id删除
    public static final int LIST_BUSINESS_TAG_OPTIONS = 610; //获取业务库标签选项
    public static final int ASSIGN_TASK_PAUSE = 508; //批量分配&&一处客户暂停状态（任务列表）
    public static final int ORG_PHONE_STATISTICS = 615; //原子数据统计
    public static final int ORG_CALLED_TREND = 616; //查询所有任务-客户-每天的呼叫情况
    public static final int DIALING_RUNTIME = 602; //设置拨打时间段
    public static final int OCR = 600; //名片识别
    public static final int DIALING_TASK_PHONE = 601; //拨打电话
    public static final int UPLOAD_DIAL_RESULT = 604; //上传Id的通话结果（呼叫结果、意向等级、客户标签）
    public static final int TASK_PHONE_TAG = 626; //设置客户标签
    public static final int DIAL = 603; //開拓侠拨号接口
    /**
     * The 257 to 267 codes here cover sub-account and caller-number lookups; no field in the class
     * uses 262, 264 to 266 or 269.
     */
    public static final int GET_XW_AXB_CALLING_NUMBER = 258; //获取子账号ID
    public static final int DELETE_XW_AXB_CALLING_NUMBER = 259; //删除子账号ID
    public static final int VALID_SYSTEM_BALANCE = 625; //校验系统余额
    public static final int LIST_XW_CALLING_NUMBER = 267; //获取樱桃所有域Id
    public static final int CREATE_XW_AXB_CALLING_NUMBER = 257; //添加子账号ID
    public static final int BAIDU_TOKEN = 260; //百度AI开放平台
    public static final int LOGIN_SKB = 261; //登录淘淘软件
    public static final int LIST_DF_CALLER = 263; //获取朵峰所有显示号码
    /**
     * 628 to 631 close the class, and 627 is the only value between 600 and 631 that no field
     * uses.
     */
    public static final int TASK_PHONE_AREA_GENERATE = 628; //手动生成
    public static final int TASK_PHONE_AREA_GENERATE_RESULT = 629; //生成号码结果
    public static final int UPLOAD_RESULT = 630; //上传结果
    public static final int UPLOAD_TASK_PHONE = 631; //导入
}
