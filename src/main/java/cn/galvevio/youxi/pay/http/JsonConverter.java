package cn.galvevio.youxi.pay.http;

import org.json.JSONException;

/**
 * http公共参数回调接口，子类在该接口中实现具体的转换
 * 
 */
public interface JsonConverter {
	/**
	 * 转换回调接口
	 * 
	 * @throws JSONException
	 */
	public String convertJson(String url) throws JSONException;
}
