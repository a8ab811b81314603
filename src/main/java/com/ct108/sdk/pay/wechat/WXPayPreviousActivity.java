/*
 * Receives WeChat SDK callbacks delivered by intent and passes payment results to the shared
 * WeChatPayMethod instance. onCreate builds an IWXAPI with the app ID that WeChatPayMethod stored
 * before sending its request, then hands the launching intent to it. onNewIntent does the same for
 * later intents. onResp turns the response code into a result and message, reports them through
 * WeChatPayMethod.wechatpay, then closes the activity.
 */
package com.ct108.sdk.pay.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

public class WXPayPreviousActivity extends Activity implements IWXAPIEventHandler {
	
	public String TAG = "WXPayPreviousActivity";
	private IWXAPI api;
	public String weChatAppID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weChatAppID = WeChatPayMethod.getInstance().getWeChatAppID();
		Log.d(TAG, " msg == "+weChatAppID);
		api = WXAPIFactory.createWXAPI(this, weChatAppID );
		api.handleIntent(getIntent(), this);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent() returns the newest one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
	
	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		//微信App返回结果，5为支付类型的响应
		if (resp.getType() == 5) {
			Log.d(TAG, "errStr=" + resp.errStr + ";code=" + resp.errCode);
			int result = -1;		
		    try{
		    	String msg = "支付成功";
		        // Codes map as 0 to 0 for success, -1 to -1 for failure and -2 to -4 for cancel;
		        // for example, a user cancel arrives as errCode -2 and is reported as -4 with
		        // "支付取消".
		        if (resp.errCode == 0) {
		        	result = 0;
		        	msg = "支付成功";
		        }
		        else if (resp.errCode == -1) {
		        	result = -1;
		        	msg = "支付失败";
		        }
		        else if (resp.errCode == -2) {
		        	result = -4;
		        	msg = "支付取消";
		        }
		        WeChatPayMethod.wechatpay.onPayCallback(result,
		        		msg,
		        	new HashMap<String,Object>());		    	
		    }catch(Exception ex){
		        // Any exception from the callback is logged here, so finish() below still runs.
		        Log.e(TAG,"return payresult failed",ex);
		    }	
		}
		// Runs for every response type, so the activity also closes on responses that are not
		// payments.
		finish();
	}
}
