/*
 * Carries a parse result toward the screen. dataSet is typed Object, so each reader must cast it
 * to whatever its parser stored; status code, error message and origString travel alongside it.
 */
package cn.com.galvevio.mv.business;

/**
 * 界面显示数据：适配器解析后的结果
 */
public class UIData {
	private Object dataSet;
	private String errorMsg;
	private int statusCode;
	private String origString;

	public Object getDataSet() {
		return dataSet;
	}

	public void setDataSet(Object dataSet) {
		this.dataSet = dataSet;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getOrigString() {
		return origString;
	}

	public void setOrigString(String origString) {
		this.origString = origString;
	}
}
