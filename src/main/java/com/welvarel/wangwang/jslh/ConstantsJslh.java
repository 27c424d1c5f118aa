/*
 * Shares the jslh screen's sign-in state as statics: the activity, its WebView, and the WeChat and
 * QQ SDK handles.
 */
package com.welvarel.wangwang.jslh;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

public class ConstantsJslh {
    public static MainActivityJslh main;
    public static WebView webView;
    public static IWXAPI api;
    public static Tencent mTencent;

    /** 手机的设备号；手机拒绝时为空串，登录回调照样送到页面 */
    public static String getIMEI() {
        try {
            // main must be set first; otherwise the NullPointerException is caught as well and the
            // result is empty.
            TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }
}
