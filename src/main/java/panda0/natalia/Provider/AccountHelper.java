/*
 * Reads and writes key/value rows through a content provider at a fixed content URI. save first
 * calls query to learn whether the key already has a row, then either updates that row's value or
 * inserts a new key/value pair, and its boolean result tells which path ran.
 */
package panda0.natalia.Provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class AccountHelper {
    private String TAG = "SdkInvoker";
    private AccountHelper instance;

    public AccountHelper() {
    
    }
    
    /**
     * Creates an AccountHelper on the first call made on this object and returns that same object
     * on later calls; the cache lives in this object's own field.
     */
    public AccountHelper getInstance(){
        if (instance == null){
            instance = new AccountHelper();
        }
        
        return instance;
    }
    
    /**
     * The last row whose key is select_key, or null when there is none. Read errors are logged
     * and also give null.
     */
    public AccountData query(Context context,String select_key){
       ContentResolver resolver = context.getContentResolver();
       String url = "content://com.zenravio.s80.provider_data";
       Uri uri = Uri.parse(url);
       
       // Selects rows whose key column equals select_key, which is passed as a bound argument
       // rather than written into the selection text.
       Cursor cursor = resolver.query(uri, null, "key=?", new String[] {select_key}, null);
       Log.i(TAG, "开始查询...");
       
       AccountData instance = null;
       try {
           if (cursor.getCount()>0){
               // When several rows share the key, moving to the last one makes the last row win.
               cursor.moveToLast();
               instance = new AccountData();
               
               // Columns are read by position (0 as id, 1 as key, 2 as value), so the provider's
               // column order must match.
               instance.setId(cursor.getInt(0));
               instance.setKey(cursor.getString(1));
               instance.setValue(cursor.getString(2));
               Log.i(TAG, "查询结果     " + instance.toString());
           }
       } catch (Exception e){
           e.printStackTrace();
       } finally {
           if (cursor != null) {
               cursor.close();
        }
       }
       
        return instance;
    }
    
    public boolean save(Context context,String key,String value){
        ContentResolver resolver = context.getContentResolver();
        String url = "content://com.zenravio.s80.provider_data";
        Uri uri = Uri.parse(url);
        
        // Updates the key's row when it exists, else inserts one.
        AccountData data = query(context,key);
        
        if (data != null){
            //更新逻辑
            ContentValues values = new ContentValues();
            values.put("value", value);
            
            resolver.update(uri, values, "key=?", new String[] {key});
            // true means an existing row was updated; false below means a new row was inserted.
            return true;
        } else{
            //插入逻辑
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            
            resolver.insert(uri, values); 
            return false;
        }
        
    }
    
    public void delete(){
        
    }

}
