/*
 * Robolectric tests of WeChatPayMethod against a fresh PayServer per test and the stub WeChat SDK,
 * where WeChat counts as installed once the shadow package manager knows com.tencent.mm. pay()
 * installs WeChat, starts doPay and polls the main looper until WeChat is launched or a result
 * arrives. WeChat's answers are faked by building WXPayPreviousActivity with the wx_resp_type and
 * wx_resp_errcode extras that the stub's handleIntent reads. results logs every PayResponse call
 * as "result msg", so duplicate or missing reports are visible.
 */
package com.ct108.sdk.pay.wechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ct108.sdk.pay.PayCenter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayMethodTest {
	private Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * One entry per onPayed call. lastData keeps only the data of the latest call.
	 */
	private List<String> results = new ArrayList<String>();
	private HashMap<String, Object> lastData;
	private WeChatPayMethod method = new WeChatPayMethod(app, new PayCenter.PayResponse() {
		@Override
		public void onPayed(int result, String msg, HashMap<String, Object> data) {
			results.add(result + " " + msg);
			lastData = data;
		}
	});

	@Before
	public void setUp() throws Exception {
		server = PayServer.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private Intent pay() throws InterruptedException {
		installWeChat();
		method.doPay(new Hashtable<String, String>());
		// Polls up to 200 times, 25 ms apart (about 5 s), because doPay answers from a worker
		// thread and idle() runs what it posted to the main looper. Returns the launched WeChat
		// intent, or null once a result arrived or time ran out.
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				return started;
			}
		}
		return null;
	}

	/**
	 * create() alone runs the activity's onCreate with the given answer extras. No further
	 * lifecycle steps are driven.
	 */
	private ActivityController<WXPayPreviousActivity> answer(int type, int errCode) {
		return Robolectric.buildActivity(WXPayPreviousActivity.class, new Intent()
				.putExtra("wx_resp_type", type).putExtra("wx_resp_errcode", errCode)).create();
	}

	@Test
	public void payByWeChatSendsTheServersPrepaidOrderToWeChat() throws Exception {
		long orders = PayServer.orders.get();
		Intent weChat = pay();

		assertEquals("wx0000000000000000", weChat.getStringExtra("appId"));
		assertEquals("1900000109", weChat.getStringExtra("partnerId"));
		assertTrue(weChat.getStringExtra("prepayId").startsWith("wx"));
		// The server counter rising by exactly one shows a single order was posted. results is
		// still empty because no WeChat answer has been faked.
		assertEquals(orders + 1, PayServer.orders.get());
		assertTrue(results.isEmpty());
	}

	@Test
	public void withoutWeChatThePaymentFailsAndNoOrderIsSent() throws Exception {
		long orders = PayServer.orders.get();
		// WeChat is not installed in this test, so the failure must arrive without any request
		// reaching the server.
		method.doPay(new Hashtable<String, String>());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("-1 未安装微信或微信版本不支持"), results);
		assertEquals(orders, PayServer.orders.get());
	}

	@Test
	public void weChatPayIsOfferedOnlyWhenWeChatIsInstalled() {
		assertFalse(method.IsSupportPay(app));
		installWeChat();
		assertTrue(method.IsSupportPay(app));
	}

	@Test
	public void theServerRefusesAnOrderWhoseManifestAppIdIsNull() throws Exception {
		// Sets the manifest meta-data wechatappid to the text NULL. The server's "missing" message
		// then reaches the game with result -1, and WeChat is never launched.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("wechatappid", "NULL");

		assertNull(pay());
		assertEquals(Arrays.asList("-1 partner_app_id is missing"), results);
	}

	@Test
	public void withoutMetaDataTheUserIsToldToSetTheAppId() throws Exception {
		// With no meta-data at all, nothing is launched and a toast asks for the app id instead.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;

		assertNull(pay());
		assertEquals("please set the appid in manifest", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everyAnswerFinishesAndOnlyThePayResultReachesTheGameOnce() throws Exception {
		pay();
		// Both answers must finish the activity, but only the type 5 (payment) answer may reach
		// the game. The later onResume must not add a second report.
		assertTrue(answer(1, 0).get().isFinishing());
		assertTrue(answer(5, 0).get().isFinishing());
		method.onResume();

		assertEquals(Arrays.asList("0 支付成功"), results);
		// The reported order_no must equal the static WeChatPayMethod.unionOrderNo and must not be
		// null.
		assertEquals(WeChatPayMethod.unionOrderNo, lastData.get("order_no"));
		assertNotNull(lastData.get("order_no"));
	}

	@Test
	public void anAnswerToTheRunningActivityGoesThroughOnNewIntent() throws Exception {
		pay();
		// Built without answer extras, the activity stays open, and the answer then arrives
		// through newIntent.
		ActivityController<WXPayPreviousActivity> controller = Robolectric.buildActivity(WXPayPreviousActivity.class).create();
		assertFalse(controller.get().isFinishing());
		controller.newIntent(new Intent().putExtra("wx_resp_type", 5).putExtra("wx_resp_errcode", -2));

		assertEquals(Arrays.asList("-4 支付取消"), results);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void comingBackWithoutAnAnswerReportsAFailureOnce() throws Exception {
		pay();
		// Two resumes without any answer must yield exactly one failure report.
		method.onResume();
		method.onResume();

		assertEquals(Arrays.asList("-1 支付失败"), results);
	}
}
