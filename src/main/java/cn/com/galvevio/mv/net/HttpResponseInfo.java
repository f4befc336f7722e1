/*
 * Carries one HTTP response: its status code, its body text and any exception message. It turns
 * the body into UIData through an adapter that is set first.
 */
package cn.com.galvevio.mv.net;

import cn.com.galvevio.mv.business.UIData;
import cn.com.galvevio.mv.business.UIDataAdapter;
import cn.com.galvevio.mv.business.UIDataConvertible;

public class HttpResponseInfo implements UIDataConvertible{
	/** 默认状态码，非0，和存在的HTTP状态码没有冲突 */
	public int statusCode = -100;
	/** 如果请求成功，就是服务器返回的数据（JSON/XML/HTML）*/
	public String json;
	/** transfer a json or xml or html to dataset for UI display*/
	public UIDataAdapter adapter;
	/**
	 * When set, the async tasks toast this text instead of using the parsed data.
	 */
	public String exceptionInfo;
	
	public HttpResponseInfo(){
		
	}
	
	public HttpResponseInfo(int statusCode, String json) {
		this.statusCode = statusCode;
		this.json = json;
	}

	@Override
	public void setUIDataAdapter(UIDataAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public UIData getUIData() {
		// Parses the stored body on every call rather than caching it, so callers keep the result;
		// without an adapter this returns null.
		return (adapter != null) ? adapter.parseRawDataToUIData(json) : null;
	}
	
	/* getters and setters */
	public void setStatusCode(int code) {
		this.statusCode = code;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getJson() {
		return json;
	}
	
	public String getExceptionInfo() {
		return exceptionInfo;
	}
	
	public void setExceptionInfo(String exceptionInfo) {
		this.exceptionInfo = exceptionInfo;
	}
}
