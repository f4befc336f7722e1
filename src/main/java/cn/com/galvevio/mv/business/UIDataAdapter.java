/*
 * Contract for turning a raw JSON reply string into a UIData result.
 */
package cn.com.galvevio.mv.business;

public interface UIDataAdapter {
	UIData parseRawDataToUIData(String json);
}
