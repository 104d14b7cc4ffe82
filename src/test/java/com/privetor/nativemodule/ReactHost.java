package com.privetor.nativemodule;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Plays React Native's part: a context over the application, and the modules that NativePackages gives it. */
public class ReactHost {
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();

    public ReactHost() {
        for (NativeModule module : new NativePackages().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        return (T) modules.get(name);
    }

    /** Runs the main looper until the condition holds, or fails after 30 seconds. */
    public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A JavaScript callback that keeps what its call gave back; as the bridge's own, it takes one call only. */
    public static class Calls implements Callback {
        public final List<Object> values = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void invoke(Object... args) {
            if (!values.isEmpty()) {
                throw new IllegalStateException("a JavaScript callback takes one call only");
            }
            values.add(args.length == 1 ? args[0] : args);
        }

        public Calls await() throws InterruptedException {
            ReactHost.await("the call", () -> !values.isEmpty());
            return this;
        }
    }
}
