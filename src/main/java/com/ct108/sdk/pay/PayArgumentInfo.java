/*
 * Collects one order's arguments in insertion order, and PayMethod.doPay form-encodes them in that
 * order as the request body.
 */
package com.ct108.sdk.pay;

import android.content.Context;

import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * An order's arguments: the way op name, the game's fields and the ext args.
 */
public class PayArgumentInfo {
	final LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();

	public PayArgumentInfo(Context context, String wayOpName, Hashtable<String, String> mapData) {
		args.put("way_op_name", wayOpName);
		// This runs after the way_op_name put, so a way_op_name key in mapData replaces the given
		// one.
		args.putAll(mapData);
	}

	public void AddExtArg(String key, String value) {
		args.put(key, value);
	}
}
