/*
 * Receives a network task's parsed result, from its onPostExecute on the UI thread.
 */
package cn.com.galvevio.mv.net;

import cn.com.galvevio.mv.business.UIData;

public interface HttpRequestCallback {
	void onDataReturned(UIData uiData);
}
