package com.lanbetra.gyjxj.tools;

import java.util.regex.Pattern;

/**
 * 输入格式校验
 */
public class ValidationUtil {
	// 手机号(1[3-9]开头11位) 或 固定电话(3-4位区号, 可带"-", 7-8位号码)
	private static final Pattern PHONE_OR_MOBILE = Pattern
			.compile("^(1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8})$");
	// 邮箱地址
	private static final Pattern EMAIL = Pattern
			.compile("^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$");
	// 车牌号码: 省份简称 + 字母 + 4-5位字母或数字, 如 苏K1234
	private static final Pattern JZHM = Pattern
			.compile("^[\\u4e00-\\u9fa5][A-Za-z][A-Za-z0-9]{4,5}$");
	// 验证码: 6位字母或数字
	private static final Pattern YZM = Pattern.compile("^[A-Za-z0-9]{6}$");
	// 驾驶证号(身份证号): 15位数字, 或17位数字加数字或X
	private static final Pattern JSZ = Pattern
			.compile("^(\\d{15}|\\d{17}[\\dXx])$");
	// 档案编号: 12位数字
	private static final Pattern DABH = Pattern.compile("^\\d{12}$");

	public static boolean isPhone_OR_Mobile(String str) {
		return matches(PHONE_OR_MOBILE, str);
	}

	public static boolean isEmail(String str) {
		return matches(EMAIL, str);
	}

	/** 车牌号码 */
	public static boolean isJzhm(String str) {
		return matches(JZHM, str);
	}

	/** 验证码 */
	public static boolean isYzm(String str) {
		return matches(YZM, str);
	}

	/** 驾驶证号 */
	public static boolean isJsz(String str) {
		return matches(JSZ, str);
	}

	/** 档案编号 */
	public static boolean isdabh(String str) {
		return matches(DABH, str);
	}

	private static boolean matches(Pattern pattern, String str) {
		return str != null && pattern.matcher(str).matches();
	}
}
