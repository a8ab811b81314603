// Stand-in of the WeChat SDK: WeChat is there when the package manager knows com.tencent.mm. It never
// answers by itself; handleIntent reads an answer from the extras wx_resp_type, _errcode and _errstr.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.lang.reflect.Field;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			private String registeredAppId = appId;

			@Override
			public boolean registerApp(String appId) {
				registeredAppId = appId;
				return isWXAppInstalled();
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				Intent intent = new Intent().setPackage("com.tencent.mm").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					for (Field field : req.getClass().getFields()) {
						intent.putExtra(field.getName(), (String) field.get(req));
					}
				} catch (IllegalAccessException e) {
					return false;
				}
				context.startActivity(intent.putExtra("registeredAppId", registeredAppId));
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra("wx_resp_type")) {
					return false;
				}
				BaseResp resp = new BaseResp(intent.getIntExtra("wx_resp_type", 0));
				resp.errCode = intent.getIntExtra("wx_resp_errcode", 0);
				resp.errStr = intent.getStringExtra("wx_resp_errstr");
				handler.onResp(resp);
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean isWXAppSupportAPI() {
				// This stub treats any installed WeChat as supporting the API, whereas the real
				// SDK also checks the API level that the installed WeChat supports.
				return isWXAppInstalled();
			}
		};
	}
}
