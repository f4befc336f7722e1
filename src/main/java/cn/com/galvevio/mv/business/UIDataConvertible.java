/*
 * Contract for objects that accept a UIDataAdapter and expose a UIData result.
 */
package cn.com.galvevio.mv.business;

public interface UIDataConvertible {
	void setUIDataAdapter(UIDataAdapter adapter);
	UIData getUIData();
}
