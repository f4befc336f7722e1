/*
 * Makes blocking HTTPS calls and reports results in an HttpResponseInfo instead of throwing.
 * httpsGet and httpsPost both go through request; POST encodes its parameters with
 * SinaHttpUtils.getParamsString. The body is read whole as UTF-8 into setJson, and known
 * connection failures become a user-facing message in setExceptionInfo.
 */
package cn.com.galvevio.mv.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;

/**
 * https请求（微博接口）
 */
public class SinaHttpsUtils {

	public HttpResponseInfo httpsGet(String urlStr) {
		return request(urlStr, null);
	}

	public HttpResponseInfo httpsPost(String urlStr, List<NameValuePair> params) {
		return request(urlStr, SinaHttpUtils.getParamsString(params));
	}

	/**
	 * body为null时GET，否则POST表单；4xx的错误内容（含error_code）同样返回
	 */
	private HttpResponseInfo request(String urlStr, String body) {
		HttpResponseInfo rspInfo = new HttpResponseInfo();
		HttpsURLConnection conn = null;
		try {
			conn = (HttpsURLConnection) new URL(urlStr).openConnection();
			conn.setHostnameVerifier(new MyHostnameVerifier());
			// Both limits are 30 seconds; exceeding either ends in the SocketTimeoutException
			// branch.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int statusCode = conn.getResponseCode();
			// For status 400 and above the body is only available through getErrorStream, which
			// lets callers see the server's error JSON. That stream may be null, which leaves the
			// body empty.
			InputStream is = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buf = new byte[4096];
				int len;
				while ((len = is.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				is.close();
			}
			// Status and body are set only after a complete read, so on any exception neither is
			// set, and the plain IOException branch sets no message either.
			rspInfo.setStatusCode(statusCode);
			rspInfo.setJson(out.toString("UTF-8"));
		} catch (UnknownHostException e) {
			rspInfo.setExceptionInfo("连接失败,请检查网络配置");
			Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
		} catch (ConnectException e) {
			rspInfo.setExceptionInfo("连接失败,请稍候再试");
			Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
		} catch (SocketTimeoutException e) {
			rspInfo.setExceptionInfo("网络超时，请稍候再试");
			Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
		} catch (IOException e) {
			Log.e(GlbsProp.TAG_GLBS_NET, "=====> IO异常", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return rspInfo;
	}
}
