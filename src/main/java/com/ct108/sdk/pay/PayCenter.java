/*
 * Declares only the callback through which a payment's result code, message and data reach the
 * game.
 */
package com.ct108.sdk.pay;

import java.util.HashMap;

public class PayCenter {
	/**
	 * The game's callback for the result of a payment.
	 */
	public interface PayResponse {
		/**
		 * PayMethod.onPayed is the only caller shown, and it passes its arguments through
		 * unchanged.
		 */
		void onPayed(int result, String msg, HashMap<String, Object> data);
	}
}
