/*
 * Plain holder with no logic that mirrors one cache row. param can be set but has no getter, and
 * lastTime is the row's last update time, which cache freshness is measured from.
 */
package cn.galvevio.youxi.cache;

/**
 * app_cache 表的一行：请求方式、地址、参数串、响应正文和最后更新时间。
 */
public class CacheModel {
	private String type;
	private String url;
	private String param;
	private String body;
	private long lastTime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
}
