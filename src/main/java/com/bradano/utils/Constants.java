/*
 * Holds app-wide constants: local storage names and a version number, then the endpoint URLs of
 * the freight server's API. Almost every endpoint is HOST_URL joined to a path of the form
 * /appapi.php/<Controller>/<action>. Two do not follow that form: User_Id_URL is a bare path
 * fragment meant to be appended after an endpoint, and DownLoad_URL names a file under /Uploads.
 * All fields are static final and initialised with constant expressions, so the Java compiler
 * inlines them into the classes that read them. Changing HOST_URL therefore needs those callers
 * rebuilt, not just this class.
 */
package com.bradano.utils;

public class Constants {
        /*
        * 1、本地常量
        * */

    public final static String FLAG = "com.bradano.xunhangwang.android";
    /**
     * DB_NAME and SYSTEM_INIT_FILE_NAME are bare file names with no directory part; whatever opens
     * them decides where they live.
     */
    public final static String DB_NAME = "xunhangwang_project.db";
    public static final String SYSTEM_INIT_FILE_NAME = "xunhangwang_project_sysini";
    public final static int DB_VERSION = 1;

    /*
    * 2、联网常量
    * */
    //固定常量
    public static final String HOST_URL="https://www.freight-app.example";

    /**
     * Call_Center_URL resolves to HOST_URL followed by /appapi.php/Article/call_center. It shares
     * the Article controller path with the help-center and article-info endpoints below.
     */
    public static final String Call_Center_URL=HOST_URL+"/appapi.php/Article/call_center";//拨打热线时的电话

    //登录
    public static final String BankList_URL=HOST_URL+"/appapi.php/Common/get_bank_list";
    /**
     * These two public list endpoints sit under the User controller. Car_Resource_URL and
     * Goods_Resource_URL further down reach same-named actions under the Carsource and Goodssource
     * controllers instead.
     */
    public static final String Get_Goodssource_Public=HOST_URL+"/appapi.php/User/get_goodssource_list";
    public static final String Get_Carsource_Public=HOST_URL+"/appapi.php/User/get_carsource_list";
    public static final String NormalLogin_URL=HOST_URL+"/appapi.php/User/login";
    /**
     * User_Id_URL is only a path fragment, not a full URL, and callers place it between an
     * endpoint and the user token. For example, Carsource_domestic_URL + User_Id_URL + token gives
     * HOST_URL/appapi.php/Carsource/domestic/user_id/<token>. Its leading and trailing slashes are
     * what keep the three pieces separated.
     */
    public static final String User_Id_URL="/user_id/";
    /**
     * Check_GetCode_Login_URL targets action code2, which is a different action from the code
     * action behind GetChecknumber_URL. Check_Code_Login_URL is the code_login action beside it.
     */
    public static final String Check_GetCode_Login_URL=HOST_URL+"/appapi.php/User/code2";
    public static final String Check_Code_Login_URL=HOST_URL+"/appapi.php/User/code_login";
    //消息
    public static final String Inbox_URL=HOST_URL+"/appapi.php/Feedback/inbox_list";//收件箱（包括系统）
    public static final String Msgcount_URL=HOST_URL+"/appapi.php/Feedback/msgcount";//未读消息数量
    public static final String Outbox_URL=HOST_URL+"/appapi.php/Feedback/outbox_list";//发件箱
    /**
     * The two typed inbox URLs are Inbox_URL with an extra /type/<n> path segment, so the type
     * travels in the path rather than as a query parameter.
     */
    public static final String InboxType1_URL=HOST_URL+"/appapi.php/Feedback/inbox_list/type/1";//收件箱类型1（系统消息）
    public static final String InboxType2_URL=HOST_URL+"/appapi.php/Feedback/inbox_list/type/2";//收件箱类型2（个人消息）
    public static final String Look_URL=HOST_URL+"/appapi.php/Feedback/look_list";//查看信息
    //注册
    public static final String Post_user_id_URL=HOST_URL+"/appapi.php/Common/get_user_id";
    public static final String GetChecknumber_URL=HOST_URL+"/appapi.php/User/code";

    public static final String Register_URL=HOST_URL+"/appapi.php/User/register";
    //协议图片
    public static final String Owner_Person_Uploadimg_URL=HOST_URL+"/appapi.php/User/huozhu_geren_img"; //个人货主
    public static final String Owner_Company_Uploadimg_URL=HOST_URL+"/appapi.php/User/huozhu_qiye_img";//企业货主
    public static final String Driver_Person_Uploadimg_URL=HOST_URL+"/appapi.php/User/chezhu_driver_img";//车主的司机
    public static final String Driver_Company_Uploadimg_URL=HOST_URL+"/appapi.php/User/chezhu_wuliu_img";//车主的物流
    //车源或者货源发布
    public static final String Carsource_pier_URL=HOST_URL+"/appapi.php/Carsource/pier";//码头拖柜运输
    /**
     * Each Carsource_* URL has a Goodssource_* twin ending in the same action name: pier,
     * domestic, zg, international, trade, cargo or guarantee. CarOrGoodsResourcePublicActivity
     * picks between the twins by login type, then appends User_Id_URL and the token.
     */
    public static final String Carsource_domestic_URL=HOST_URL+"/appapi.php/Carsource/domestic";/*国内专车运输*/
    public static final String Carsource_zg_URL=HOST_URL+"/appapi.php/Carsource/zg";/*中港专车运输*/
    public static final String Carsource_international_URL=HOST_URL+"/appapi.php/Carsource/international";/*国际海运运输*/
    public static final String Carsource_trade_URL=HOST_URL+"/appapi.php/Carsource/trade";/*内贸海运运输*/
    public static final String Carsource_cargo_URL=HOST_URL+"/appapi.php/Carsource/cargo";/*空运运输*/
    public static final String Carsource_guarantee_URL=HOST_URL+"/appapi.php/Carsource/guarantee";/*零担运输*/
    public static final String Car_Set_List_URL=HOST_URL+"/appapi.php/Goodssource/car_set_list";/*获取车源下拉数组*/
    public static final String Goodssource_pier_URL=HOST_URL+"/appapi.php/Goodssource/pier";//码头拖柜运输
    public static final String Goodssource_domestic_URL=HOST_URL+"/appapi.php/Goodssource/domestic";/*国内专车运输*/
    public static final String Goodssource_zg_URL=HOST_URL+"/appapi.php/Goodssource/zg";/*中港专车运输*/
    public static final String Goodssource_international_URL=HOST_URL+"/appapi.php/Goodssource/international";/*国际海运运输*/
    public static final String Goodssource_trade_URL=HOST_URL+"/appapi.php/Goodssource/trade";/*内贸海运运输*/
    public static final String Goodssource_cargo_URL=HOST_URL+"/appapi.php/Goodssource/cargo";/*空运运输*/
    public static final String Goodssource_guarantee_URL=HOST_URL+"/appapi.php/Goodssource/guarantee";/*零担运输*/
    public static final String Goods_Set_List_URL=HOST_URL+"/appapi.php/Carsource/goods_set_list";/*获取货源下拉数组*/

    //我要找车
    public static final String Car_Resource_URL=HOST_URL+"/appapi.php/Carsource/get_carsource_list";
    //我要找货
    public static final String Goods_Resource_URL=HOST_URL+"/appapi.php/Goodssource/get_goodssource_list";
    //订单
    public static final String Car_Not_Pay__URL=HOST_URL+"/appapi.php/Order/car_not_pay_order";/*车源待支付订单*/
    /**
     * Car and goods order URLs come in matching sets under the Order controller: not-pay,
     * confirmed, done, count and list actions, each prefixed car_ or goods_.
     */
    public static final String Car_Confirmed__URL=HOST_URL+"/appapi.php/Order/car_confirmed_order";/*车源待确认订单*/
    public static final String Car_Done__URL=HOST_URL+"/appapi.php/Order/car_done_order";/*车源已完成订单*/
    public static final String Car_Order_Count_URL=HOST_URL+"/appapi.php/Order/car_order_count";/*车源订单数量*/
    public static final String Car_Order__URL=HOST_URL+"/appapi.php/Order/car_order_list";/*车源订单列表*/

    public static final String Goods_Order_Count_URL=HOST_URL+"/appapi.php/Order/goods_order_count";/*货源订单数量*/
    public static final String Goods_Not_Pay__URL=HOST_URL+"/appapi.php/Order/goods_not_pay_order";/*货源待支付订单*/
    public static final String Goods_Confirmed__URL=HOST_URL+"/appapi.php/Order/goods_confirmed_order";/*货源待确认订单*/
    public static final String Goods_Done__URL=HOST_URL+"/appapi.php/Order/goods_done_order";/*货源已完成订单*/
    public static final String Goods_Order__URL=HOST_URL+"/appapi.php/Order/goods_order_list";/*货源订单列表*/
    //帮助中心
    public static final String Help_Center_URL=HOST_URL+"/appapi.php/Article/help_center";/*帮助中心*/

    //获取文章内容

    public static final String Article_Info_URL=HOST_URL+"/appapi.php/Article/article_info/id/1";
    /**
     * The article id is fixed in the path, so each of these three constants always fetches one
     * article. A different article needs a new constant or a URL built at run time.
     */
    public static final String Article_Info_Goods_URL=HOST_URL+"/appapi.php/Article/article_info/id/9";/*获取找货信息*/
    public static final String Article_Info_Car_URL=HOST_URL+"/appapi.php/Article/article_info/id/10";/*获取找车信息*/
    //用户信息
    public static final String Userinfo_URL=HOST_URL+"/appapi.php/User/userinfo";/*获取用户信息*/
    public static final String User_Rank_URL=HOST_URL+"/appapi.php/User/user_rank";/*用户等级*/
    public static final String User_State_URL=HOST_URL+"/appapi.php/User/update_car_user_state";/*设置车主状态*/
    public static final String Update_Users_URL=HOST_URL+"/appapi.php/User/update_users";/*车主或货主信息修改*/
    public static final String Update_Password_URL=HOST_URL+"/appapi.php/User/update_password";/*修改登录密码*/
    public static final String User_Bank_URL=HOST_URL+"/appapi.php/User/user_bank";/*用户银行信息*/
     //收藏
    public static final String Collect_Goods_URL=HOST_URL+"/appapi.php/Collect/collect_goods_list";/*获取货源收藏*/
    public static final String Collect_Car_URL=HOST_URL+"/appapi.php/Collect/collect_car_list";/*获取车源收藏*/

    //投诉建议
    public static final String Feedback_URL=HOST_URL+"/appapi.php/User/feedback";/*投诉建议*/

    //头像上传
    public static final String Head_Upload__URL=HOST_URL+"/appapi.php/User/huozhu_heard";/*头像上传*/

    //版本更新
    public static final String UPDATE_URL=HOST_URL+"/appapi.php/Common/Version";
    /**
     * DownLoad_URL is the only URL here outside /appapi.php: it names a file path under /Uploads
     * rather than an API action. UPDATE_URL is the Common/Version action.
     */
    public static final String DownLoad_URL=HOST_URL+"/Uploads/download/hzw.apk";
}
