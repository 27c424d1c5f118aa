/*
 * Exposes two methods to the page's JavaScript; each only starts a sign-in, and the answer reaches
 * the page later through the SDK's callbacks.
 */
package com.welvarel.wangwang.jslh;

import android.webkit.JavascriptInterface;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/** 页面通过 appFuns 调用的方法 */
public class JsCallAndroid {
    @JavascriptInterface
    public void wxLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        ConstantsJslh.api.sendReq(req);
    }

    @JavascriptInterface
    public void qqLogin() {
        ConstantsJslh.mTencent.login(ConstantsJslh.main, "all", new BaseUiListener());
    }
}
