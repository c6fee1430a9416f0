/*
 * Tests ApplicationTools after launching it from the manifest's launcher intent before every test,
 * covering its static accessors, the channel meta-data and its track token, version info, the
 * two-permission check and request, the back key, and DownApk. Robolectric shadows control the
 * package manager, permissions, toasts, logs and started activities, and a loopback HTTP server
 * serves the download.
 */
package com.priletec.ads;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ApplicationToolsTest {
    private Application app;
    private ApplicationTools activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher activity is no longer ApplicationTools.
        assertEquals(ApplicationTools.class.getName(), launcher.getComponent().getClassName());
        // setup drives the activity through create, start and resume, after which getInstance
        // returns this object.
        activity = Robolectric.buildActivity(ApplicationTools.class, launcher).setup().get();
    }

    @Test
    public void startHandsOutTheActivity() {
        assertSame(activity, ApplicationTools.getInstance());
    }

    @Test
    public void channelAndTrackComeFromTheManifest() {
        assertEquals("huawei", ApplicationTools.getChannelName());
        assertEquals("26u7aea", ApplicationTools.getChannelTrack());
    }

    @Test
    public void unknownChannelGetsTheDefaultTokenAndNoMetaDataGivesEmpty() {
        // Editing the shadow's stored package info changes the meta-data ApplicationTools reads on
        // its next call.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The match on the channel name is case-sensitive, so "Huawei" falls back to the default
        // token.
        info.metaData.putString("CHANNEL_NAME", "Huawei");
        assertEquals("to2wz0b", ApplicationTools.getChannelTrack());
        info.metaData = null;
        assertEquals("", ApplicationTools.getChannelName());
        assertEquals("to2wz0b", ApplicationTools.getChannelTrack());
    }

    @Test
    public void versionComesFromTheManifest() {
        assertEquals("1.0", ApplicationTools.getVersionName());
        assertEquals(1, ApplicationTools.getVersionCode());
    }

    @Test
    public void permissionNeedsBothGranted() {
        assertFalse(ApplicationTools.CkeckPermission());
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // One granted permission is not enough; only after the second does the check pass.
        assertFalse(ApplicationTools.CkeckPermission());
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        assertTrue(ApplicationTools.CkeckPermission());
    }

    @Test
    public void requestAsksForBothWhenEitherIsMissingAndLogsTheAnswer() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_EXTERNAL_STORAGE);
        ApplicationTools.RequestPermission();
        // With both granted no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        // Missing either permission makes the request ask for both, in this order, under one
        // request code.
        ApplicationTools.RequestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ApplicationTools.REQUEST_READ_PHONE_STATE, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // A denied entry in the answer produces the log line checked below.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("permission is not granted after requested！", lastLog(ApplicationTools.TAG));
    }

    @Test
    public void firstBackPressShowsTheToast() {
        // The first press is consumed and only shows the toast, while the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downApkDownloadsTheFileAndOpensTheInstaller() throws Exception {
        byte[] apk = {1, 2, 3, 4, 5};
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/new.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.createContext("/missing.apk", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            activity.DownApk(base + "/missing.apk");
            // The download runs on its own thread, so the test polls the log rather than checking
            // right after the call.
            assertTrue(waitFor(() -> lastLog("DownLoadApk")).startsWith("download failed"));
            assertNull(shadowOf(app).getNextStartedActivity());

            activity.DownApk(base + "/new.apk");
            Intent installer = waitFor(() -> shadowOf(app).getNextStartedActivity());
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            // The authority is the package name plus .fileprovider, as DownLoadApk builds it.
            assertEquals("content://com.dk.lucky.link.puzzle.onnect.fileprovider/apk/update.apk", installer.getData().toString());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags());
            // The saved file must hold exactly the bytes the server sent.
            assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalFilesDir(null), "update.apk").toPath()));
        } finally {
            server.stop(0);
        }
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns the newest message for the tag, or null if nothing was logged under it.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Polls up to 200 times with a 50 ms sleep before each try, so it waits about 10 seconds at
     * most and returns the first non-null value, or null on timeout. LaunchApp reuses it.
     */
    static <T> T waitFor(Callable<T> poll) throws Exception {
        T value = null;
        for (int i = 0; i < 200 && value == null; i++) {
            Thread.sleep(50);
            value = poll.call();
        }
        return value;
    }
}
