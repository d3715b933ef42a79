/*
 * Null-tolerant string helpers: a blank check, a literal split that keeps empty parts, removal of
 * one trailing character, truncation with "...", and percent-encoding of spaces and non-ASCII
 * characters in a url.
 */
package cn.galvevio.youxi.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class StringUtils {

	/**
	 * null, "" 或只有空白字符时为 true
	 */
	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 按字面分隔符切分（不是正则），保留空段；str 为 null 时返回空数组。
	 * 例："1001,1002,,1004" 按 "," 得到 4 段。
	 */
	public static String[] split(String str, String separator) {
		if (str == null) {
			return new String[0];
		}
		if (separator == null || separator.length() == 0) {
			return new String[] { str };
		}
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		// Trace for "1001,1002,,1004" and ",": matches at 4, 9 and 10 add "1001", "1002" and "",
		// then the tail adds "1004". A trailing separator yields a final "", and an empty str
		// yields one "".
		while ((index = str.indexOf(separator, start)) >= 0) {
			parts.add(str.substring(start, index));
			start = index + separator.length();
		}
		parts.add(str.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * 去掉 buffer 末尾的一个 c（就地修改），如 "a|b||" 变成 "a|b|"，末尾的空值不丢。
	 */
	public static void trimTail(StringBuffer buffer, char c) {
		if (buffer == null) {
			return;
		}
		int len = buffer.length();
		// Only one c is removed, so "a||" becomes "a|".
		if (len > 0 && buffer.charAt(len - 1) == c) {
			buffer.setLength(len - 1);
		}
	}

	/**
	 * 超过 length 个字符时截取前 length 个并加 "..."，否则原样返回。
	 */
	public static String subString(String str, int length) {
		// A negative length with a non-null str makes substring throw, so callers pass 0 or more.
		if (str == null || str.length() <= length) {
			return str;
		}
		return str.substring(0, length) + "...";
	}

	/**
	 * 对地址中的非 ASCII 字符和空格做 UTF-8 百分号编码，其余字符（包括 :/?&=%）保持不变。
	 */
	public static String encodeUrl(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char ch = url.charAt(i);
			if (ch == ' ') {
				sb.append("%20");
			} else if (ch < 0x80) {
				sb.append(ch);
			} else {
				int end = i + 1;
				// A character outside the BMP is two chars, and both are encoded together so that
				// UTF-8 gets the whole code point; a high surrogate at the end of the string is
				// encoded alone.
				if (Character.isHighSurrogate(ch) && end < url.length()) {
					end++;
				}
				try {
					sb.append(URLEncoder.encode(url.substring(i, end), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					sb.append(url, i, end);
				}
				// Points i at the last char consumed, so the loop's i++ moves to the next unread
				// char.
				i = end - 1;
			}
		}
		return sb.toString();
	}
}
