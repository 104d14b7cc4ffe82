/*
 * A React Native module registered as PayModule that exposes no methods to JavaScript.
 */
package com.privetor.nativemodule.paymodule;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class PayModule extends ReactContextBaseJavaModule {

    public PayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PayModule";
    }
}
