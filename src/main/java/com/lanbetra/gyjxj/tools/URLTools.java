package com.lanbetra.gyjxj.tools;

/**
 * 各种网络请求URL等信息
 */
public class URLTools {

	/**
	 * 参数: cphm(车牌号码)、 cllx(车辆类型)、yzm(验证码)
	 * 
	 */
	public static String SELECT_WZINFOALL = "http://203.0.113.1:8080/cxmobile/androidAction.do?method=selectWzList&cphm={0}&cllx={1}&yzm={2}";

	/**
	 * 参数:xh(记录信息id)、wfxw(违法信息)
	 * 
	 */
	public static String SELECT_WZINFO = "http://203.0.113.1:8080/cxmobile/androidAction.do?method=selectWzInfo&xh={0}&wfxw={1}";

	/**
	 * 参数:xh(记录信息id)、imgnumber(图片编号)、imgType(图片类型)
	 * 
	 */
	public static String SELECT_IMG = "http://203.0.113.1:8080/cxmobile/androidAction.do?method=selectWzImg&xh={0}&imgnumber={1}&imgType={2}";

	/**
	 * 参数：jszhm(驾驶证号码)、jszdabh（档案编号）
	 * 
	 */
	public static String SELECT_jf = "http://203.0.113.1:8080/cxmobile/androidAction.do?method=selectjsrJf&jszhm={0}&jszdabh={1}";

	/**
	 * 参数：cphm(车牌号码)、yzm(验证码)、carid、cllx(车辆类型)
	 */
	public static String SELECT_ALL_CARWZ = "http://203.0.113.1:8080/cxmobile/androidAction.do?method=selectAllWz&cphm={0}&yzm={1}&carid={2}&cllx={3}";

	/**
	 * 参数：version=版本号（校验更新）
	 */
	public static String CHECK_VERSION = "http://203.0.113.2:8000/ydg3web/WebViews/CheckAppVersion.aspx?method=checkVersion&version={0}";

	/**
	 * 更新新文件
	 */
	public static String UPDATE_NEWFILE = "http://203.0.113.2:8000/ydg3web/WebViews/CheckAppVersion.aspx?method=downLoadApp";

	/**
	 * 登入(参数 用户名，密码)
	 */
	public static String LOGIN_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=login&userName={0}&passWord={1}";

	/**
	 * 注册（参数 用户名、密码、真实姓名、手机号、邮箱）
	 */
	public static String REGSTER_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=reg&userName={0}&passWord={1}&rename={2}&phone={3}&email={4}";

	/**
	 * 公告列表获取(参数 公告类型、页数)
	 */
	public static String GONGGAOLIST_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=getInfoList&contentType={0}&page={1}";

	/**
	 * 公告信息详情(参数 公告id)
	 */
	public static String GONGGAOInfo_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=getInfoById&contentId={0}";

	/**
	 * 更新公告(参数 当前最新日期、時間)
	 */
	public static String LOADNEWGONGGAOINFOBYDATE_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=getInfoByDate&dateParam={0}&timeParam={1}";

	/**
	 * 更新安全宣传(参数 当前最新日期、時間)
	 */
	public static String LOADNEWAQXCINFOBYDATE_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=getAqxcInfoByDate&dateParam={0}&timeParam={1}";

	/**
	 * 更新工作动态(参数 当前最新日期、時間)
	 */
	public static String LOADNEWGZDTINFOBYDATE_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=getGzdtInfoByDate&dateParam={0}&timeParam={1}";

	
	/**
	 * 留言等资讯(参数 留言类型,頁數,使用者ID )
	 */
	public static String LEVE_MESSAGE_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Ptly.aspx?method=getPtlyInfo&ptlyType={0}&page={1}&userId={2}";

	/**
	 * 发留言(参数 留言类型,使用者ID ,留言內容)
	 */
	public static String SEND_LEVE_MESSAGE_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Ptly.aspx?method=savePtly&ptlyType={0}&userId={1}&content={2}";

	/**
	 * 获取个人留言信息(参数 留言类型 ,使用者ID )
	 */
	public static String GET_MY_LEVE_MESSAGE_URL = "http://203.0.113.2:8000/ydg3web/WebViews/Ptly.aspx?method=getMyPtlyInfo&ptlyType={0}&userId={1}";

	/**
	 * 实况天气
	 */
	public static String TQYB_URL = "http://m.weather.com.cn/data/101190601.html";

	/**
	 * 提交手机号(参数 手机号、imsi)
	 */
	public static String TJ_PHONE_NUMBER = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=tjnumber&phoneNumber={0}&imsi={1}";

	/**
	 * 加载我的留言
	 */
	public static String LOAD_MYLY = "http://203.0.113.2:8000/ydg3web/WebViews/Info.aspx?method=loadMyLy&userId={0}";

	/**
	 * 附件地址(附件路径的根目录)
	 */
	public static String ATTACHMENT_URL = "http://203.0.113.10:8000/";

}
