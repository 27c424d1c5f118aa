/*
 * Handles the WeChat SDK callback for a login request. onCreate builds an IWXAPI and passes it the
 * launching intent, and the SDK then calls onResp on this activity. On success, the auth code and
 * ConstantsJslh.getIMEI() are packed into JSON and handed to a JavaScript callback in the shared
 * ConstantsJslh.webView. Every outcome ends by finishing the activity.
 */
package com.welvarel.wangwang.jslh.wxapi;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.ValueCallback;

import com.welvarel.wangwang.jslh.ConstantsJslh;
import com.welvarel.wangwang.jslh.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    private IWXAPI iwxapi;
    private String unionid;
    private String openid ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        iwxapi = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
        // This must run after iwxapi is assigned, because it dispatches the intent to onReq or
        // onResp.
        iwxapi.handleIntent(getIntent(),this);
    }
    @Override
    public void onReq(BaseReq baseReq) {
    }
    @Override
    public void onResp(BaseResp baseResp) {
        Log.i("devlog","WXEntryActivity onResp:" + baseResp.toString());

        // Denied, cancelled and any other non-OK code only close the activity, so the page is
        // never called back for them.
        switch (baseResp.errCode){
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                try {
                    // The cast assumes a SendAuth response; any other type throws
                    // ClassCastException, which is logged below.
                    String code=((SendAuth.Resp)baseResp).code; //即为所需的code

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code",code);
                    jsonObject.put("imei", ConstantsJslh.getIMEI());

                    Log.i("devlog","code:" + code);

                    // With code "abc" and imei "123", this builds
                    // javascript:app_wxLogin_callback('{"code":"abc","imei":"123"}').
                    final String jsonstr="javascript:app_wxLogin_callback('"+ jsonObject.toString()+"')";

                    // evaluateJavascript exists only from KitKat (API 19), so older devices load
                    // the javascript: URL instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                        ConstantsJslh.webView.loadUrl(jsonstr);
                    }else {
                        ConstantsJslh.webView.evaluateJavascript(jsonstr, new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
                    }
                }catch (Exception e){
                    Log.i("devlog", "xxxxx:" + e.toString());
                }
                // The activity finishes whether or not the script call succeeded.
                finish();
                break;
            default:
                finish();
                break;
        }
    }
    }
