/*
 * Holds a SKU and whether it is consumable; isConsume starts false.
 */
package com.norneren.common.billing;

/** 課金アイテムの情報 */
public class BillingItemDetail {

	public BillingItemDetail(String sku_id)
	{
		skuID = sku_id;
		
	}
	
	public String skuID;
	public boolean isConsume;
}
