/*
 * Downloads an installer package for JavaScript and hands it to the system installer. download
 * derives a cache path from the URL's last segment and fetches the file on a background thread
 * behind a non-cancelable progress dialog. It then posts back to the main thread to dismiss the
 * dialog and open the file. On Android O and later it first checks the unknown-sources install
 * permission and requests it if needed. A refusal sends the user to the settings screen, and
 * onActivityResult opens the package when that screen returns OK. The fileSavePath field links the
 * download to these later callbacks.
 */
package com.privetor.nativemodule.dowloadmodule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.io.File;

public class DownloadModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Written by each download call and read by the permission and activity-result callbacks, so a
     * newer download replaces the path they will open.
     */
    private String fileSavePath = "";
    private int PERMS_REQUEST_CODE_INSTALL = 1;

    /**
     * Any denied entry marks the request as refused. The user is then sent to the unknown-sources
     * settings screen with INSTALL_PERMISS_CODE, and onActivityResult finishes the install. The
     * package is opened here only when every entry is granted and a path is known.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean allPermissionGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                allPermissionGranted = allPermissionGranted && granted;
            }

            if (!allPermissionGranted) {
                //权限拒绝, 跳转到应用权限页面
                Toast.makeText(getCurrentActivity(), "请打开安装权限", Toast.LENGTH_SHORT).show();
                Uri packageURI = Uri.parse("package:" + getCurrentActivity().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                getCurrentActivity().startActivityForResult(intent, INSTALL_PERMISS_CODE);
                return false;
            }

            if (!TextUtils.isEmpty(fileSavePath)) {
                openAPK(fileSavePath, getCurrentActivity());
            }

            return true;
        }
    };


    public DownloadModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here is what routes the settings screen's result back into onActivityResult.
        reactContext.addActivityEventListener(this);
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Request code for the settings screen; onActivityResult acts only on this value.
     */
    private int INSTALL_PERMISS_CODE = 2;

    @ReactMethod
    public void download(String uri) {
        Activity currentActivity = this.getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        // Set before the thread starts so that the posted callback and the later permission
        // callbacks read the same path.
        fileSavePath = getSaveFilePath(uri);


        final ProgressDialog progressDialog = new ProgressDialog(currentActivity);
        progressDialog.show();
        // Non-cancelable so the dialog stays up until the main-thread callback dismisses it after
        // the transfer ends.
        progressDialog.setCancelable(false);

        progressDialog.setMessage("正在下载中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean downloaded = HttpConnectionUtil.downloadFile(uri, fileSavePath);
                // Dialog and installer calls must run on the main thread, so the result is posted
                // through the main-looper handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (!downloaded) {
                            Toast.makeText(currentActivity, "下载失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // canRequestPackageInstalls and the install permission prompt exist only
                        // from Android O; earlier versions open the package directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            //先判断是否有安装未知来源应用的权限
                            boolean installAllowed = currentActivity.getPackageManager().canRequestPackageInstalls();
                            if (installAllowed) {
                                openAPK(fileSavePath, currentActivity);
                            } else {
                               String[] permissions = new String[] {android.Manifest.permission.REQUEST_INSTALL_PACKAGES};
                               // An activity of neither type gets no request, and nothing is
                               // opened.
                               if (currentActivity instanceof ReactActivity) {
                                   ((ReactActivity) currentActivity).requestPermissions(permissions, PERMS_REQUEST_CODE_INSTALL, listener);
                               } else if (currentActivity instanceof PermissionAwareActivity) {
                                   ((PermissionAwareActivity) currentActivity).requestPermissions(permissions, PERMS_REQUEST_CODE_INSTALL, listener);
                               }
                            }
                        } else {
                            openAPK(fileSavePath, currentActivity);
                        }

                    }
                });
            }
        }).start();
    }

    public static String getSaveFilePath(String downloadUrl) {
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length());
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.chezhibao.logistics/cache/" + fileName;
    }


    /**
     * HttpConnectionUtil treats the save path as a directory, so this rebuilds that nested path by
     * appending the last segment again: .../cache/v2.apk becomes .../cache/v2.apk/v2.apk. From
     * Android N a FileProvider content URI with a read grant is used, because exposing file URIs
     * to other apps throws there; older versions use a plain file URI.
     */
    private void openAPK(String savePath, Activity context) {
        String fileName = savePath.substring(savePath.lastIndexOf("/") + 1, savePath.length());
        File file = new File(savePath + "/" + fileName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(context, "com.chezhibao.logistics.local.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(file);
        }

        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }


    @Override
    public String getName() {
        return "DownloadModule";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only a successful return from the unknown-sources settings screen opens the stored
        // package.
        if (requestCode == INSTALL_PERMISS_CODE&& resultCode == Activity.RESULT_OK) {
            openAPK(fileSavePath, getCurrentActivity());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
