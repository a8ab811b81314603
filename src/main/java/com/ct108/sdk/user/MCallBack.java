/*
 * Completion callback that PayMethod.doPay calls on the main thread with the order server's
 * result, message and data.
 */
package com.ct108.sdk.user;

import java.util.HashMap;

public interface MCallBack {
	void onCompleted(int result, String msg, HashMap<String, Object> data);
}
