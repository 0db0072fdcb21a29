/*
 * Tracks which in-app items are unlocked in a JSON object that maps an item key to true. The
 * object is kept in a per-account file in the app's external files directory, and its bytes pass
 * through CipherHelper.Exec with the account bytes on every read and write. The constructor starts
 * a BillingInterface for the pro upgrade; owned-item and inventory results are stored through
 * setKey and every result code is forwarded to the caller's listener. unlock starts a purchase
 * only when _check does not already find the key, and onActivityResult stores the product ID
 * returned from the purchase screen.
 */
package com.seltetor.freemusic.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.seltetor.freemusic.MainApplication;
import com.norneren.common.billing.BillingInterface;
import com.norneren.common.billing.BillingListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * アンロック状態をチェックする
 */
public class UnlockHelper {
    private final String
        TAG = UnlockHelper.class.getName()
      , UTF8 = "UTF-8";

    private Context _context;
    private BillingInterface _billing;

    /**
     * The wrapper listener logs each billing result. Only the code is passed on to the caller,
     * while for already-owned and inventory results the json string first goes to setKey.
     */
    public UnlockHelper(Activity context, String google_key , Handler handler , final BillingListener listener){
        _context = context;
        _billing = new BillingInterface(context, context, handler, new BillingListener() {
            @Override
            public void Call(String code) {
                Log.d(TAG, "BillingInterface:" + code);
                listener.Call(code);
            }

            @Override
            public void Call(String code, String json) {
                Log.d(TAG, "BillingInterface:" + code + "\n" + json);
                switch (code){
                    case "RESULT_PURCHASE_ALREADY_OWNED":
                    case "SUCCESS_INVENTORY":
                        setKey(json);
                        break;
                }
                listener.Call(code);
            }
        });
        _billing.addItemType(BillingHelper.BILLING_ID_UPGRADE_PRO, false);
        _billing.startSetup(google_key);
    }

    /**
     * Returns the first device account whose name matches the email pattern, or a fixed fallback
     * string. The same value names the data file and keys CipherHelper, so it has to stay stable
     * between calls.
     */
    public static String getAccount()
    {	// メールアドレスのアカウントが無ければ固定の文字列を使う
        String account = "a3s2od1psSw";
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(MainApplication.getInstance()).getAccounts();
        for (Account account2 : accounts) {
            if (emailPattern.matcher(account2.name).matches()) {
                account = account2.name;
                break;
            }
        }
        return account;
    }

    /**
     * The file name is the URL-safe Base64 of the account's UTF-8 bytes without line wrapping, so
     * '/' and '+' never appear in it. If encoding throws, the raw account string is used as the
     * name.
     */
    private File _getDataFile()
    {
        String account = getAccount();
        try {
            account = Base64.encodeToString(account.getBytes(UTF8), Base64.URL_SAFE|Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        File datafile = new File(_context.getExternalFilesDir(null), account);
        return datafile;
    }

    /**
     * Reads one byte at a time until read returns 0 or -1 and returns everything read.
     */
    private byte[] _readFileToByte(File file) throws Exception
    {
        byte[] b = new byte[1];
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ( fis.read(b) > 0 ) baos.write(b);
        baos.close();
        fis.close();
        return baos.toByteArray();
    }

    /**
     * 指定したアイテムがすでにアクティブ状態か取得する。
     */
    public boolean isActive(String key){
        // True only when the data file exists, decodes, parses, and maps key to true.
        return _check(key);
    }

    /**
     * 指定したアイテムをアンロックする。
     */
    public void unlock(String key){
        // Does nothing for a key that is already unlocked.
        if (false == _check(key)){
            _billing.purchase(key);
        }
    }

    /**
     * 引数keyのlockがすでにフリーかを確認する
     * @return true(既にフリー),false
     */
    private boolean _check(String key){
        // Any failure while reading, decoding or parsing is logged and gives false, so an
        // unreadable file counts as locked.
        boolean is_find = false;
        File datafile = _getDataFile();
        if (datafile.exists()) {
            JSONObject json = null;
            try {
                byte[] datas = _readFileToByte(datafile);
                CipherHelper.Exec(datas, getAccount().getBytes(UTF8));// 復号化
                json = new JSONObject(new String(datas, UTF8));
                if (false == json.isNull(key)){
                    is_find = json.getBoolean(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return is_find;
    }

    /**
     * Read, modify and write: loads the existing object if it can be read, otherwise starts an
     * empty one, sets key to true and overwrites the whole file. If the old file cannot be parsed,
     * any keys it held are replaced by the new object.
     */
    public void setKey(String key){
        JSONObject json = null;
        File datafile = _getDataFile();
        if (datafile.exists()) {
            try {
                byte[] datas = _readFileToByte(datafile);
                CipherHelper.Exec(datas, getAccount().getBytes(UTF8));// 復号化
                json = new JSONObject(new String(datas, UTF8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (json == null){
            json = new JSONObject();
        }

        try {
            json.put(key, true);

            // jsonをファイルに保存する
            byte[] datas = json.toString().getBytes();
            CipherHelper.Exec(datas, getAccount().getBytes(UTF8));// 暗号化
            ByteArrayInputStream input = new ByteArrayInputStream(datas);
            FileOutputStream output = new FileOutputStream(datafile);

            // Copies the encoded bytes to the file in 256-byte chunks.
            byte[] buf = new byte[256];

            int len;
            while((len = input.read(buf)) != -1){
                output.write(buf, 0, len);
            }

            // outputは後始末しとかないとダメ
            output.flush();
            output.close();
        } catch (Exception e){
            e.printStackTrace();
        }

        Log.d(TAG, "json save complete");
    }

    public void flagEndAsync(){
        _billing.flagEndAsync();
    }

    /**
     * アクティビティを設定する
     *
     * @param act 新しいアクティビティ
     */
    public void setActivity(Activity act)
    {
        _billing.setActivity(act);
    }

    /**
     * アクティビティ終了時の処理。
     */
    public String onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Returns the purchased product ID, or null when nothing was recorded.
        String ret = null;
        switch (requestCode) {
            // Only request code 10001 is handled; any other request code returns null.
            case 10001:
                // Runs before the extras are checked, so it happens even when the result carries
                // no data.
                flagEndAsync();

                if (returnedIntent == null || returnedIntent.getExtras() == null) {
                    break;
                }

                for (String key : returnedIntent.getExtras().keySet()) {
                    Log.d(TAG, "\t" + key);
                }

                // Response codes 0 and 7 both record the item. The productId is taken from the
                // INAPP_PURCHASE_DATA JSON, then stored and returned; a parse failure leaves the
                // result null.
                if (returnedIntent.getExtras().containsKey("RESPONSE_CODE")) {
                    switch ((int) returnedIntent.getExtras().getInt("RESPONSE_CODE")) {
                        case 0:
                        case 7://要求商品をすでに所有している
                            if (returnedIntent.getExtras().containsKey("INAPP_PURCHASE_DATA")) {
                                try {
                                    JSONObject json = new JSONObject(returnedIntent.getExtras().getString("INAPP_PURCHASE_DATA"));
                                    setKey(json.getString("productId"));
                                    ret = json.getString("productId");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
                break;
        }
        return ret;
    }

}
