/*
 * Registers this app's native bridge modules with React Native. When the bridge asks this package
 * for modules, createNativeModules builds each one around the same ReactApplicationContext. No
 * custom view managers are supplied.
 */
package com.privetor.nativemodule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.privetor.nativemodule.deviceinfomodule.DeviceInfoModule;
import com.privetor.nativemodule.dowloadmodule.DownloadModule;
import com.privetor.nativemodule.imagemodule.ImageModule;
import com.privetor.nativemodule.locationmodule.BaiduLocationModule;
import com.privetor.nativemodule.ossmodule.OssModule;
import com.privetor.nativemodule.paymodule.PayModule;
import com.privetor.nativemodule.toastmodule.ToastModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativePackages implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactContext) {
        // A new list and new module instances are made on every call, so each React context gets
        // its own module objects. JavaScript looks each module up by the name its getName returns.
        List<NativeModule> modules = new ArrayList<>();

        // 模块调用
        modules.add(new ToastModule(reactContext));
        modules.add(new PayModule(reactContext));
        modules.add(new ImageModule(reactContext));
        modules.add(new BaiduLocationModule(reactContext));
        modules.add(new DeviceInfoModule(reactContext));
        modules.add(new DownloadModule(reactContext));
        modules.add(new OssModule(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native UI components are exposed, so an empty immutable list is enough.
        return Collections.emptyList();
    }
}
