/*
 * Delegates each host name check to the platform's default verifier, so it accepts exactly the
 * hosts that verifier accepts.
 */
package cn.com.galvevio.mv.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class MyHostnameVerifier implements HostnameVerifier {
	public MyHostnameVerifier(){
		
	}
	
	@Override
	/**
	 * 使用系统默认的主机名校验
	 */
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
