/*
 * Implements WeChat as a PayMethod. doPay checks that WeChat is installed and supports the API
 * before passing the order to the base class, and getPayArgumentInfo adds a channel ID from the
 * config and an app ID from the manifest. When the callback returned by onPayedCallback succeeds,
 * it builds a PayReq from the returned fields, marks a payment as in progress and sends the
 * request to WeChat. The result comes either from WXPayPreviousActivity calling onPayCallback, or
 * as a failure when onResume finds the flag still set. Both paths clear the flag and report
 * through onPayed with the stored order number.
 */
package com.ct108.sdk.pay.wechat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ct108.sdk.common.ConfigReader;
import com.ct108.sdk.common.JSONHelper;
import com.ct108.sdk.pay.PayArgumentInfo;
import com.ct108.sdk.pay.PayCenter;
import com.ct108.sdk.pay.PayMethod;
import com.ct108.sdk.user.MCallBack;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * 微信支付方式
 *
 */
public class WeChatPayMethod extends PayMethod {
    /**
     * Set by every constructor call; getInstance and WXPayPreviousActivity use it, so only the
     * most recently built instance receives results.
     */
    public static WeChatPayMethod wechatpay;
    private Context context;
    /**
     * Shared by all instances and created lazily with a null app ID; it is used only for the
     * install and API checks.
     */
    private static IWXAPI api;
    private String clientWeChatAppID;
    private String weChatAppID;

    public WeChatPayMethod(Context context, PayCenter.PayResponse responseCallback) {
        super(context, responseCallback);
        wechatpay = this;
        this.context=context;
    }

    /**
     * True from sendReq until onPayCallback; onResume relies on it to spot a payment that came
     * back without a response.
     */
    private boolean isWeChatPaying = false;

    /**
     * Static and overwritten by each successful order, so onPayCallback attaches the latest order
     * number.
     */
    public static String unionOrderNo;
    MCallBack wechatPayCallback = new MCallBack() {
        @Override
        public void onCompleted(int result, String msg, HashMap<String, Object> data) {
            // On result 0, data holds the order fields under "res_client_" keys, each cast to
            // String and copied into the PayReq. Any other result is passed on as -1 with the
            // original message.
            if (result == 0){
                unionOrderNo = (String) data.get("order_no");
                // This API object is registered with the app ID from the response, not with the
                // one read from the manifest.
                IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);
                msgApi.registerApp((String) data.get("res_client_app_id")); //填写微信appid。
                // Stored so that WXPayPreviousActivity can create its own API object with the same
                // ID.
                weChatAppID = (String) data.get("res_client_app_id");
                PayReq request = new PayReq();
                request.appId = weChatAppID; //填写微信appid。
                request.partnerId = (String) data.get("res_client_partner_id"); //填写微信商户号
                request.prepayId = (String) data.get("res_client_prepay_id"); //预支付ID
                request.packageValue = (String) data.get("res_client_package");
                request.nonceStr = (String) data.get("res_client_nonce_str");//随机串，防重发
                request.timeStamp = (String) data.get("res_client_timestamp");//时间戳，防重发
                request.sign = (String) data.get("res_client_sign");
                // Set before sendReq so that a resume after returning from WeChat can tell that a
                // payment was started.
                isWeChatPaying = true;
                msgApi.sendReq(request);
            } else {
                onPayed(-1, msg, data);
            }
        }
    };

    @Override
    public void doPay(Hashtable<String, String> mapData) {
        // When WeChat is missing, the payment fails at once with -1 and null data, and the base
        // doPay is never called.
        if(isWXAppInstalledAndSupported(context) == false){
            onPayed(-1, "未安装微信或微信版本不支持", null);
        } else {
            super.doPay(mapData);
        }
    }


    /**
     * 获取支付实例
     */
    public static WeChatPayMethod getInstance() {
        return wechatpay;
    }

    public boolean isWXAppInstalledAndSupported(Context context) {
        boolean iswxsupport= false;
        if(api == null) {
            api = WXAPIFactory.createWXAPI(context, null);
        }

        try {
            // Both checks must pass; any exception from the SDK counts as unsupported.
            if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
                iswxsupport = true;
            }else{
                iswxsupport = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            iswxsupport = false;
        }

        return iswxsupport;
    }

    public void onPayCallback(final int result,final String msg,
                              HashMap<String, Object> data) {
        // Clearing the flag first keeps a later onResume from reporting the same payment again as
        // a failure. data must be a mutable map, because "order_no" is put into it.
        isWeChatPaying = false;
        data.put("order_no", unionOrderNo);
        onPayed(result, msg, data);
    }

    public void wechatPayFinished() {
        // If no response has cleared the flag by the time this is called, the payment is reported
        // as -1 with "支付失败".
        if(isWeChatPaying == true) {
            onPayCallback(-1, "支付失败", new HashMap<String, Object>());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        wechatPayFinished();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public String getWayOpName() {
        return "way_wap_weixin_secure";
    }

    @Override
    public PayArgumentInfo getPayArgumentInfo(Hashtable<String, String> mapData) {
        PayArgumentInfo args = new PayArgumentInfo(context, this.getWayOpName(), mapData);
        String pay_channel_id = getWeChatPayChannelId();
        String partner_app_id = getWechatAppid();
        args.AddExtArg("pay_channel_id", pay_channel_id);
        // pay_channel_id is always added, possibly as "". partner_app_id is added only when it is
        // non-null, non-empty and not "null" in any letter case.
        if (partner_app_id != null && !partner_app_id.equalsIgnoreCase("null") && !partner_app_id.equals("")) {
            args.AddExtArg("partner_app_id", partner_app_id);
        }
        return args;
    }

    @Override
    public boolean IsSupportPay(Context context) {
        // The base result is discarded; only the WeChat check decides support.
        super.IsSupportPay(context);
        return isWXAppInstalledAndSupported(context);
    }

    @Override
    public void InitInActivity(Context context) {
    }

    @Override
    public void InitInApplication(Context context) {
    }

    public String getWechatAppid(){
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Read from the manifest meta-data key "wechatappid". Without the package or its meta-data, a
            // toast is shown and the last value read, possibly null, is returned.
            clientWeChatAppID = info.metaData.getString("wechatappid");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(context,"please set the appid in manifest",Toast.LENGTH_LONG).show();
        }
        Log.i("phenix","ID:"+clientWeChatAppID);
        return clientWeChatAppID;
    }

    private String getWeChatPayChannelId() {
        JSONObject wechat = getwechatJson();

        if (wechat == null) {
            // No wechat config section gives an empty channel ID.
            return "";
        } else {
            return JSONHelper.getJSONString(wechat, "pay_channel_id");
        }
    }

    private JSONObject getwechatJson() {
        JSONObject wechat = null;

        //只有使用TCY SDK时才读取微信支付的参数
        String usingSDKName = ConfigReader.getInstance().getUsingSDKName();
        // Only a configured SDK name of "TCY", ignoring case, with a non-null "wechat" entry in
        // the user SDK config yields a section; otherwise null is returned.
        if (usingSDKName.equalsIgnoreCase("TCY")) {
            JSONObject userSdk = ConfigReader.getInstance().getUserSDK();
            if (userSdk != null) {
                if (userSdk.has("wechat")
                        && !userSdk.isNull("wechat")) {
                    wechat = JSONHelper.getJSONObject(userSdk, "wechat");
                }
            }
        }
        return wechat;
    }

    @Override
    public MCallBack onPayedCallback() {
        return wechatPayCallback;
    }


    /**
     * Null until a successful order callback has set it.
     */
    public String getWeChatAppID() {
        return weChatAppID;
    }
}
