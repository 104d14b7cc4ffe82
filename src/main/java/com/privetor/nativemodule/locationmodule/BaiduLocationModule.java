/*
 * Bridges a native location client to JavaScript. startLocation builds a fresh high-accuracy
 * client wired to the shared listener and starts it. The listener turns an error-free fix into a
 * JSON string and hands it to the pending JS callback. The client and the callback are instance
 * fields that both paths read and write.
 */
package com.privetor.nativemodule.locationmodule;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * React Native module registered as "BDLocationModule". Each startLocation call from JS replaces
 * both the client and the callback, so only the latest caller receives a fix. A bridge callback
 * takes one call only, so that caller receives the next fix alone.
 */
public class BaiduLocationModule extends ReactContextBaseJavaModule {

    public AMapLocationClient mLocationClient;
    private Callback locationCallback;
    /**
     * A fix with a non-zero error code, or a null location, is dropped without calling JS. The
     * pending callback then stays set until a later good fix arrives.
     */
    public AMapLocationListener myListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {

            if (mLocationClient != null && location != null && location.getErrorCode() == 0) {
                // Locating is started again on every good fix, even when no callback is waiting.
                mLocationClient.startLocation();
                if (locationCallback != null) {
                    Map<String, Object> m = new HashMap<String, Object>();
                    m.put("city", location.getCity());
                    m.put("latitude", location.getLatitude());
                    m.put("longitude", location.getLongitude());
                    JSONObject locationJson = new JSONObject(m);
                    // JS receives a string such as {"city":"…","latitude":30.2,"longitude":120.1},
                    // built from a HashMap, so key order is not fixed.
                    locationCallback.invoke(locationJson.toString());
                    // The callback is cleared after its single use, so later fixes reach no one
                    // until startLocation runs again.
                    locationCallback = null;
                }
            }
        }
    };

    public BaiduLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);

    }

    @ReactMethod
    public void startLocation(Callback callback) {
        locationCallback = callback;
        // The previous client is destroyed before it is replaced, so at most one client keeps
        // delivering to the shared listener.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(getReactApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setNeedAddress(true);
        //设置定位监听
        mLocationClient.setLocationListener(myListener);
        option.setLocationMode(AMapLocationClientOption
                .AMapLocationMode.Hight_Accuracy);
        // Sets a 2000 ms interval between location requests.
        option.setInterval(2000);
        mLocationClient.setLocationOption(option);
        //启动定位
        mLocationClient.startLocation();
        Log.e("tag", "ok");
    }

    @Override
    public String getName() {
        return "BDLocationModule";
    }
}
