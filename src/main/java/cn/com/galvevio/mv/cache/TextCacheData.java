/*
 * Cache entry that holds an arbitrary UI object for a URL, keyed by the MD5 string of that URL,
 * with an expiry date that stays null until set.
 */
package cn.com.galvevio.mv.cache;

import cn.com.galvevio.mv.util.MVUtils;

import java.util.Date;

public class TextCacheData extends CacheData {
    public Object uiData;
    public Date expireDate;

    public TextCacheData(String url, Object uiData){
        // The inherited uid comes from the URL, so equal URLs give equal keys.
        this.uid = MVUtils.getMD5String(url);
        this.url = url;
        this.uiData = uiData;
    }

    public Object getUiData() {
        return uiData;
    }

    public void setUiData(Object uiData) {
        this.uiData = uiData;
    }

    @Override
    public Date getExpireDate(){
        return this.expireDate;
    }

    @Override
    public void setExpireDate(Date expireDate){
        this.expireDate = expireDate;
    }
}
