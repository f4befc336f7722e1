/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns one of three things: an
 * HttpResponseInfo holding the status code, the body as one string and a user-facing message; the
 * raw body bytes; or a decoded Bitmap. The four HttpResponseInfo methods take an optional caller
 * client and build a fresh DefaultHttpClient when given null. They log each network exception,
 * turn some into a message, and abort the request afterwards. The zip variants spot gzip bodies by
 * the Content-Encoding header or by sniffing the first two bytes. doGet instead shares one lazily
 * built MyHttpClient, created under a lock by checkInit, together with a byte response handler.
 */
package cn.com.galvevio.mv.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Log;

import cn.com.galvevio.mv.util.MVUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * All members are static; the only shared state is sHttpClient, which starts null and is filled on
 * the first doGet call.
 */
public class SinaHttpUtils {

    /**
     * Pooled client used only by doGet. Once checkInit has set it, nothing here resets it, so
     * shutting it down through close would not make checkInit build a new one.
     */
    private static MyHttpClient sHttpClient;
    
    /**
     * Turns a response into its body bytes. Any status of 300 or above, for example 404, becomes
     * an HttpResponseException carrying the code and reason, which reaches doGet's matching catch.
     * A response with no entity yields null.
     */
    private static final ResponseHandler<byte[]> sByteResponseHandler =
            new ResponseHandler<byte[]>() {

        public byte[] handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }

            try {
                return EntityUtils.toByteArray(entity);
            } finally {
                // Runs even when reading fails, so the entity is consumed and its pooled
                // connection can go back to the manager for reuse.
                entity.consumeContent();
            }
        }
    };

    /**
     * Same status and null-entity rules as the byte handler, but the body is decoded by
     * EntityUtils.toString with the charset from the entity's Content-Type, or the library default
     * when none is given.
     */
    private static final ResponseHandler<String> sStringResponseHandler = new ResponseHandler<String>() {
        public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() >= 300) {
                throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }

            try {
                return EntityUtils.toString(entity);
            } finally {
                entity.consumeContent();
            }
        }
    };

    /**
     * 带gzip头的请求
     * 
     * @param client
     *            如果为null,则使用默认的DefaultHttpClient
     * @param codeType
     *            指定输出流按codeType编码,null则使用内部默认编码
     */
    public static HttpResponseInfo httpGetWithZip(HttpClient client, String urlStr,
            String codeType) {

        // Status and body are stored only when both execute and the read succeed; on an exception
        // rspInfo keeps whatever HttpResponseInfo holds by default.
        HttpResponseInfo rspInfo = new HttpResponseInfo();
        // Empty means no user message. Only the HttpResponseException, connect, unknown-host,
        // socket and timeout branches assign one, and it is copied into rspInfo at the end.
        String exceptionInfo = "";
        // 如果没有指定客户端，则使用默认
        if (client == null) {
            // A client built here lives only for this call; pass a shared client to reuse
            // connections across calls.
            client = new DefaultHttpClient();
        }

        // Built outside the try, so a malformed urlStr, such as one containing a space, throws
        // IllegalArgumentException out of this method instead of being caught below.
        HttpGet httpget = new HttpGet(urlStr);
        httpget.addHeader("Content-Type", "application/x-www-form-urlencoded");
        httpget.addHeader("Accept-Language", "zh-cn");
        // Advertises gzip support, but the server may still answer uncompressed, which is why the
        // body is checked below in two ways.
        httpget.addHeader("Accept-Encoding", "gzip");
        // 禁止从缓存中获取
        httpget.addHeader("cache_control", "no-cache");
        httpget.addHeader("Pragma", "no-cache");
        InputStream is = null;
        BufferedReader in = null;
        try {
            // 执行
            HttpResponse response = client.execute(httpget);
            // 返回状态码
            final int statusCode = response.getStatusLine().getStatusCode();
            // 从返回的HttpResponse中取得内容
            String json = "";
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // 取得输入流
                is = entity.getContent();
                // First test: a Content-Encoding value containing gzip, such as "gzip" or
                // "x-gzip", wraps the raw stream directly with no byte sniffing.
                Header h = entity.getContentEncoding();
                if (h != null && h.getValue() != null && h.getValue().contains("gzip")) {
                    MVUtils.log(SinaHttpUtils.class, "httpGet-zip:true ContentEncoding()");
                    is = new GZIPInputStream(is);
                } else {
                    BufferedInputStream bstream = new BufferedInputStream(is);
                    // The read limit of 2 lets reset rewind after the two header bytes are read.
                    // Those bytes must stay in the stream because both GZIPInputStream and the
                    // plain reader need them.
                    bstream.mark(2);
                    // we need to check the first two bytes for the GZIP header
                    byte[] header = new byte[2];
                    // result is the number of bytes read, or -1 for an empty body. With a one-byte
                    // body result is 1 and the second slot stays 0, so the magic comparison fails
                    // and the body is read as plain text.
                    int result = bstream.read(header);
                    // reset the input stream
                    bstream.reset();
                    // The value MVUtils.toInt derives from the sniffed bytes at offset 0 is
                    // compared with the library's gzip magic constant. A match means the body is
                    // gzip even though no header said so.
                    if (result != -1 && MVUtils.toInt(header, 0) == GZIPInputStream.GZIP_MAGIC) {
                        MVUtils.log(SinaHttpUtils.class,
                                "httpGet-zip:true  first two bytes of InputStream");
                        is = new GZIPInputStream(bstream);
                    } else {
                        MVUtils.log(SinaHttpUtils.class,
                                "httpGet-zip:false  first two bytes of InputStream");
                        is = bstream;
                    }
                }
                // 取gzip解压后的数据
                if (codeType != null)
                    in = new BufferedReader(new InputStreamReader(is, codeType));
                else
                    in = new BufferedReader(new InputStreamReader(is));

                // readLine drops line terminators, so a body with the lines "ab" and "cd" becomes
                // "abcd". A null codeType decodes with the platform default charset.
                String tmp = "";
                while ((tmp = in.readLine()) != null) {
                    json += tmp;
                }
            }
            // json is an empty string, not null, when the response has no entity.
            rspInfo.setJson(json);
            // The status is stored for every completed response, error codes such as 404 or 500
            // included, along with the body. No exception is raised for those codes, so callers
            // must check the status.
            rspInfo.setStatusCode(statusCode);
            // 若状态码不为200 则停止连接
            if (statusCode != HttpStatus.SC_OK)
                httpget.abort();
        } catch (HttpResponseException e) {
            // HttpResponseException extends ClientProtocolException, so this catch must come first
            // or it could never be reached.
            exceptionInfo = "服务器异常";
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (ClientProtocolException e) {
            // Protocol errors are logged with the URL but leave exceptionInfo empty, so the caller
            // sees no message.
            Log.e(GlbsProp.TAG_GLBS_NET, "请求地址有误或图片不存在" + urlStr, e);
        } catch (HttpHostConnectException e) {
            // HttpHostConnectException is a SocketException subtype, so it sits before that catch
            // to get the connect-failed message instead of the timeout one.
            exceptionInfo = "连接失败,请稍候再试";
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (UnknownHostException e) {
            exceptionInfo = "连接失败,请检查网络配置";
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException and ConnectTimeoutException both extend
            // InterruptedIOException, so they must precede that catch to be reported as timeouts.
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (SocketException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (ConnectTimeoutException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (InterruptedIOException e) {
            // Other interruptions are logged only and produce no user message.
            Log.e(GlbsProp.TAG_GLBS_NET, "" + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "", e);
        } catch (IOException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
            Log.e(GlbsProp.TAG_GLBS_NET, "=====> IO异常", e);
        } catch (Throwable e) {
            // Catching Throwable also takes in Errors, so the method returns a partly filled
            // rspInfo instead of failing.
            Log.e(GlbsProp.TAG_GLBS_NET, "网络請求发生未知错误", e);
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
        } finally {
            // Each close has its own try, so a failure closing is does not skip closing in. in
            // wraps is, so its close acts on an already closed stream.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // abort runs on every path, success included, and ends the connection without reading
            // any remaining content.
            httpget.abort();
        }
        // setExceptionInfo is called only when a branch assigned a message.
        if (!exceptionInfo.equals("")) {
            rspInfo.setExceptionInfo(exceptionInfo);
        }
        return rspInfo;
    }

    /**
     * Delegates with a null codeType, so the body is decoded with the platform default charset.
     */
    public static HttpResponseInfo httpGetWithZip(HttpClient client, String urlStr) {
        return httpGetWithZip(client, urlStr, null);
    }

    /**
     * 不带gzip头的请求
     */
    public static HttpResponseInfo httpGet(HttpClient httpClient, String urlStr) {
        // 如果没有指定客户端，则使用默认
        HttpResponseInfo rspInfo = new HttpResponseInfo();
        // Unlike httpGetWithZip, this sends no extra headers and does no gzip handling. The entity
        // is decoded by EntityUtils.toString with the Content-Type charset or the library default.
        String exceptionInfo = "";
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
        }
        // Created outside the try, so an invalid urlStr throws from this method instead of being
        // logged.
        HttpGet httpRequest = new HttpGet(urlStr);
        try {
            // 返回的HttpResponse HTTP运行的响应
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // 用来获取状态码
            final int statusCode = httpResponse.getStatusLine().getStatusCode();
            // 返回的内容
            String json = EntityUtils.toString(httpResponse.getEntity());
            // If the response had no entity, EntityUtils.toString rejects the null with
            // IllegalArgumentException. The catch below logs it, so neither status nor json is
            // stored.
            rspInfo.setStatusCode(statusCode);
            rspInfo.setJson(json);
            // 若状态码不为200 则停止连接
            if (statusCode != HttpStatus.SC_OK)
                httpRequest.abort();
        } catch (HttpResponseException e) {
            exceptionInfo = "服务器异常";
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (ClientProtocolException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "请求地址有误或图片不存在" + urlStr, e);
        } catch (HttpHostConnectException e) {
            exceptionInfo = "连接失败,请稍候再试";
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (UnknownHostException e) {
            exceptionInfo = "连接失败,请检查网络配置";
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (SocketTimeoutException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (SocketException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (ConnectTimeoutException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (InterruptedIOException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "" + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "", e);
        } catch (IOException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
            Log.e(GlbsProp.TAG_GLBS_NET, "=====> IO异常", e);
        } catch (Throwable e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络請求发生未知错误", e);
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
        } finally {
            // abort in finally closes the connection on every path.
            httpRequest.abort();
        }
        if (!exceptionInfo.equals("")) {
            rspInfo.setExceptionInfo(exceptionInfo);
        }
        return rspInfo;
    }

    /**
     * 带gzip头的请求
     */
    public static HttpResponseInfo httpPostWithZip(HttpClient client, String urlStr,
            List<NameValuePair> params) {

        // Only UnsupportedEncodingException, ClientProtocolException and IOException are caught
        // here. Each is logged and leaves status, body and message unset, and any runtime
        // exception reaches the caller.
        HttpResponseInfo rspInfo = new HttpResponseInfo();
        // 如果没有指定客户端，则使用默认
        if (client == null) {
            client = new DefaultHttpClient();
        }

        HttpPost httpPost = new HttpPost(urlStr);
        // Same form content-type, language and gzip headers as the GET variant, plus a fixed
        // Referer.
        httpPost.addHeader("Content-Type",
                "application/x-www-form-urlencoded");
        httpPost.addHeader("Accept-Language", "zh-cn");
        httpPost.addHeader("Accept-Encoding", "gzip");
        httpPost.addHeader("Referer", "www.portal.example");

        InputStream is = null;
        BufferedReader in = null;
        try {
            // A null params sends the POST with no body; otherwise the pairs are form-encoded in
            // UTF-8, so a value "a b" is sent as "a+b".
            if (params != null)
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            // 执行
            HttpResponse response = client.execute(httpPost);
            // 返回状态码
            final int statusCode = response.getStatusLine().getStatusCode();
            // 从返回的HttpResponse中取得内容
            String json = "";
            if (response.getEntity() != null) {
                // 取得输入流
                is = response.getEntity().getContent();
                Header h = response.getEntity().getContentEncoding();
                if (h != null && h.getValue() != null && h.getValue().contains("gzip")) {
                    MVUtils.log(SinaHttpUtils.class, "httpGet-zip:true ContentEncoding()");
                    is = new GZIPInputStream(is);
                } else {
                    BufferedInputStream bstream = new BufferedInputStream(is);
                    bstream.mark(2);
                    // we need to check the first two bytes for the GZIP header
                    byte[] header = new byte[2];
                    int result = bstream.read(header);
                    // reset the input stream
                    bstream.reset();
                    if (result != -1 && MVUtils.toInt(header, 0) == GZIPInputStream.GZIP_MAGIC) {
                        MVUtils.log(SinaHttpUtils.class,
                                "httpGet-zip:true  first two bytes of InputStream");
                        is = new GZIPInputStream(bstream);
                    } else {
                        MVUtils.log(SinaHttpUtils.class,
                                "httpGet-zip:false  first two bytes of InputStream");
                        is = bstream;
                    }
                }
                // 取gzip解压后的数据
                in = new BufferedReader(new InputStreamReader(is, "GBK"));

                // The decompressed body is decoded as GBK whatever charset the server declares,
                // and its lines are joined without separators.
                String tmp = "";
                while ((tmp = in.readLine()) != null) {
                    json += tmp;
                }
            }
            rspInfo.setStatusCode(statusCode);
            rspInfo.setJson(json);
            // 若状态码不为200 则停止连接
            if (statusCode != HttpStatus.SC_OK)
                httpPost.abort();
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException extends IOException and must be caught before it. It
            // can come from the UTF-8 form entity or the GBK reader.
            httpPost.abort();
            e.printStackTrace();
            MVUtils.log(SinaHttpUtils.class, "httpPost-UnsupportedEncodingException:" + e.getMessage());
        }  catch (ClientProtocolException e) {
            httpPost.abort();
            MVUtils.log(SinaHttpUtils.class, "httpPost-ClientProtocolException:" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            httpPost.abort();
            MVUtils.log(SinaHttpUtils.class, "httpPost-IOException:" + e.getMessage());
            e.printStackTrace();
        } finally {
            // There is no abort in this finally; on success the only cleanup is closing the two
            // streams.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rspInfo;
    }

    /**
     * 不带gzip头的请求
     */
    public static HttpResponseInfo httpPost(HttpClient httpClient, String urlStr,
            List<NameValuePair> params) {
        // 如果没有指定客户端，则使用默认
        HttpResponseInfo rspInfo = new HttpResponseInfo();
        // Sends form fields without gzip headers and decodes the reply with UTF-8 when the
        // Content-Type names no charset.
        String exceptionInfo = "";
        if (httpClient == null) {
            httpClient = new DefaultHttpClient();
        }
        HttpPost httpRequest = new HttpPost(urlStr);
        httpRequest.addHeader("Accept-Language", "zh-cn");
        httpRequest.addHeader("Referer", "www.portal.example");

        try {
            // 发出HTTP request 参数
            if (params != null) {
                // Form fields are URL-encoded in UTF-8; a null params sends an empty POST.
                httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }// 返回的HttpResponse HTTP运行的响应
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // 用来获取状态码
            final int statusCode = httpResponse.getStatusLine().getStatusCode();

            // 返回的内容
            String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            // A missing entity makes EntityUtils.toString throw IllegalArgumentException, so
            // status and json stay unset.
            rspInfo.setStatusCode(statusCode);
            rspInfo.setJson(json);
            // 若状态码不为200 则停止连接
            if (statusCode != HttpStatus.SC_OK)
                httpRequest.abort();
        } catch (HttpResponseException e) {
            exceptionInfo = "服务器异常";
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (ClientProtocolException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "请求地址有误或图片不存在" + urlStr, e);
        } catch (HttpHostConnectException e) {
            exceptionInfo = "连接失败,请稍候再试";
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (UnknownHostException e) {
            exceptionInfo = "连接失败,请检查网络配置";
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (SocketTimeoutException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (SocketException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (ConnectTimeoutException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
            exceptionInfo = "网络超时，请稍候再试";
        } catch (InterruptedIOException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "" + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "", e);
        } catch (IOException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
            Log.e(GlbsProp.TAG_GLBS_NET, "=====> IO异常", e);
        } catch (Throwable e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络請求发生未知错误", e);
            Log.e(GlbsProp.TAG_GLBS_NET, urlStr);
        } finally {
            // 关闭连接 ,释放资源
            httpRequest.abort();
        }
        if (!exceptionInfo.equals("")) {
            rspInfo.setExceptionInfo(exceptionInfo);
        }
        return rspInfo;
    }

    /**
     * Returns null for null input. Otherwise it decodes %XX escapes and turns + into a space using
     * the platform default charset, so "a%20b+c" becomes "a b c". A malformed escape such as "%G1"
     * throws IllegalArgumentException.
     */
    public static String decodeURL(String str) {
        if (str == null)
            return str;
        return URLDecoder.decode(str);
    }

    /**
     * URL编码
     */
    public static String urlEncode(String url) {
        // Null becomes an empty string, not null. Spaces become + and reserved characters become
        // %XX, so "a b&c" gives "a+b%26c".
        return url != null ? URLEncoder.encode(url) : "";
    }

    /**
     * 拼接参数
     */
    public static String getParamsString(List<NameValuePair> params) {
        // Builds a query string without a leading question mark. Only values are URL-encoded;
        // names are appended as they are.
        StringBuilder sb = new StringBuilder("");
        if (params == null || params.isEmpty()) {
            return "";
        }

        String val = null;
        for (NameValuePair con : params) {
            val = con.getValue();
            // A null value becomes empty, so the pair still appears as "name=".
            if (val == null) {
                val = "";
            }
            sb.append(con.getName()).append('=');
            sb.append(URLEncoder.encode(val));
            sb.append('&');
        }
        // Drops the trailing &, which must exist because the list is non-empty here. For example,
        // [(q, "a b"), (p, null)] yields "q=a+b&p=".
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 拼接uids
     */
    public static String getUids(List<String> uids) {
        // Joins the non-null ids with commas and no spaces.
        StringBuilder sb = new StringBuilder("");
        if (uids == null || uids.size() <= 0) {
            return "";
        }
        for (String uid : uids) {
            if (uid != null) {
                sb.append(uid);
                sb.append(',');
            }
        }
        // The length check covers a list made only of nulls, such as [null, null], where nothing
        // was appended. ["1", null, "2"] yields "1,2".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
    
    /**
     * http请求,根据网址获取图片(http请求)
     */
    public static Bitmap getImageFromURL(HttpClient client, String url) {
        // Returns null when the status is not 200, the body is empty, BitmapFactory cannot decode
        // the bytes, or reading fails. The whole body is buffered in memory before decoding, which
        // is why OutOfMemoryError is caught below.
        if (client == null) {
            client = new DefaultHttpClient();
        }
        Bitmap bitmap = null;
        HttpGet httpGet = new HttpGet(url);
        try {
            HttpResponse httpResponse = client.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
                if (data != null && data.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
            // abort appears on the success path and in each catch. Runtime exceptions are not
            // caught here and reach the caller.
            httpGet.abort();
        } catch (ClientProtocolException e) {
            httpGet.abort();
            MVUtils.log(SinaHttpUtils.class, "getImageFromURL-ClientProtocolException:" + e.getMessage());
        } catch (IOException e) {
            httpGet.abort();
            MVUtils.log(SinaHttpUtils.class, "getImageFromURL-IOException:" + e.getMessage());
        } catch (OutOfMemoryError error) {
            httpGet.abort();
            error.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * get请求
     */
    public static byte[] doGet(String target) {
        // Must run before sHttpClient is used below, because the shared client is built lazily.
        checkInit();
        // Created without a URI so that URI.create runs inside the try. A malformed target raises
        // IllegalArgumentException, which is caught, and the method returns null.
        HttpGet httpRequest = new HttpGet();
        byte[] result = null;
        try {
            httpRequest.setURI(URI.create(target));
            // The byte handler throws HttpResponseException for statuses of 300 or more and
            // returns null when there is no entity. A null result therefore stands for both a
            // missing entity and any caught failure.
            result = sHttpClient.execute(httpRequest, sByteResponseHandler);
        } catch (HttpResponseException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, target);
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (ClientProtocolException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "请求地址有误或图片不存在" + target, e);
        } catch (HttpHostConnectException e) {
            // HttpHostConnectException is a ConnectException subtype and is caught before the
            // general IOException. There is no UnknownHostException branch, so a DNS failure lands
            // in the IOException catch.
            Log.e(GlbsProp.TAG_GLBS_NET, "服务器异", e);
        } catch (SocketTimeoutException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
        } catch (ConnectTimeoutException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络超时", e);
        } catch (InterruptedIOException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "" + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "", e);
        } catch (IOException e) {
            Log.e(GlbsProp.TAG_GLBS_NET, target);
            Log.e(GlbsProp.TAG_GLBS_NET, "=====> IO异常", e);
        } catch (Throwable e) {
            Log.e(GlbsProp.TAG_GLBS_NET, "网络請求发生未知错误", e);
            Log.e(GlbsProp.TAG_GLBS_NET, target);
        } finally {
            // abort runs on every path; on success the handler has already consumed the entity.
            httpRequest.abort();
        }
        return result;
    }
    
    /**
     * synchronized so that two threads calling doGet at once cannot both see null and build two
     * clients; only the first caller creates it.
     */
    private static synchronized void checkInit() {
        if (sHttpClient == null) {
            sHttpClient = MyHttpClient.newInstance();
        }
    }
    
    /**
     * DefaultHttpClient set up for pooled use across threads, with a per-request main-thread
     * warning and static gzip helpers for requests and responses.
     */
    static final class MyHttpClient extends DefaultHttpClient {
        
        /** Gzip of data shorter than this probably won't be worthwhile */
        private static long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;
        
        /**
         * 创建MyHttpClient
         */
        public static MyHttpClient newInstance() {
            // Sets HTTP/1.1, a UTF-8 content charset and a fixed Android user agent. It also turns
            // off the Expect: 100-continue handshake and the stale-connection check before a
            // pooled connection is reused.
            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
            params.setParameter(CoreProtocolPNames.USER_AGENT, "Android");
            params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
            // Set the timeout in milliseconds until a connection is established.
            params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            // 8192-byte socket buffers. Redirects are followed automatically, up to the limit set
            // below, after which execute fails.
            params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
            params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
            // Set the maximum number of redirects to be followed.支持三次重定向
            params.setIntParameter(ClientPNames.MAX_REDIRECTS, 3);
            // set the total maximum number of concurrent HTTP connections to all hosts(process) 20
            params.setIntParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 20);
            // Only plain http on port 80 is registered, so doGet targets must use the http scheme;
            // an https target has no socket factory and execute rejects it.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // The thread-safe manager pools connections across threads, at most 20 in total as set
            // above. This is what lets one static instance serve concurrent doGet calls.
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
            return new MyHttpClient(manager, params);
        }

        /**
         * Private, so instances come only from newInstance with its pooled manager.
         */
        private MyHttpClient(ThreadSafeClientConnManager manager, HttpParams params) {
            super(manager, params);
        }
        
        /**
         * 释放连接
         */
        public void close() {
            // Shuts down the pooled manager and its connections; the client cannot execute
            // requests afterwards.
            getConnectionManager().shutdown();
        }
        
        @Override
        protected BasicHttpProcessor createHttpProcessor() {
            // Add interceptor that logs requests made from the main thread.
            BasicHttpProcessor processor = super.createHttpProcessor();
            // Runs before every request this client sends. On the main thread it only logs an
            // error and the request still goes ahead; the Throwable exists only to supply the
            // message text.
            processor.addRequestInterceptor(new HttpRequestInterceptor() {
                @Override
                public void process(HttpRequest request, HttpContext context) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Throwable t = new Throwable("This method must not be called from the main thread");
                        Log.e(GlbsProp.TAG_GLBS_NET, "This method must not be called from the main thread:" + t.getMessage());
                    }
                }
            });
            return processor;
        }

        @Override
        protected HttpContext createHttpContext() {
            // A new context is built for each execute, carrying the client's auth schemes, cookie
            // specs and credentials provider.
            HttpContext context = new BasicHttpContext();
            context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, getAuthSchemes());
            context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, getCookieSpecs());
            context.setAttribute(ClientContext.CREDS_PROVIDER, getCredentialsProvider());
            return context;
        }
        
        /**
         * Modifies a request to indicate to the server that we would like a
         * gzipped response.  (Uses the "Accept-Encoding" HTTP header.)
         * @param request the request to modify
         * @see #getUngzippedContent
         */
        public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
            // addHeader appends rather than replaces, so calling this twice sends two
            // Accept-Encoding headers.
            request.addHeader("Accept-Encoding", "gzip");
        }

        /**
         * Gets the input stream from a response entity.  If the entity is gzipped
         * then this will get a stream over the uncompressed data.
         * 
         * @param entity the entity whose contents should be used
         * @return the input stream to read from
         * @throws IOException
         */
        public static InputStream getUngzippedContent(HttpEntity entity)
                throws IOException {
            // Returns the raw stream when the entity has no content, no Content-Encoding header,
            // or a header with no value. Only a value containing gzip is wrapped; unlike the zip
            // request methods, it does not sniff magic bytes.
            InputStream responseStream = entity.getContent();
            if (responseStream == null) {
                return responseStream;
            }
            Header header = entity.getContentEncoding();
            if (header == null) {
                return responseStream;
            }
            String contentEncoding = header.getValue();
            if (contentEncoding == null) {
                return responseStream;
            }
            if (contentEncoding.contains("gzip")) {
                responseStream = new GZIPInputStream(responseStream);
            }
            return responseStream;
        }

        //用于POST操作时压缩内容
        /**
         * Create a compressed entity for the given byte[] unless it is
         * smaller than DEFAULT_SYNC_MIN_GZIP_BYTES. In this case, an uncompressed
         * ByteArrayEntity is returned.
         *
         * @param data the data to be included into the entity
         * @return either a gzip-encoded or a plain {@link ByteArrayEntity}
         * @throws IOException by {@link GZIPOutputStream}
         */
        public static AbstractHttpEntity getCompressedEntity(byte[] data) 
                throws IOException {
            // Size threshold: a 100-byte array is sent as it is, while a 1000-byte array is
            // compressed. A null data throws NullPointerException here.
            if (data.length < DEFAULT_SYNC_MIN_GZIP_BYTES) {
                return new ByteArrayEntity(data);
            }
            ByteArrayOutputStream arr = new ByteArrayOutputStream();
            OutputStream zipper = new GZIPOutputStream(arr);
            zipper.write(data);
            // close must come before toByteArray so that the gzip trailer is written into arr;
            // otherwise the compressed body would be incomplete.
            zipper.close();

            ByteArrayEntity entity = new ByteArrayEntity(arr.toByteArray());
            // Marks the body as gzip so the receiver knows to decompress it; plain entities below
            // the threshold carry no encoding header.
            entity.setContentEncoding("gzip");
            return entity;
        }
    }
}
