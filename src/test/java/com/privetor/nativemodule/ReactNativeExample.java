/*
 * Runs each module once, in sequence, as the app's JavaScript would, and prints what each gives
 * back. The steps cover a toast, the device info values, a compressed 1600x1200 picture, a
 * location from a preset GPS fix, a package download from a local server that opens the installer,
 * and an OSS upload of the compressed picture. All steps share one host. The upload reuses the
 * path that the compress callback returned, so compress must finish before it.
 */
package com.privetor.nativemodule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Toast;

import com.privetor.nativemodule.deviceinfomodule.DeviceInfoModule;
import com.privetor.nativemodule.dowloadmodule.DownloadModule;
import com.privetor.nativemodule.imagemodule.ImageModule;
import com.privetor.nativemodule.locationmodule.BaiduLocationModule;
import com.privetor.nativemodule.ossmodule.OssModule;
import com.privetor.nativemodule.toastmodule.ToastModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/**
 * Plays React Native's part (./run.sh example): gets the modules from NativePackages and calls
 * their methods as the app's JavaScript does, printing what each gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {
    private final ReactHost host = new ReactHost();

    @Test
    public void run() throws Exception {
        // Modules print in the order NativePackages registers them.
        System.out.println("NativePackages gives: " + host.modules.keySet());

        ToastModule toast = host.module("ToastModule");
        toast.show("你好", Toast.LENGTH_SHORT);
        System.out.println("ToastModule.show -> toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        DeviceInfoModule deviceInfo = host.module("DeviceInfoModule");
        deviceInfo.getVersionName(print("DeviceInfoModule.getVersionName"));
        System.out.println("DeviceInfoModule.getVersionCode -> " + deviceInfo.getVersionCode());
        System.out.println("DeviceInfoModule.getDeviceId -> " + deviceInfo.getDeviceId());
        System.out.println("DeviceInfoModule.getConstants -> " + deviceInfo.getConstants());

        File picture = ImageModuleTest.picture(1600, 1200);
        System.out.println("ImageModule.compress of " + picture + " (" + picture.length() + " bytes)");
        ImageModule images = host.module("ImageModule");
        // print wraps Calls, so the result is echoed and also kept for the upload step.
        ReactHost.Calls compressed = print("ImageModule.compress");
        images.compress(picture.getPath(), compressed);
        // The first value is the compressed file's path, which the OSS step reads later.
        compressed.await();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        // Setting the last known GPS location is how the location module gets its fix here.
        shadowOf((LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        BaiduLocationModule location = host.module("BDLocationModule");
        location.startLocation(print("BDLocationModule.startLocation"));
        // Four seconds of main looper time let the location callback fire; nothing else waits for
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The header announces four bytes, and these four bytes are the whole package.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("APK!".getBytes());
            exchange.close();
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // DownloadModule does nothing without a current activity, so this one is resumed into the
        // context first.
        host.context.onHostResume(activity);
        // Allowing unknown-source installs skips the permission request, so the installer starts
        // right away.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        DownloadModule download = host.module("DownloadModule");
        download.download("http://localhost:" + server.getAddress().getPort() + "/app.apk");
        ReactHost.await("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        System.out.println("DownloadModule.download -> started " + shadowOf(activity).getNextStartedActivity());
        // The server stops only after the installer starts, because the file has been fully
        // fetched by then.
        server.stop(0);

        OssModule oss = host.module("OssModule");
        ReactHost.Calls uploaded = print("OssModule.uploadFile success");
        // The same Calls serves as both success and error, so whichever fires is printed; a second
        // invoke would throw.
        oss.uploadFile("file://" + compressed.values.get(0), "user-token", uploaded, uploaded);
        uploaded.await();
    }

    private static ReactHost.Calls print(String call) {
        // The anonymous subclass prints the arguments before passing them on, so the one-call rule
        // still holds.
        return new ReactHost.Calls() {
            @Override
            public void invoke(Object... args) {
                System.out.println(call + " -> " + Arrays.toString(args));
                super.invoke(args);
            }
        };
    }
}
