/*
 * Mutable request description handed to HttpsAsyncTask. It starts as GET, JSON, an empty parameter
 * list and linkDirectly false, so a caller sets only what differs, as WeiboCenter does. url and
 * callback have no default.
 */
package cn.com.galvevio.mv.net;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP请求配置，包含URL、方法、参数、格式等信息
 */
public class HttpSetting {
	public enum HttpMethod {
		GET, POST
	}

	public enum HttpFormat {
		JSON, XML
	}

	private String url;
	private HttpMethod method = HttpMethod.GET;
	private HttpFormat format = HttpFormat.JSON;
	private HttpRequestCallback callback;
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	/** 是否直接使用URL，不追加格式参数 */
	private boolean linkDirectly;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public HttpFormat getFormat() {
		return format;
	}

	public void setFormat(HttpFormat format) {
		this.format = format;
	}

	public HttpRequestCallback getCallback() {
		return callback;
	}

	public void setCallback(HttpRequestCallback callback) {
		this.callback = callback;
	}

	public List<NameValuePair> getParams() {
		return params;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list show up
	 * here.
	 */
	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public boolean isLinkDirectly() {
		return linkDirectly;
	}

	public void setLinkDirectly(boolean linkDirectly) {
		this.linkDirectly = linkDirectly;
	}
}
