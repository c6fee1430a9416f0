/*
 * Fetches a file from a URL on a new background thread, writes it to update.apk in the app's
 * external files directory, and then asks the system to open it as a package archive through a
 * FileProvider content URI. The constructor starts the work and returns at once. install runs only
 * after download has returned the file, so an IOException from the connection or the write skips
 * it.
 */
package com.dk.lucky.link.puzzle.onnect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK off the main thread into the app's external files folder, then
 * hands it to the system installer. A failed download is logged and starts nothing.
 */
public class DownLoadApk {
    private static final String TAG = "DownLoadApk";

    public DownLoadApk(final Context context, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    install(context, download(url, new File(context.getExternalFilesDir(null), "update.apk")));
                } catch (IOException e) {
                    Log.e(TAG, "download failed: " + url, e);
                }
            }
        }).start();
    }

    private static File download(String url, File apk) throws IOException {
        // For an HTTP error status such as 404, getInputStream throws an IOException, and because
        // it is the first resource opened, the output file is never opened or truncated.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        return apk;
    }

    private static void install(Context context, File apk) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
