/*
 * Static fields hold login state and per-category flags with their dates, shared across the whole
 * process. Callers read and write them directly, and each Date starts as the class-load time.
 */
package com.lanbetra.gyjxj.tools;

import java.util.Date;

public  class ContextSave {
	public static String jsonData=null;
	public static String loginName=null;
	//登录密码
	public static String pwd=null;
	//用户ID
	public static int userId=0;
	//用户是否登录
	public static boolean isLogin=false;
	//是否发布过公告消息
	public static boolean isGonggao=false;
	public static Date gonggaoDate=new Date();
	
	//是否发布过安全行车消息
	public static boolean isAqxc=false;
	public static Date aqxcDate=new Date();
	
	//是否发布过工作动态
	public static boolean isGzdt=false;
	public static Date gzdtDate=new Date();
	
}
