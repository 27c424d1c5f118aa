/*
 * Holds app-wide statics: requestGet hands its result to handler and getVerCode asks
 * mainActivity's package manager, so both fields need setting before those calls.
 */
package com.welvarel.wangwang;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.net.URL;
import java.util.Scanner;

public class Constants {
    public static Activity mainActivity;
    public static Handler handler;
    /** 游戏页面，与 version.php 在同一服务器 */
    public static String web_url = "https://login.vendor.example/apigateway/index.php?platform=wxgame";

    /** 在子线程请求 url，把返回内容作为消息 200 交给 handler；请求失败时不发消息 */
    public static void requestGet(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8")) {
                    // The \\A delimiter matches only at the start of input, so next() returns the
                    // whole body as one token; an empty body throws here and no message is sent.
                    handler.obtainMessage(200, scanner.useDelimiter("\\A").next()).sendToTarget();
                } catch (Exception e) {
                    Log.e("wudx", "requestGet failed: " + e);
                }
            }
        }).start();
    }

    public static int getVerCode() {
        try {
            // Any failure, including an unset mainActivity, yields 0.
            return mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
