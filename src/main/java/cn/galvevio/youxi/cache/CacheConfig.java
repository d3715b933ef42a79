package cn.galvevio.youxi.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 一个缓存请求的配置：地址、请求方式、参数、缓存策略和缓存有效期。
 * 策略号对应 CacheManager.execute：
 * 0 有网走网络，无网读缓存；
 * 1 先读缓存，再请求网络（有缓存时静默刷新），无网且首页无缓存时显示无网页面；
 * 2 缓存未超过 updataTime 时只读缓存，否则同 0；
 * 3 有缓存只读缓存，没有时同 0。
 */
public class CacheConfig {
	private String url;
	private String type = "get";
	private ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
	/**
	 * Default strategy 1: cache first, then a network refresh.
	 */
	private int strategy = 1;
	/** 缓存有效期，毫秒 */
	private long updataTime = 30 * 60 * 1000L;

	public CacheConfig() {
	}

	public CacheConfig(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public int getStrategy() {
		return strategy;
	}

	public long getUpdataTime() {
		return updataTime;
	}

	public ArrayList<BasicNameValuePair> getParams() {
		return params;
	}

	public void setParams(ArrayList<BasicNameValuePair> params) {
		this.params = params;
	}

	public void addParams(String name, String value) {
		// setParams(null) is allowed; the next addParams starts a fresh list.
		if (params == null) {
			params = new ArrayList<BasicNameValuePair>();
		}
		params.add(new BasicNameValuePair(name, value));
	}

	public void addParams(String name, int value) {
		addParams(name, String.valueOf(value));
	}

	/**
	 * The parameters as "&name=value" pairs in order, values URL-encoded, e.g.
	 * "&cmd=listinbiz&s=50&p=1"; "" when there are none. It is the cache key's param column, and
	 * CacheManager.isFirstPage reads the page number from its "&p=N".
	 */
	public String getParamsStr() {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (BasicNameValuePair pair : params) {
				sb.append('&').append(pair.getName()).append('=');
				// A null value still emits its name, as "&name=". Values are form-encoded, so "a
				// b" becomes "a+b".
				if (pair.getValue() != null) {
					try {
						sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						sb.append(pair.getValue());
					}
				}
			}
		}
		return sb.toString();
	}
}
