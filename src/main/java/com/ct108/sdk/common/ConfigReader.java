/*
 * Lazily builds one shared instance that parses sdkconfig.json from the class path on the first
 * getInstance call, then serves its using_sdk, user_sdk and pay_url entries.
 */
package com.ct108.sdk.common;

import org.json.JSONObject;

import java.util.Scanner;

/**
 * Reads the SDK's settings from the class-path file sdkconfig.json.
 */
public class ConfigReader {
	private static ConfigReader instance;
	private JSONObject config;

	private ConfigReader() {
		try {
			// The \A delimiter makes next() return the whole stream. A missing file, an empty file
			// or invalid JSON escapes getInstance as a RuntimeException, and because instance then
			// stays null, the next call tries again.
			config = new JSONObject(new Scanner(ConfigReader.class.getResourceAsStream("/sdkconfig.json"), "UTF-8")
					.useDelimiter("\\A").next());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized ConfigReader getInstance() {
		if (instance == null) {
			instance = new ConfigReader();
		}
		return instance;
	}

	public String getUsingSDKName() {
		return JSONHelper.getJSONString(config, "using_sdk");
	}

	public JSONObject getUserSDK() {
		return JSONHelper.getJSONObject(config, "user_sdk");
	}

	public String getPayUrl() {
		return JSONHelper.getJSONString(config, "pay_url");
	}
}
