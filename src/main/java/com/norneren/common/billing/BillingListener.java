/*
 * Receives BillingInterface result strings, with a SKU or empty value where given.
 */
package com.norneren.common.billing;

//非同期処理の結果を受け取るリスナー。
public interface BillingListener {

	public void Call(String result);
	public void Call(String result,String value);
}
