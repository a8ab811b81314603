/*
 * Base class for a payment way. doPay asks the subclass for the order arguments
 * (getPayArgumentInfo) and for the completion callback (onPayedCallback). It then posts those
 * arguments form-encoded to ConfigReader's pay_url on a new thread and hands the parsed answer to
 * that callback on the main looper. onPayed forwards a final result to the PayResponse given to
 * the constructor. The other abstract methods mirror Activity lifecycle and init calls that each
 * subclass must implement.
 */
package com.ct108.sdk.pay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ct108.sdk.common.ConfigReader;
import com.ct108.sdk.user.MCallBack;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 支付方式的基类
 */
public abstract class PayMethod {
	public String TAG = "PayMethod";
	private PayCenter.PayResponse responseCallback;

	public PayMethod(Context context, PayCenter.PayResponse responseCallback) {
		this.responseCallback = responseCallback;
	}

	/**
	 * Creates the order on the pay server off the main thread, and hands the answer to
	 * onPayedCallback on the main thread.
	 */
	public void doPay(Hashtable<String, String> mapData) {
		// Both are obtained on the calling thread before the worker starts, so subclasses build
		// the arguments and the callback there, not on the worker.
		final PayArgumentInfo args = getPayArgumentInfo(mapData);
		final MCallBack callBack = onPayedCallback();
		new Thread() {
			@Override
			public void run() {
				// Stays -1 whenever any step throws, because result is assigned last. An answer
				// that has msg but no result still ends with -1 and the catch's message.
				int result = -1;
				String msg;
				final HashMap<String, Object> data = new HashMap<String, Object>();
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> arg : args.args.entrySet()) {
						// Each key and value is URL-encoded in UTF-8 and joined with &. For
						// example, way_op_name "a b" plus x "1" gives way_op_name=a+b&x=1. A null
						// value, which AddExtArg allows, makes encode throw and so goes to the
						// catch.
						body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(arg.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(arg.getValue(), "UTF-8"));
					}
					URLConnection conn = new URL(ConfigReader.getInstance().getPayUrl()).openConnection();
					// For an HTTP URL, writing to the output stream turns the request into a POST.
					// Reading the input stream afterwards sends it and waits for the answer.
					conn.setDoOutput(true);
					conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
					JSONObject answer = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
					JSONObject answerData = answer.optJSONObject("data");
					if (answerData != null) {
						for (Iterator<String> keys = answerData.keys(); keys.hasNext();) {
							String key = keys.next();
							// Each data entry is stored by key. If a later step throws, entries
							// already copied stay in data and still reach the callback alongside
							// result -1.
							data.put(key, answerData.getString(key));
						}
					}
					msg = answer.getString("msg");
					result = answer.getInt("result");
				} catch (Exception e) {
					Log.e(TAG, "create order failed", e);
					// The message carries the exception's text so the failure cause reaches the
					// callback. The result remains -1.
					msg = "创建订单失败: " + e;
				}
				final int finalResult = result;
				final String finalMsg = msg;
				// Posting to a Handler on the main looper makes onCompleted run on the main
				// thread, whatever thread did the network work. The worker thread ends right after
				// posting.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callBack.onCompleted(finalResult, finalMsg, data);
					}
				});
			}
		}.start();
	}

	public void onPayed(int result, String msg, HashMap<String, Object> data) {
		responseCallback.onPayed(result, msg, data);
	}

	/**
	 * Default that subclasses may override to refuse a payment way on this device.
	 */
	public boolean IsSupportPay(Context context) {
		return true;
	}

	public abstract void onCreate(Bundle savedInstanceState);

	public abstract void onStart();

	public abstract void onRestart();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onStop();

	public abstract void onDestroy();

	public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract String getWayOpName();

	public abstract PayArgumentInfo getPayArgumentInfo(Hashtable<String, String> mapData);

	public abstract void InitInActivity(Context context);

	public abstract void InitInApplication(Context context);

	public abstract MCallBack onPayedCallback();
}
