/*
 * Resolves the launcher activity from the package manager instead of naming it, builds it with the
 * launch intent through create, start and resume, and prints the URL its WebView last loaded.
 */
package com.welvarel.wangwang.jslh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the manifest's launcher activity in Robolectric, the app's host here, and prints the URL its WebView loads. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // and the next line then fails with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welvarel.wangwang.jslh");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("MainActivityJslh shows: " + shadowOf(webView).getLastLoadedUrl());
    }
}
