/*
 * Stand-in for QQ's SDK (com.tencent.tauth), which no registry serves: QQ sign-in is a sign-in service
 * and is not rebuilt. login() asks QQ's sign-in screen for a result (request code 11101);
 * onActivityResultData() reads QQ's answer, the JSON in the extra "response", from the returned intent.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class Tencent {
    private static final int REQUEST_LOGIN = 11101;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent("com.tencent.qq.LOGIN").setPackage("com.tencent.mobileqq")
                .putExtra("appid", appId).putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } catch (RuntimeException e) {
            listener.onError(new UiError(-1, String.valueOf(e), null));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra("response");
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            try {
                listener.onComplete(new JSONObject(response));
            } catch (Exception e) {
                listener.onError(new UiError(-4, String.valueOf(e), response));
            }
        }
        return true;
    }
}
