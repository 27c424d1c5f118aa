/*
 * Robolectric tests that start MainActivityJslh against a local HTTP server on a free port, then
 * check page loading, the version check and APK download, link handling, the back-button prompt,
 * and both QQ and WeChat sign-in reaching the WebView. Work on background threads from requestGet
 * and download is awaited by polling, and main-looper work runs by idling the shadow looper.
 */
package com.welvarel.wangwang.jslh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.welvarel.wangwang.Constants;
import com.welvarel.wangwang.jslh.wxapi.WXEntryActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJslhTest {
    /**
     * Maps request paths to response bodies; tests fill it before a request, and any path missing
     * here is answered 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;
    private String base;
    private ActivityController<MainActivityJslh> controller;
    private MainActivityJslh activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            // A length of -1 means no body for the 404 case; a 200 sends the exact length, which
            // DownloadUtil uses for its percentage.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // setup() runs create, start and resume, so the WebView has already loaded its first URL
        // when each test begins.
        controller = Robolectric.buildActivity(MainActivityJslh.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 seconds, idling the main looper each round
     * so posted messages and toasts run; the final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves {"version":N,"url":base+file}, fetches it through requestGet, and waits for a "wudx"
     * log line starting with "version compare"; the log is cleared first so a line from an earlier
     * call cannot end the wait. Returns null when no dialog was shown.
     */
    private AlertDialog versionAnswer(int version, String file) throws Exception {
        served.put("/version.php", ("{\"version\":" + version + ",\"url\":\"" + base + file + "\"}").getBytes());
        ShadowLog.clear();
        Constants.requestGet(base + "/version.php");
        waitFor(() -> ShadowLog.getLogsForTag("wudx").stream().anyMatch(l -> l.msg.startsWith("version compare")));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Plays WeChat's part: sends its answer to the app as WeChat does and starts the screen it opens. */
    private boolean wxAnswer(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "C0DE";
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // resp.toBundle has already written errCode and code; the token marks the bundle as a
        // message for the SDK on the receiving side.
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        args.targetPkgName = activity.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        // Overriding getPackageName makes the message carry WeChat's package as its sender.
        MMessageActV2.send(new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The intent that send() started is replayed into a new WXEntryActivity; isFinishing()
        // tells whether it closed itself after handling the answer.
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().isFinishing();
    }

    @Test
    public void startLoadsTheGamePageWithTheChannelAndCloseDestroysIt() {
        // The channel read through ChannelUtil is expected to be "official" here and is appended
        // to web_url.
        assertEquals(Constants.web_url + "&channel=official", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("appFuns") instanceof JsCallAndroid);
        controller.destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
        served.put("/jslh.apk", "apk bytes".getBytes());
        // Version 2 must count as newer and version 1 as not, as the next test shows.
        AlertDialog dialog = versionAnswer(2, "/jslh.apk");
        assertEquals("版本升级", shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
        // Saved under the "download" folder of external storage, named after the URL's last path
        // segment.
        File saved = new File(Environment.getExternalStorageDirectory(), "download/jslh.apk");
        assertEquals("apk bytes", new String(Files.readAllBytes(saved.toPath())));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the package's file provider rather than a file
        // path.
        assertEquals("content://com.welvarel.wangwang.jslh.fileprovider/download/jslh.apk", installer.getDataString());
    }

    @Test
    public void failedDownloadAndVersionNotNewer() throws Exception {
        assertNull(versionAnswer(1, "/jslh.apk"));
        // /missing.apk is not in served, so the server answers 404, getInputStream throws, and
        // onDownloadFailed leads to the failure toast.
        click(versionAnswer(2, "/missing.apk"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void httpLinksLoadAndOtherSchemesDoNot() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An http or https link loads in the same WebView and is reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://login.vendor.example/game.html"));
        assertEquals("https://login.vendor.example/game.html", shadowOf(webView).getLastLoadedUrl());
        // Other schemes are reported as handled too but load nothing, so the last URL stays the
        // game page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/business"));
        assertEquals("https://login.vendor.example/game.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void qqLoginPassesQqAnswerToThePage() {
        new JsCallAndroid().qqLogin();
        // qqLogin passes ConstantsJslh.main, so QQ's request shows up as started for a result on
        // this activity.
        Intent qq = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("all", qq.getStringExtra("scope"));
        // A canceled result reaches BaseUiListener.onCancel, so no script runs.
        shadowOf(activity).receiveResult(qq, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        // An OK result is parsed as JSON and handed to onComplete, which embeds the object's text
        // in the callback script.
        shadowOf(activity).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("response", "{\"openid\":\"A1\"}"));
        assertEquals("javascript:app_qqLogin_callback('{\"openid\":\"A1\"}')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void backAsksBeforeClosing() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wxLoginSendsAuthAndPassesTheCodeAndImeiToThePage() {
        // With the permission granted and a device ID set, getIMEI returns that ID instead of an
        // empty string.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        IWXAPI api = ConstantsJslh.api;
        Object[] sent = new Object[1];
        // The proxy records the first argument of each call into sent[0] and forwards the call to
        // the real api.
        ConstantsJslh.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, params) -> method.invoke(api, sent[0] = params[0]));
        new JsCallAndroid().wxLogin();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent[0]).scope);
        // An ERR_OK answer should make the entry screen pass the code and device ID to the page
        // and then finish.
        assertTrue(wxAnswer(BaseResp.ErrCode.ERR_OK));
        assertEquals("javascript:app_wxLogin_callback('{\"code\":\"C0DE\",\"imei\":\"860000000000001\"}')",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void cancelledWxLoginClosesWithoutCallback() {
        // A cancelled answer still closes the entry screen but evaluates no script.
        assertTrue(wxAnswer(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }
}
