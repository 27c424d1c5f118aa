/*
 * Hosts the game page in a WebView and wires it to native services: a JsCallAndroid bridge, QQ and
 * WeChat SDK handles, and Alipay interception of page navigations. onCreate publishes this
 * activity, the WebView, the SDK handles and the handler through static fields of Constants and
 * ConstantsJslh so other classes can reach them. It also starts a self-update flow. A version
 * reply reaching the handler as message 200 may open the update dialog, startDownload reports
 * progress back through the same handler, and a finished download is passed to openAPK to launch
 * the package installer. The handler runs on the main thread, so all dialog and toast work happens
 * there.
 */
package com.welvarel.wangwang.jslh;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.welvarel.wangwang.Constants;
import com.welvarel.wangwang.DownloadUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;

import org.json.JSONObject;

/**
 * Entry screen of this package. Most of its state is mirrored into static fields, so only one live
 * instance is expected at a time.
 */
public class MainActivityJslh extends AppCompatActivity {

    private static final String APP_CACHE_DIRNAME = "/webcache";

    private WebView webView;
    /**
     * Created in startDownload. Handler cases 10001 to 10003 dereference it, so those messages
     * must only arrive after a download has started.
     */
    ProgressDialog progressDialog;

    /** 申请外部存储权限码 */
    public static final int EXTERNAL_STORAGE_REQ_CODE = 10 ;
    private IWXAPI api;

    private IUiListener mIUiListener;
    private Tencent mTencent;
    private Activity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_jslh);

        mContext = this;
        // exit() later finishes the activity through this static reference rather than through
        // this.
        ConstantsJslh.main = this;
        Constants.mainActivity = this;
        regToQQ();
        regToWx();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = findViewById(R.id.webView);
        ConstantsJslh.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JsCallAndroid methods under the global name appFuns. This only works
        // because JavaScript was enabled on the line above.
        webView.addJavascriptInterface(new JsCallAndroid(), "appFuns");

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAllowFileAccess(true);
        String cacheDirPath = getFilesDir().getAbsolutePath()+APP_CACHE_DIRNAME;
        Log.i("wudx", "cacheDirPath:"+cacheDirPath);
        String cacheDirPath2= getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        Log.i("wudx", "cacheDirPath2:"+cacheDirPath2);
        String databaseDirPath= getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        // The database path and the app cache path both point at the private "cache" directory
        // returned by getDir.
        webView.getSettings().setDatabasePath(cacheDirPath2);
        webView.getSettings().setAppCachePath(cacheDirPath2);

        webView.getSettings().setAppCacheEnabled(true);
        // The handler is published before the version request is sent, so a reply posted through
        // Constants.handler is processed by case 200 below.
        Constants.handler = handler;
        String url ="https://login.vendor.example/apigateway/version.php?platform=wxgame&channel=";
        Constants.requestGet(url);

        // Every http(s) navigation goes through Alipay's interceptor first, so payment pages can
        // hand off to the installed payment app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //只处理 http(s) 链接，其余链接不加载
                if (url.startsWith("http") || url.startsWith("https")) {
                    //构建PayTask 对象
                    PayTask alipay = new PayTask(MainActivityJslh.this);
                    //调用手机跳转，返回值为true代表使用手机支付宝进行的支付
                    boolean result = alipay.payInterceptorWithUrl(url, true,new H5PayCallback() {
                        // The return URL is loaded back into the same WebView after payment
                        // finishes.
                        @Override
                        public void onPayResult(final H5PayResultModel result) {
                            // 支付结果解析运行在非ui线程内，所以对于webview的调用需要回归到主线程
                            final String url = result.getReturnUrl();
                            // An empty return URL means there is no page to go back to, so nothing
                            // is loaded.
                            if (!TextUtils.isEmpty(url)) {
                                MainActivityJslh.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.loadUrl(url);
                                    }
                                });
                            }
                        }
                    });

                    //不是支付链接时，直接加载该页面
                    if(!result){
                        // A false result means the URL is not a payment page, so it is loaded
                        // here. Returning true below stops the WebView from also loading it by
                        // itself.
                        view.loadUrl(url);
                    }
                    return true;
                }

                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
        });

        String channel = ChannelUtil.getChannel(mContext);
        // The channel is appended with "&", so web_url is expected to already carry a query
        // string. For example, a base of "X?a=1" and a channel of "c1" load "X?a=1&channel=c1".
        webView.loadUrl(Constants.web_url+"&channel="+channel);
    }


    private void regToWx() {
        // The true flag asks the WeChat SDK to check the app signature. The handle is then
        // registered and shared through ConstantsJslh.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        //将应用的appId注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");
        ConstantsJslh.api = api;
    }

    private void regToQQ() {
        // Uses the application context so the Tencent instance does not hold this activity. It is
        // shared through ConstantsJslh for use elsewhere.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        ConstantsJslh.mTencent = mTencent;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // QQ SDK 的请求码
        if (requestCode == 11101) {
            // The QQ SDK parses the returned data itself and reports the outcome to a fresh
            // BaseUiListener.
            Tencent.onActivityResultData(requestCode, resultCode, data, new BaseUiListener());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (webView != null) {
            // Child views are removed before destroy(). Any error from destroy() is ignored so
            // teardown finishes and the field is still cleared.
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {

            }
            webView = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Back presses never navigate the WebView history; they always show the exit confirmation.
        exit();
    }

    private void exit() {
        new AlertDialog.Builder(this)
                .setTitle("退出")
                .setMessage("是否退出游戏?")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Finishes whichever activity onCreate last stored in
                                // ConstantsJslh.main.
                                ConstantsJslh.main.finish();
                            }
                        })
                .setNegativeButton("取消",null).show();
    }


    /**
     * The permission request is asynchronous and the dialog is shown right away, so the user may
     * confirm the download before answering the permission prompt.
     */
    private void showUpdateDialog(final String downloadUrl) {
        // 写入权限检查
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//检查是否有写存储卡的权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQ_CODE);//请求写存储卡的权限
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so it closes only through a button. "取消" closes it
        // without downloading.
        builder.setTitle("版本升级")
                .setCancelable(false)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage("全新版本上线，推荐您更新版本，\n更多玩法，更多福利第一时间体验！")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startDownload(downloadUrl);

                            }
                        })
                .setNegativeButton("取消",null);
        AlertDialog dialog =  builder.create();
        dialog.show();
    }

    private void startDownload(String downloadUrl) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载新版本");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Download callbacks do no UI work themselves. They post messages to the handler so the
        // progress dialog is touched only on the main thread.
        DownloadUtil.get().download(downloadUrl, "download", new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess( String filePath) {
                Message msg = Message.obtain();
                msg.obj = filePath;
                msg.what = 10001;
                // Message 10001 carries the saved file path, which openAPK uses.
                handler.sendMessage(msg);
            }

            @Override
            public void onDownloading(int progress) {
                Message msg = Message.obtain();
                msg.obj = progress;
                msg.what = 10003;
                // The progress value is boxed as an Integer. ProgressDialog keeps its default
                // maximum of 100, so the value is shown as a percentage.
                handler.sendMessage(msg);
            }

            @Override
            public void onDownloadFailed(Exception e) {
                Log.e("wudx", "download failed", e);
                // Failure sends no payload. The handler only closes the dialog and shows a toast.
                handler.sendEmptyMessage(10002);
            }
        });
    }

    /**
     * Created without a Looper argument, so it binds to the thread constructing the activity, the
     * main thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {

                case 200:{//服务端版本信息返回
                    try {
                        String result = (String) msg.obj;
                        Log.i("wudx", "version callback:"+result);
                        JSONObject versionInfo = new JSONObject(result);
                        // getInt throws if "version" is missing or not numeric, and the catch
                        // below then ignores the reply. For example, a local version of 5 and a
                        // server version of 6 show the dialog, while 6 against 6 does nothing.
                        int serverVersion =versionInfo.getInt("version");
                        Log.i("wudx", "version compare: my:"+Constants.getVerCode()+" server:"+ serverVersion);
                        if (Constants.getVerCode()<serverVersion) {
                            showUpdateDialog(versionInfo.getString("url"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }break;
                case 10001:{//下载完成
                    progressDialog.dismiss();
                    Toast.makeText(MainActivityJslh.this,"下载完成", Toast.LENGTH_LONG).show();
                    String filePath = (String) msg.obj;
                    openAPK(filePath);
                }break;
                case 10002:{//下载失败
                    progressDialog.dismiss();
                    Toast.makeText(MainActivityJslh.this,"下载失败", Toast.LENGTH_LONG).show();
                }break;
                case 10003:{//下载进度
                    // The cast relies on onDownloading having stored an Integer in obj.
                    progressDialog.setProgress((Integer)msg.obj);
                }break;
                default:break;
            }
        }
    };


    /**
     * From Android N onward, the file is exposed through a content URI from FileProvider with
     * temporary read permission. The authority string must match a provider declared for the app.
     * Older versions use a plain file URI.
     */
    private void openAPK(String filePath) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        //7.0以上规则改变 打开方式不一样
        Uri u;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //这个获取到的就是我们要安装的apk
                u = FileProvider.getUriForFile(mContext,
                        "com.welvarel.wangwang.jslh.fileprovider", new File(filePath));
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE,
                        true);
            } else {
                File apk = new File(filePath);
                installIntent.setAction(Intent.ACTION_VIEW);
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                u = Uri.fromFile(apk);
            }

            // The package-archive MIME type routes the intent to the system installer.
            installIntent.setDataAndType(u, "application/vnd.android.package-archive");
            startActivity(installIntent);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
