/*
 * Static numeric helpers: a regex check for signed decimal text, and HALF_UP rounding through
 * BigDecimal to plain text.
 */
package com.norratec.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值工具
 */
public class MathUtil {

	/**
	 * 是否为数值: 整数或小数, 可带负号, 如 -3、20.5
	 */
	public static boolean isNumeric(String str) {
		return str != null && str.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * 四舍五入保留len位小数, 返回其文本
	 */
	public static String round(double d, int len) {
		return BigDecimal.valueOf(d).setScale(len, RoundingMode.HALF_UP).toPlainString();
	}
}
