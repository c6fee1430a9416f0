/*
 * Starts the activity named by the manifest's launcher intent, prints what each ApplicationTools
 * accessor returns, and only when the url system property is set calls DownApk and reports
 * whatever activity the download starts.
 */
package com.priletec.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android launches the manifest's launcher activity, then the game's scripts call it.
 * Run with mvn -q test -Dtest=LaunchApp, and -Durl=... to download and install an update.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is looked up by name from the intent, so a launcher that is not an Activity
        // fails here with a ClassCastException.
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        System.out.println("getInstance: " + ApplicationTools.getInstance());
        System.out.println("getChannelName: " + ApplicationTools.getChannelName());
        System.out.println("getChannelTrack: " + ApplicationTools.getChannelTrack());
        System.out.println("getVersionName: " + ApplicationTools.getVersionName());
        System.out.println("getVersionCode: " + ApplicationTools.getVersionCode());
        System.out.println("CkeckPermission: " + ApplicationTools.CkeckPermission());
        // getProperty returns null when -Durl is absent, which skips the download.
        String url = System.getProperty("url");
        if (url != null) {
            ((ApplicationTools) ApplicationTools.getInstance()).DownApk(url);
            // waitFor gives up after about 10 seconds and yields null, printed as nothing. A
            // failed download starts no activity, so it ends this way.
            Intent started = ApplicationToolsTest.waitFor(() -> shadowOf(app).getNextStartedActivity());
            System.out.println("DownApk(" + url + ") started: " + (started == null ? "nothing" : started + " " + started.getData()));
        }
    }
}
