/*
 * Exposes app and device details to JavaScript: a static device token published as a module
 * constant, a per-install identifier kept in shared preferences, the package's version name and
 * code, and a call that closes the current activity and ends the process. Both version lookups go
 * through one helper that turns any lookup failure into null. Each caller maps that null to an
 * empty string or zero.
 */
package com.privetor.nativemodule.deviceinfomodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public class DeviceInfoModule extends ReactContextBaseJavaModule {

    /**
     * Read only when getConstants runs, so it must be set before the bridge collects constants;
     * while it is null, the exported constant is null.
     */
    public static String deviceToken = null;


    public DeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final HashMap<String, Object> constants = new HashMap<>();

        constants.put("deviceToken", deviceToken);
        return constants;
    }


    /**
     * Runs synchronously and returns the string directly to JavaScript. The preferences file is
     * named after the module. The first call stores a random UUID with apply, and later calls read
     * that same value back until app data is cleared.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getDeviceId() {
        SharedPreferences preferences = getReactApplicationContext().getSharedPreferences(getName(), Context.MODE_PRIVATE);
        String deviceId = preferences.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    @ReactMethod
    public void getVersionName(Callback callback) {
        // Without a callback there is nowhere to send the result, so the lookup is skipped.
        if (callback == null) {
            return;
        }

        PackageInfo pi = getPackageInfo();
        if (pi == null) {
            callback.invoke("");
            return;
        }

        callback.invoke(pi.versionName);
    }

    /**
     * Synchronous as well; a failed package lookup returns 0 rather than throwing to JavaScript.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public int getVersionCode() {
        PackageInfo pi = getPackageInfo();
        if (pi == null) {
            return 0;
        }

        return pi.versionCode;
    }


    /**
     * Does nothing when no activity is attached; otherwise it finishes the activity and then exits
     * the JVM with status 0.
     */
    @ReactMethod
    void finishApp() {
        if (this.getCurrentActivity() != null) {
            this.getCurrentActivity().finish();
            System.exit(0);
        }
    }

    /**
     * Flag 0 asks for the basic PackageInfo only; any exception is printed and becomes null.
     */
    private PackageInfo getPackageInfo() {
        PackageManager packageManager = this.getReactApplicationContext().getPackageManager();
        try {
            return packageManager.getPackageInfo(this.getReactApplicationContext().getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    @Override
    public String getName() {
        return "DeviceInfoModule";
    }
}
