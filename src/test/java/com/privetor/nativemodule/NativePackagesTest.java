/*
 * Checks NativePackages from React Native's side: seven modules in a fixed order and no view
 * managers. It also checks that ToastModule shows the given text and duration. DeviceInfoModule
 * must give the manifest's version name 2.5.0 through a callback and return version code 250 and
 * the device id from synchronous methods. The device id must be equal across module instances, and
 * a deviceToken constant must exist.
 */
package com.privetor.nativemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import com.facebook.react.bridge.JavaModuleWrapper;
import com.facebook.react.bridge.ModuleHolder;
import com.privetor.nativemodule.deviceinfomodule.DeviceInfoModule;
import com.privetor.nativemodule.toastmodule.ToastModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativePackagesTest {

    @Test
    public void handsReactNativeTheSevenModulesAndNoViewManagers() {
        ReactHost host = new ReactHost();
        // ReactHost keys modules by getName in a LinkedHashMap, so this also fixes the order in
        // which createNativeModules returns them.
        assertEquals(Arrays.asList("ToastModule", "PayModule", "ImageModule", "BDLocationModule", "DeviceInfoModule",
                "DownloadModule", "OssModule"), new ArrayList<>(host.modules.keySet()));
        assertTrue(new NativePackages().createViewManagers(host.context).isEmpty());
    }

    @Test
    public void toastShowsTheMessage() {
        ToastModule toast = new ReactHost().module("ToastModule");
        toast.show("已保存", Toast.LENGTH_LONG);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void deviceInfoGivesTheManifestsVersionTheDeviceIdAndTheDeviceToken() throws InterruptedException {
        DeviceInfoModule deviceInfo = new ReactHost().module("DeviceInfoModule");
        ReactHost.Calls versionName = new ReactHost.Calls();
        deviceInfo.getVersionName(versionName);
        assertEquals(Arrays.asList("2.5.0"), versionName.values);
        // the bridge gives JavaScript what a method returns only when the method is a synchronous one
        Map<String, String> types = new HashMap<>();
        // JavaModuleWrapper builds the method table that the bridge sends to JavaScript; each
        // descriptor holds a method's name and its kind, such as sync.
        for (Object method : new JavaModuleWrapper(null, "DeviceInfoModule", new ModuleHolder(deviceInfo)).getMethodDescriptors()) {
            types.put(ReflectionHelpers.getField(method, "name"), ReflectionHelpers.getField(method, "type"));
        }
        assertEquals("sync", types.get("getVersionCode"));
        assertEquals("sync", types.get("getDeviceId"));
        assertEquals(250, deviceInfo.getVersionCode());
        // Two separate hosts give the same id, so it does not change from one module instance to
        // the next.
        assertEquals(deviceInfo.getDeviceId(), new ReactHost().<DeviceInfoModule>module("DeviceInfoModule").getDeviceId());
        // Only the presence of the key is checked, not its value.
        assertTrue(deviceInfo.getConstants().containsKey("deviceToken"));
    }
}
