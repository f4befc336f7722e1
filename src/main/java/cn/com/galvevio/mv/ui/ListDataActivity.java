/*
 * Base for list screens; each subclass must implement getMoreListData to fetch further items.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;

public abstract class ListDataActivity extends Activity{
    
    public abstract void getMoreListData();
}
