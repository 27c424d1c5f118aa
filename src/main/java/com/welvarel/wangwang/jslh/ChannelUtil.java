/*
 * Looks up one manifest meta-data value and never throws, returning an empty string on any miss.
 */
package com.welvarel.wangwang.jslh;

import android.content.Context;
import android.content.pm.PackageManager;

public class ChannelUtil {
    /** 读取 AndroidManifest.xml 中 meta-data CHANNEL 的渠道号 */
    public static String getChannel(Context context) {
        try {
            // metaData is null when the manifest declares none; the resulting exception lands in
            // the catch below.
            Object channel = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get("CHANNEL");
            return channel == null ? "" : channel.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
