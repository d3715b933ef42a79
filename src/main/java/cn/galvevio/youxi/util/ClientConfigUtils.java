package cn.galvevio.youxi.util;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 客户端配置(cmd=clientconfig)，由 ConfigDownloadThread 通过 CacheUtils 缓存
 * <p>
 * type: 1 安装插件提示, 2 立即安装, 3 进入extra次后提示, 4 延时extra秒提示；其他值不提示
 */
public class ClientConfigUtils {

	/** 没有缓存时的type：不提示安装 */
	private static final String DEFAULT_TYPE = "0";

	/**
	 * 读取缓存的配置，每个字段的值为字符串；没有缓存时 type 为 "0"，extra 为 ""。
	 * 返回原始 HashMap，调用处按 Map&lt;String,Object&gt; 或 HashMap&lt;String,String&gt; 使用
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static HashMap getConfig(Context context) {
		HashMap<String, String> config = new HashMap<String, String>();
		Bundle params = new Bundle();
		params.putString("cmd", "clientconfig");
		JSONObject obj = JSONUtils.parse2JSONObject(CacheUtils.getCache(context, params));
		if (obj != null) {
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optString turns every value into text. For example, "type":3 is stored as "3",
				// and a nested object is stored as its JSON text.
				config.put(key, obj.optString(key));
			}
		}
		// A blank type is replaced by "0", not only a missing one.
		if (StringUtils.isBlank(config.get("type"))) {
			config.put("type", DEFAULT_TYPE);
		}
		// Only a missing extra is filled in. An empty string from the cache stays as it is.
		if (config.get("extra") == null) {
			config.put("extra", "");
		}
		return config;
	}
}
