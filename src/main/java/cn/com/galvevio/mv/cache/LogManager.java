/*
 * Records app usage events as one text line each in a local log file, and sends the file's
 * contents to a remote endpoint once the file grows past a size limit. A single lazily built
 * instance chooses the storage directory and caches the device, session, OS and app-version values
 * that go into every line. writeLog is the entry point: it appends a line, checks the size, and
 * may start an asynchronous HTTP upload whose callback empties the file on success. Every method
 * that touches the file rebuilds its path from logDir and LOG_FILE_NAME instead of holding a File.
 */
package cn.com.galvevio.mv.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.galvevio.mv.util.MD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    private static LogManager logManager;
    /**
     * Size in bytes above which writeLog starts an upload: 30 * 1024 = 30720 bytes.
     */
    private static long FILE_SIZE_LIMIT = 30 * 1024;
    /**
     * Two days in milliseconds, 2*24*60*60*1000 = 172800000, which fits in int before widening to
     * long.
     */
    private static long TIME_EXPIRED = 2 * 24 * 60 * 60 * 1000;
    private static String LOG_FILE_NAME = "sina_mv_log.txt";

    /**
     * Set once at construction, so it stays fixed for the life of the instance; it goes into every
     * log line and names the uploaded file.
     */
    private String sid;
    private String uuid;
    private String osver;
    private String appver;
    /**
     * Sent as the app_key query parameter of the upload URL.
     */
    private String appkey = "YOUR_APP_KEY";
    private Context context;

    private File destDir;
    private File logDir;
    private StoreDirType storeDirType;

    private enum StoreDirType{
        sdcard, cachedir
    }

    /**
     * The log directory is created under external storage only when that storage directory exists.
     * Otherwise destDir falls back to the app cache dir, logDir names a folder there that is never
     * made, and storeDirType records which case applied.
     */
    private LogManager(Context context){
        this.context = context;

        File sdDir = Environment.getExternalStorageDirectory();
        if(sdDir.exists()) {
            File entDir = new File(sdDir.getPath() + File.separator +
                "sina"    + File.separator +
                "sinaMV");

            if(!entDir.exists()||!entDir.isDirectory()){
                entDir.mkdirs();
            }

            logDir = new File(entDir.getPath() + File.separator + "log");

            if(!logDir.exists()||!logDir.isDirectory()){
                logDir.mkdirs();
            }

            destDir = entDir;
            storeDirType = StoreDirType.sdcard;
        } else {
            destDir = context.getCacheDir();
            logDir = new File(destDir.getPath() + File.separator + "log");

            storeDirType = StoreDirType.cachedir;
        }

        init();
    }

    /**
     * Lazy singleton with no locking; only the first caller's context is kept, and later context
     * arguments are ignored.
     */
    public static LogManager getInstance(Context context){
        if(logManager == null){
            logManager = new LogManager(context);
        }
        return logManager;
    }

    private void init(){
        // initUUID must run before initSID, because the session id hashes the device id read here.
        this.initUUID();
        this.initSID();
        this.initOSVer();
        this.initAppVer();
    }

    private void initAppVer(){
        String appVersion = "";
        String pkName = this.context.getPackageName();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(pkName, 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("setAppGuideFinishFlag", e.getMessage());
        }
        // Stays an empty string when the package lookup fails.
        this.appver = appVersion;
    }

    private void initOSVer(){
        this.osver = Build.VERSION.RELEASE;
    }

    private void initUUID(){
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Device id from the telephony service; it feeds the session id and appears in every log
        // line.
        this.uuid = tm.getDeviceId();
    }

    private void initSID(){
        // The hash input is the current epoch millis followed by the device id as text, e.g.
        // millis 1000 and id "x" give "1000x", or "1000null" if the id is null; the first 15
        // characters of the result become sid.
        this.sid = MD5.EncoderByMD5(Calendar.getInstance().getTimeInMillis() + this.uuid).substring(0, 15);
    }

    public boolean isSDReady(){
        boolean isReady = false;

        // Only the sdcard case can be ready; in the cache-dir case this returns false, so writeLog
        // creates no new file there.
        if(storeDirType == StoreDirType.sdcard){
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                isReady = true;
            }else{
                isReady = false;
            }
        }

        return isReady;
    }

    public boolean isLogFileExpired(){
        File file = new File(logDir.getPath() + File.separator + LOG_FILE_NAME);
        boolean isExpired = false;
        // File.lastModified gives 0 for a missing file, so a missing file counts as expired.
        long lastModified = file.lastModified();
        long curMillis = System.currentTimeMillis();
        long dis = curMillis - lastModified;

        // Expired once at least TIME_EXPIRED has passed, e.g. a file last touched exactly
        // 172800000 ms ago is expired.
        if(dis - TIME_EXPIRED >= 0){
            isExpired = true;
        }

        return isExpired;
    }

    public boolean isLogFileExists(){
        boolean isExists = false;
        File logFile = new File(logDir.getPath() + File.separator + LOG_FILE_NAME);
        if(logFile.exists()){
            isExists = true;
        }
        return isExists;
    }

    public boolean createLogFile(){
        boolean createNewFile = false;
        File logFile = new File(logDir.getPath() + File.separator + LOG_FILE_NAME);
        try {
            // createNewFile returns false when the file already exists, and throws IOException
            // when its directory is missing.
            createNewFile = logFile.createNewFile();
        } catch (IOException e) {
            Log.e("error", "createLogFile error");
        }
        return createNewFile;
    }

    public boolean isLogFileFull(){
        boolean isFull = false;
        File logFile = new File(logDir.getPath() + File.separator + LOG_FILE_NAME);
        long length = logFile.length();

        // Strictly greater: a file of exactly 30720 bytes is not full.
        if(length > FILE_SIZE_LIMIT){
            isFull = true;
        }

        return isFull;
    }

    public void writeLog(String funid){
        // The size check comes after the append, so the line that pushes the file past the limit
        // is part of the upload.
        if(isLogFileExists()){
            writeLogToFile(funid);

            // The upload runs asynchronously; until its callback resets the file, each further
            // call still finds it full and starts another upload.
            if(isLogFileFull()){
                uploadLogFile();
            }
        }else{
            // With no existing file, a new one is made only when isSDReady is true.
            if(isSDReady()){
                createLogFile();
                writeLogToFile(funid);
            }
        }
    }

    /**
     * {"result":{"status":{"code":0}}}
     */
    public void uploadLogFile(){
        // Invoked from onPostExecute, which AsyncTask runs on the main thread after the background
        // work finishes.
        Callback callback = new Callback(){
            @Override
            public void onReturned(boolean isSuccess) {
                // Set for every result, success or failure.
                finish = true;
                if(isSuccess){
                    try {
                        File f = new File(logDir.getPath() + File.separator + LOG_FILE_NAME);
                        if(f.exists()){
                            // The file is deleted and recreated empty; if the delete fails, the
                            // logged lines stay and go out again with the next upload.
                            boolean dFlag = f.delete();

                            if(dFlag){
                                f.createNewFile();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("error", "uploadLogFile error");
                    }
                }
            }
        };

        new LogUploadTask(callback).execute();
    }

    /**
     * Starts false and is set true by the upload callback; no method here sets it back to false.
     */
    boolean finish = false;

    interface Callback{
        void onReturned(boolean isSuccess);
    }

    /**
     * Posts the log off the main thread and hands a boolean result to the callback.
     */
    class LogUploadTask extends AsyncTask<Void, Void, Boolean>{
        private Callback callback;

        public LogUploadTask(Callback callback){
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... vars) {
            boolean isSuccess = false;
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                String url = "http://platform.example/general/upload_mobile_log?app_key=" + appkey;
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                // The form fields are file_name, carrying sid, and log, carrying the whole file as
                // read at this moment; both are URL-encoded as UTF-8.
                NameValuePair param = new BasicNameValuePair("file_name", "" + sid);
                NameValuePair logPair = new BasicNameValuePair("log", getLogFromFile());
                nvps.add(param);
                nvps.add(logPair);

                HttpPost httpost = new HttpPost(url);
                httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

                HttpResponse response = httpclient.execute(httpost);

                int statusCode = response.getStatusLine().getStatusCode();

                Log.i("###httpPost", "Login form get: " + response.getStatusLine().getStatusCode());
                InputStream is = response.getEntity().getContent();
                // The response body is decoded as GBK, and only its first line is read and parsed.
                InputStreamReader isr = new InputStreamReader(is, "GBK");
                BufferedReader br = new BufferedReader(isr);

                String result = br.readLine();

                // Success needs both HTTP 200 and a JSON status code of 0; any other status, or
                // any exception during the request, yields false.
                if (statusCode == HttpStatus.SC_OK) {
                    isSuccess = getUploadResutl(result);
                }else {
                    isSuccess = false;
                }
                is.close();
            } catch (Exception ex) {
                isSuccess = false;
                Log.d("###FormReviewer", "Upload failed: " + ex.getMessage() + " Stacktrace: " + ex.getStackTrace());
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess){
            callback.onReturned(isSuccess);
        }
    }

    /**
     * Wraps the formatted current time in square brackets to open each log line.
     */
    private String getDateTimeString(){
        Date date = Calendar.getInstance().getTime();

        String dateStr = getFormatedString(date);
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(dateStr);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * 将日期型转换成字符串
     */
    private String getFormatedString(Date date) {
        if (date == null) {
            return "";
        } else {
            // A new SimpleDateFormat is built per call, in the default locale and time zone; the Z
            // field adds the numeric zone offset.
            DateFormat formate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            return formate.format(date);
        }
    }

    private void writeLogToFile(String funid){
        //防止文件建立或读取失败，用catch捕捉错误并打印，也可以throw;
        String logLine = getLogLine(funid);
        try {
            // Mode rw creates the file when it is absent and its directory exists, and seeking to
            // the length appends after the existing content.
            String filePath = logDir.getPath() + File.separator + LOG_FILE_NAME;
            RandomAccessFile randomFile = new RandomAccessFile(filePath, "rw");
            try {
                long fileLength = randomFile.length();
                randomFile.seek(fileLength);
                // writeBytes keeps only the low byte of each char, so each character takes one
                // byte on disk.
                randomFile.writeBytes(logLine);
            } finally {
                randomFile.close();
            }
        } catch (FileNotFoundException e) {
            Log.i("error", "writeLogToFile error: FileNotFoundException");
        } catch (UnsupportedEncodingException e) {
            Log.i("error", "writeLogToFile error: UnsupportedEncodingException");
        } catch (IOException e) {
            Log.i("error", "writeLogToFile error: IOException");
        }
    }

    /**
     * Builds one space-separated line of key:value fields ending in a newline; a null field
     * appears as the text null.
     */
    private String getLogLine(String funid){
        StringBuffer buffer = new StringBuffer();
        buffer.append(getDateTimeString());
        buffer.append(" ");
        buffer.append("funid:");
        buffer.append(funid);
        buffer.append(" ");
        buffer.append("sid:");
        buffer.append(sid);
        buffer.append(" ");
        buffer.append("uuid:");
        buffer.append(uuid);
        buffer.append(" ");
        buffer.append("sysname:");
        buffer.append("Android");
        buffer.append(" ");
        buffer.append("sysver:");
        buffer.append(osver);
        buffer.append(" ");
        buffer.append("appver:");
        buffer.append(appver);
        buffer.append(" ");
        buffer.append("appname:SinaMV");
        buffer.append("\n");
        return buffer.toString();
    }

    /**
     * Rebuilds the file text with a newline after each line, decoding with the platform default
     * charset; a missing or unreadable file yields whatever was read so far, possibly an empty
     * string.
     */
    private String getLogFromFile(){
        StringBuffer buffer = new StringBuffer("");
        //防止文件建立或读取失败，用catch捕捉错误并打印，也可以throw;
        //打开一个InputStream。
        File f = new File(logDir.getPath() + File.separator + LOG_FILE_NAME);

        try {
            FileInputStream inputStream = new FileInputStream(f);
            //读取数据，循环读取
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                buffer.append(line);
                buffer.append("\n");
            }

            //关闭流
            reader.close();
            inputStream.close();

        } catch (FileNotFoundException e) {
            Log.e("error", "getLogFromFile error:FileNotFoundException");
        } catch (IOException e) {
            Log.e("error", "getLogFromFile error");
        }

        return buffer.toString();
    }

    /**
     * Walks result, then status, then code in the response; a missing key or malformed JSON logs
     * an error and returns false.
     */
    private boolean getUploadResutl(String json){
        boolean isSuccess = false;
        try {
            JSONObject response = new JSONObject(json);
            int code = response.getJSONObject("result").getJSONObject("status").getInt("code");

            if(code == 0){
                isSuccess = true;
            }
        } catch (JSONException e) {
            Log.e("error", "getUploadResutl error");
        }

        return isSuccess;
    }
}
