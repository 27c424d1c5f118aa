/*
 * Downloads one file on a new background thread and reports to an OnDownloadListener: a percentage
 * after each chunk written, then the saved absolute path, or the exception from whichever step
 * failed. The single instance from get() keeps no state, so downloads started together each run on
 * their own thread. Every listener callback runs on that worker thread, not the main thread.
 */
package com.welvarel.wangwang;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil {
    private static final DownloadUtil downloadUtil = new DownloadUtil();

    public static DownloadUtil get() {
        return downloadUtil;
    }

    /** 在子线程把 url 下载到手机外部存储的 saveDir 文件夹，文件名取 url 路径的最后一段 */
    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URLConnection conn = new URL(url).openConnection();
                    File dir = new File(Environment.getExternalStorageDirectory(), saveDir);
                    dir.mkdirs();
                    // getPath() leaves out the query string, so a URL ending in /app.apk?v=2 is
                    // saved as app.apk.
                    String path = conn.getURL().getPath();
                    File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
                    long total = conn.getContentLength();
                    long sum = 0;
                    byte[] buf = new byte[8192];
                    try (InputStream is = conn.getInputStream(); OutputStream fos = new FileOutputStream(file)) {
                        for (int len; (len = is.read(buf)) != -1; ) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // getContentLength is -1 when the server sends no length, so progress
                            // then stays 0; with a known length, 4096 of 8192 bytes gives 409600 /
                            // 8192 = 50, and the long arithmetic keeps sum * 100 from overflowing.
                            listener.onDownloading(total > 0 ? (int) (sum * 100 / total) : 0);
                        }
                    }
                    // Reached only after try-with-resources has closed both streams, so the file
                    // is fully written when success is reported.
                    listener.onDownloadSuccess(file.getAbsolutePath());
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                }
            }
        }).start();
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(String filePath);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
