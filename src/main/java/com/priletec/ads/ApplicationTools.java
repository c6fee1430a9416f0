/*
 * An Activity that publishes itself through a static field in onCreate, so static helpers can
 * reach a Context without an instance. Those helpers read the CHANNEL_NAME manifest meta-data and
 * map it to a tracking code, report the version name and code, and check or request the
 * phone-state and external-storage read permissions. Every static helper dereferences mContext, so
 * onCreate must run before any of them is called. The back key becomes a two-press exit: a first
 * press shows a toast, and a second within two seconds ends the process.
 */
package com.priletec.ads;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dk.lucky.link.puzzle.onnect.DownLoadApk;
import com.dk.lucky.link.puzzle.onnect.UnityPlayerActivity;

public class ApplicationTools extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Holds the most recently created instance; each static helper below reads it.
     */
    public static ApplicationTools mContext; //上下文
    public static final String TAG = "g-power";
    public String chanelName = "Huawei";
    /**
     * Request code sent with the permission request and checked in onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_PHONE_STATE = 1;
    // 记录再按下返回键时
    private long exitTime = 0;

    /**
     * Returns the stored instance typed as a plain Object, and logs at error level on every call.
     */
    public static Object getInstance(){
        Log.e(TAG, "getInstance");
        return mContext;
    }

    //获取上下文
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so anything the superclass runs during creation that
        // reaches the static helpers finds it already set.
        mContext = this;
        super.onCreate(savedInstanceState);
    }

    /**
     * Maps the channel name to a fixed track code with a case-sensitive String switch. An empty
     * name, whether from missing meta-data or a failed lookup, or any unlisted name gets the
     * default code.
     */
    public static String getChannelTrack() {
        String track = "";
        String channelName = getChannelName();

        // getChannelName never returns null, which a switch on a String requires.
        switch (channelName) {
            case "cn_3839": {
                track = "2h2kxo9";
                break;
            }
            case "meizu": {
                track = "euwwf9j";
                break;
            }
            case "taptap": {
                track = "338p9o0";
                break;
            }
            case "oppo": {
                track = "g4qezeb";
                break;
            }
            case "vivo": {
                track = "6htfj10";
                break;
            }
            case "yingyongbao": { //应用宝
                track = "kk11o2l";
                break;
            }
            case "huawei": {
                track = "26u7aea";
                break;
            }
            case "xiaomi": {
                track = "rko6erp";
                break;
            }
            case "360": {
                track = "q31w4li";
                break;
            }
            default: {
                track = "to2wz0b";
            }
        }
        return track;
    }

    //获取渠道包名
    public static String getChannelName() {
        // GET_META_DATA returns the manifest meta-data bundle. Any exception, including the one
        // raised when no bundle is declared, is caught and logged, and "" is returned.
        ApplicationTools context = mContext;
        String channelName = "";
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle.getString("CHANNEL_NAME") != null) {
                channelName = bundle.getString("CHANNEL_NAME");
            }
        } catch (Exception e) {
            Log.e("===", "readValueFromManifest: " + e);
            e.printStackTrace();
        }
        return channelName;
    }

    //下载新版本
    public void DownApk(String url) {
        // Hands the URL and the stored instance to DownLoadApk; the created object is not kept
        // here.
        new DownLoadApk(mContext, url);
    }

    /**
     * Always returns an empty string.
     */
    public static String getName() {
        return "";
    }

    //检查权限
    public static boolean CkeckPermission() {
        Log.e(TAG, "start Ckeck Permission !");
        boolean permission = false;
        int phoneStatePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        int storagePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (phoneStatePermission ==
                PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
            permission = true;
        } else {
            permission = false;
        }
        return permission;
    }

    //申请权限
    public static void RequestPermission() {
        Log.e(TAG, "start RequestPermission !");
        int phoneStatePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        int storagePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (phoneStatePermission !=
                PackageManager.PERMISSION_GRANTED || storagePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mContext,
                    new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    REQUEST_READ_PHONE_STATE);
        }
    }

    /**
     * android6.0以上请求权限回调
     *
     * @param requestCode  请求码
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is cancelled, is skipped. Only the first
        // entry is checked, which matches READ_PHONE_STATE in the requested array, so the storage
        // result is not logged.
        if (requestCode == REQUEST_READ_PHONE_STATE && grantResults.length > 0) {//这里请求码相对应
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//已经允许该权限

                Log.e(TAG, "permission is granted after requested！");
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {//不允许

                Log.e(TAG, "permission is not granted after requested！");
            } else {
                Log.e(TAG, "permission is not granted after requested！");
            }
        }
    }

    // 获取当前应用程序的版本名称
    public static synchronized String getVersionName() {
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 获取当前应用程序的版本号
    public static synchronized int getVersionCode() {
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // 如果两次按键时间间隔大于2秒，则不退出
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();

                // 将系统当前时间记录,方便下次与返回按键时时间做差
                exitTime = System.currentTimeMillis();
            } else {
                // 结束activity
                finish();
                // Terminates the whole process after finish(), not just this activity.
                System.exit(0);
            }
            // Returning true consumes the back press, so the superclass never sees it; other keys
            // and key-up events go to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
