/*
 * Wraps IabHelper in-app billing and reports every outcome to a BillingListener as a result
 * string, optionally with a SKU. Callers register SKUs with addItemType, then call startSetup; on
 * success it queries inventory. Inventory reports owned non-consumables one by one, and
 * consumables are consumed one at a time through consumeList. The chain ends with END_INVENTORY or
 * FAILED_INVENTORY. A purchase completes only after the host activity forwards onActivityResult to
 * handleActivityResult. The helper callbacks share async_skuID, consumeList and the retry
 * counters, so only one purchase or consume should be in flight.
 */
package com.norneren.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.norneren.common.billing.util.IabHelper;
import com.norneren.common.billing.util.IabResult;
import com.norneren.common.billing.util.Inventory;
import com.norneren.common.billing.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingInterface {
	
	/**
	 * Result strings are the first argument of BillingListener.Call; ASYNC_OPERATION_FAILED is
	 * sent with an empty value whenever starting an IabHelper call throws.
	 */
	public final static String ASYNC_OPERATION_FAILED = "ASYNC_OPERATION_FAILED";
	public final static String RESULT_SUPPORT_OK = "SUPPORT_OK";
	public final static String RESULT_SUPPORT_NOT = "SUPPORT_NOT";
	public final static String RESULT_PURCHASE_SUCCESS = "PURCHASE_SUCCESS";
	public final static String RESULT_PURCHASE_FAILED = "PURCHASE_FAILED";
	public final static String RESULT_PURCHASE_USER_CANCELED = "RESULT_PURCHASE_USER_CANCELED";
	public final static String RESULT_PURCHASE_ALREADY_OWNED = "RESULT_PURCHASE_ALREADY_OWNED";
	public final static String RESULT_SUCCESS_INVENTORY = "SUCCESS_INVENTORY";
	public final static String RESULT_FAILED_INVENTORY = "FAILED_INVENTORY";
	public final static String RESULT_END_INVENTORY = "END_INVENTORY";

	public static BillingInterface currentInstance;
	
    // request code for the purchase flow
    public static final int RC_REQUEST = 10001;
    
    /**
     * Counts consecutive consume failures of the SKU in _lastConsumeId; each inventory pass that
     * starts a consume resets it to zero.
     */
    private int _consumeTryCount;
    private String _lastConsumeId;
    
    Context context;
    Activity act;
    Handler _handler;
    
	private BillingListener _billingListener;
	IabHelper mHelper;

	/** 商品種類管理 */
	private Map<String, Boolean> _itemTypeList = new HashMap<String, Boolean>();
	/**
	 * Purchases waiting to be consumed; the head is consumed next, and failed consumes are
	 * appended again.
	 */
	private ArrayList<Purchase> consumeList = new ArrayList<Purchase>();
	
	/**
	 * SKU of the most recently started purchase or consume, used when the purchase callback
	 * receives a null Purchase.
	 */
	private String async_skuID = "";
	
	boolean isDebug = false;
	static final String TAG = BillingInterface.class.getName();
	
	/** コンストラクタ
	 * */
	public BillingInterface(Context context, Activity act, Handler handler, BillingListener billingListener)
	{
		this.context = context;
		this.act = act;
		this._handler = handler;
		this._billingListener = billingListener;
		isDebug = false;
	}
	
	/**
	 * Only the first registration of a SKU counts, so a later call with a different flag is
	 * ignored; registration must come before inventory to affect consumption.
	 */
	public void addItemType(String sku_id, boolean isConsume)
	{
		if  (!_itemTypeList.containsKey(sku_id)) {
			_itemTypeList.put(sku_id, isConsume);
		}
	}
	
	/**
	 * Any existing helper is disposed first, so setup can be repeated; inventory is queried only
	 * after SUPPORT_OK.
	 */
	public void startSetup(String public_key)
	{
		if (mHelper != null) dispose();
		
        String base64EncodedPublicKey = public_key;
        
        // ライセンスキー
        mHelper = new IabHelper(context, base64EncodedPublicKey);
        
        // Logcatにデバッグメッセージが流れます
        mHelper.enableDebugLogging(isDebug, TAG);
        // ライブラリをセットアップ
        DebugLog("セットアップ開始");
        try {
        
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    DebugLog("セットアップ完了レスポンス");
                    if (!result.isSuccess()) {
                        // 支払いをサポートしていない場合のエラー処理
                        DebugLogWarn("支払いセットアップに失敗 " + result);
                        _billingListener.Call(RESULT_SUPPORT_NOT);
                        return;
                    } else {
                    	_billingListener.Call(RESULT_SUPPORT_OK);
                    	DebugLog("セットアップ成功 ");
                    }
    
                    // インベントリ問い合わせ
                    inventoryAsync();
                }
            });
        
        } catch (Exception e) {
        	DebugLog("セットアップ発行時エラー" + e.toString());
        	_billingListener.Call(ASYNC_OPERATION_FAILED, "");
        }
	}
	
	/**
	 * mHelper is cleared even when dispose throws, so handleActivityResult returns false
	 * afterwards.
	 */
	public void dispose()
	{
		try {
			if  (mHelper != null) mHelper.dispose();
		} catch (Exception e) {
        	DebugLog("Dispose 発行時エラー" + e.toString());
			_billingListener.Call(ASYNC_OPERATION_FAILED, "");
		}
        mHelper = null;
	}
	
	// インベントリ問い合わせリスナ
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog("アイテム照会終了");
            if (result.isFailure()) {
                // エラー処理
                DebugLogWarn("アイテム照会失敗 " + result);
            	_billingListener.Call(RESULT_FAILED_INVENTORY);
            } else {
            	DebugLog("アイテム照会成功");
            	
            	// Non-consumables are reported as SUCCESS_INVENTORY with their SKU; the first
            	// consumable starts a consume and the rest are queued.
            	List<Purchase> list = inventory.getAllPurchases();
            	
            	Boolean isSendConsume = false;
            	for (Purchase item : list) {
            		
            		Boolean isConsume = false;
            		
            		String skuID_inInventory = item.getSku();
            		if (_itemTypeList.containsKey(skuID_inInventory)) {
            			isConsume = _itemTypeList.get(skuID_inInventory);
            		}
            		
            		DebugLog("イベントリ[" + skuID_inInventory + "] isConsume=" + isConsume);
            		
            		if (!isConsume) {
            			_billingListener.Call(RESULT_SUCCESS_INVENTORY, skuID_inInventory);
            		}
            		else {
            			// 消費要求は一つずつ送り、残りは消費リストへ積む
            			if  (isSendConsume == false) {
            				DebugLog("[" + skuID_inInventory + "]を消費する");
            				// The retry counters restart for each inventory pass that begins a
            				// consume chain.
            				_consumeTryCount = 0;
            				_lastConsumeId = "";
            				_consume(inventory.getPurchase(skuID_inInventory));
            				isSendConsume = true;
            			}
            			else {
            				DebugLog("[" + skuID_inInventory + "]を消費リストへ追加");
                        	consumeList.add(inventory.getPurchase(skuID_inInventory));
            			}
            		}
            	}
            	
            	// When a consume was started, END_INVENTORY comes from mConsumeFinishedListener
            	// once the queue empties.
            	if (isSendConsume == false) {
            		_billingListener.Call(RESULT_END_INVENTORY,"");
            	}
            }
        }
    };

    // 支払いリスナ
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            DebugLog("購入完了: " + result + ", purchase: " + purchase);
            String skuID = async_skuID;
            // purchaseがnullの場合は購入開始時のSKUを使う
            if (purchase != null)
            {
            	skuID = purchase.getSku();
            }
            
            if (result.isFailure()) {
                // エラー処理
                DebugLogWarn("購入エラー: " + result);
                // Response -1005 becomes USER_CANCELED, 7 becomes ALREADY_OWNED, and any other
                // failure becomes PURCHASE_FAILED, each sent with the SKU.
                if (result.getResponse() == -1005)
                {
                  	_billingListener.Call(RESULT_PURCHASE_USER_CANCELED,skuID);
                }
                else if(result.getResponse() == 7)
                {
                	mHelper.handleActivityResult(0, 0, null);
                	DebugLog("↑ already owned 戻ってきて、asyncが戻らないのでこちらから解除する。");
                  	_billingListener.Call(RESULT_PURCHASE_ALREADY_OWNED,skuID);
                }
                else
                {
                  	_billingListener.Call(RESULT_PURCHASE_FAILED,skuID);
                }
                
                return;
            } else {
                DebugLog("購入成功");
              	_billingListener.Call(RESULT_PURCHASE_SUCCESS,skuID); 
            }
        }
    };
    
    // 消費リスナ
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog("消費終了. Purchase: " + purchase + ", result: " + result.isSuccess());

            // 消費に失敗したときは消費リストへ戻して再試行する
            if  (!result.isSuccess()) {
            	if  (purchase != null) {
            		consumeList.add(purchase);
            		
            		// If the same SKU keeps failing, its first failure leaves the count at 0
            		// because _lastConsumeId differs, and later failures raise it to 1, 2 and so
            		// on; the seventh failure reaches 6 and ends the chain. Failures that
            		// alternate between SKUs never raise it.
            		if  (purchase.getSku().equals(_lastConsumeId)) {
            			_consumeTryCount++;
            		}
            		_lastConsumeId = purchase.getSku();
            		
            		if  (_consumeTryCount > 5) {
            			// 同じアイテムの再試行が5回を超えた場合はここで処理を止める
                		_billingListener.Call(RESULT_FAILED_INVENTORY,"");
                		return;
            		}
            	}
            }

            // Both success and a re-queued failure continue with the queue head; the item is
            // removed after consumeAsync is issued, so a re-queued failure is retried once the
            // items ahead of it finish.
            if  (consumeList.size() > 0) {
            	// 一つずつ消費する
            	_consume(consumeList.get(0));
            	consumeList.remove(0);
            }
            else {
                // 少し待ってからハンドラ経由で終了を通知する
            	try
            	{
            		Thread.sleep(100);
            	}
            	catch(Exception ee){
            		
            	}
                // END_INVENTORY is delivered on the thread of _handler rather than this callback's
                // thread.
                _handler.post(new Runnable() {
                    public void run() {
                    	_billingListener.Call(RESULT_END_INVENTORY,"");
                    }
                });
            }
            
        }
    };
    
    /**
     * インベントリを問い合わせる
     *  完了すると　mGotInventoryListenerのonQueryInventoryFinishedが呼ばれる。
     * */
    void inventoryAsync()
    {
		// インベントリ
		try {
			mHelper.queryInventoryAsync(false, mGotInventoryListener);
		} catch (Exception e) {
        	DebugLog("インベントリ問い合わせ発行時エラー" + e.toString());
			_billingListener.Call(ASYNC_OPERATION_FAILED, "");
		}
    }
    
    
    public void purchase(String sku_id)
    {
    	// The previous SKU is kept so that a failed launch leaves async_skuID unchanged; the
    	// result arrives through mPurchaseFinishedListener.
    	String tmpID = async_skuID;
    	
		// 課金関係
		try {
			// アシンクオペレーションをセット
        	async_skuID = sku_id;
			// 支払いリクエスト開始
			mHelper.launchPurchaseFlow(act, sku_id , RC_REQUEST, mPurchaseFinishedListener);
		} catch (Exception e) {
        	DebugLog("購入発行時エラー" + e.toString());
			// アシンクオペレーションを元に戻す。
        	async_skuID = tmpID;
			_billingListener.Call(ASYNC_OPERATION_FAILED, "");
		}
    }

    /**
     * 消費を実行
     * */
    void _consume(Purchase purchase)
    {
    	// Saves and restores async_skuID the same way purchase does; the consume listener removes
    	// the list head after this returns, even when it failed.
    	String tmpID = async_skuID;
    	try
    	{
    		// アシンクオペレーションをセット
    		async_skuID = purchase.getSku();
    		// 消費リクエスト
    		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    	}
    	catch (Exception e) {
        	DebugLog("消費発行時エラー" + e.toString());
    		// アシンクオペレーションを元に戻す。
        	async_skuID = tmpID;
    		_billingListener.Call(ASYNC_OPERATION_FAILED, "");
    	}

    }
    
	   /**
	    * The host activity must pass onActivityResult here; this returns false when no helper
	    * exists, otherwise IabHelper's answer.
	    */
	   public Boolean  handleActivityResult(int requestCode, int resultCode, Intent data)
	   {
		   if (mHelper != null)
		   {
		      return mHelper.handleActivityResult(requestCode, resultCode, data);
		   }
		   else
		   {
			   return false;
		   }
	   }
	   
	   public void DebugLog(String msg)
	   {
		   if (isDebug) {
		   	Log.d(TAG, "BillingInterface:" + msg);
		   }
	   }
	   private void DebugLogWarn(String msg)
	   {
		   if (isDebug) {
		   	Log.w(TAG, "BillingInterface:" + msg);
		   }
	   }
	   
	 /**
	  * Needs startSetup to have run without a later dispose, since mHelper is dereferenced
	  * unchecked.
	  */
	 public void flagEndAsync()
	 {
		 mHelper.flagEndAsync();
	 }
	 
	// 購入フローで使うアクティビティを差し替える
	public void setActivity(Activity act)
	{
		// Only purchases launched after this call use the new activity.
		this.act = act;
	}
}
