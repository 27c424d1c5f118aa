/*
 * Forwards a QQ sign-in result into the page held by ConstantsJslh.webView; an error only goes to
 * the log and a cancel does nothing.
 */
package com.welvarel.wangwang.jslh;

import android.os.Build;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** QQ 登录结果：成功时把 QQ 返回的 JSON 交给页面的 app_qqLogin_callback */
public class BaseUiListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
        final String jsonstr = "javascript:app_qqLogin_callback('" + response + "')";
        // evaluateJavascript exists only from KitKat (API 19), so older systems run the same
        // script through loadUrl.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ConstantsJslh.webView.loadUrl(jsonstr);
        } else {
            ConstantsJslh.webView.evaluateJavascript(jsonstr, null);
        }
    }

    @Override
    public void onError(UiError e) {
        Log.i("devlog", "qq login error:" + e.errorMessage);
    }

    @Override
    public void onCancel() {
    }
}
