/*
 * Drives DownloadModule.download against a local HTTP server that serves a small package, with a
 * Robolectric activity as the current React activity. The module saves the file and, when installs
 * from unknown sources are allowed, opens the package installer with a content URI. Otherwise it
 * asks for REQUEST_INSTALL_PACKAGES through the activity's listener. A denial shows a toast and
 * opens the settings screen, and the install follows once that screen returns RESULT_OK. A failed
 * fetch shows a failure toast, and with no current activity nothing is fetched.
 */
package com.privetor.nativemodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.privetor.nativemodule.dowloadmodule.DownloadModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadModuleTest {
    private final byte[] apk = "the package's bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * Counts requests that reach the server, so a test can show that nothing was fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final ReactHost host = new ReactHost();
    private final DownloadModule download = host.module("DownloadModule");
    /**
     * Built with setup() so it is resumed and able to start activities before it is handed to
     * onHostResume.
     */
    private final InstallActivity activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
    private HttpServer server;
    private String url;

    /** A current activity that, as React Native's own, asks for permissions with a listener. */
    public static class InstallActivity extends Activity implements PermissionAwareActivity {
        /**
         * Records the permission request instead of passing it to the system, so the test answers
         * it by calling listener itself.
         */
        String[] askedFor;
        PermissionListener listener;

        @Override
        public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
            this.askedFor = permissions;
            this.listener = listener;
        }
    }

    @Before
    public void serveThePackage() throws IOException {
        // Port 0 lets the system pick a free port, which the URL below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            requests.incrementAndGet();
            // The content length is sent up front, so the client reads exactly these bytes and
            // then sees the end of the body.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/app.apk";
        // Makes this activity the context's current one; without it, download fetches nothing, as
        // the last test shows.
        host.context.onHostResume(activity);
        // FileProvider keeps each authority's roots for the process; each test here has its own external storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadWithLeaveToInstallOpensTheInstaller() throws Exception {
        // Unknown-source installs are allowed, so no permission request should follow, which the
        // null askedFor below checks.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        download.download(url);
        // download returns before the file arrives, so the test idles the main looper until an
        // activity start is queued.
        ReactHost.await("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The file lands in the directory from getSaveFilePath(url), named app.apk as in the URL.
        assertArrayEquals(apk, Files.readAllBytes(new File(DownloadModule.getSaveFilePath(url), "app.apk").toPath()));
        assertInstallerOf(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.askedFor);
    }

    @Test
    public void downloadWithoutLeaveAsksForItAndOpensTheInstallerWhenGranted() throws Exception {
        askForLeave();
        // A denial makes the listener return false, show the toast asking to turn on the install
        // permission, and open the unknown-app-sources settings for the app's package.
        assertFalse(activity.listener.onRequestPermissionsResult(1, activity.askedFor, new int[] {PackageManager.PERMISSION_DENIED}));
        assertEquals("请打开安装权限", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.chezhibao.logistics", settings.intent.getDataString());
        // Cleared so that the next check sees only what onActivityResult starts.
        shadowOf(activity).clearNextStartedActivities();
        // Coming back cancelled starts nothing; only RESULT_OK with the settings request code
        // leads to the installer.
        host.context.onActivityResult(activity, settings.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        host.context.onActivityResult(activity, settings.requestCode, Activity.RESULT_OK, null);
        assertInstallerOf(shadowOf(activity).getNextStartedActivity());

        // Second round: a granted answer opens the installer straight away.
        askForLeave();
        activity.listener.onRequestPermissionsResult(1, activity.askedFor, new int[] {PackageManager.PERMISSION_GRANTED});
        assertInstallerOf(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadThatFailsSaysSoAndOpensNoInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the server stopped, the connection fails and the module takes its failure path.
        server.stop(0);
        download.download(url);
        ReactHost.await("the failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadWithNoCurrentActivityDoesNothing() throws Exception {
        // A fresh host never got onHostResume, so it has no current activity.
        DownloadModule withoutActivity = new ReactHost().module("DownloadModule");
        withoutActivity.download(url);
        // Nothing signals that the module gave up, so the test waits a fixed half second and then
        // checks that no request reached the server.
        Thread.sleep(500);
        assertEquals(0, requests.get());
    }

    private void askForLeave() throws InterruptedException {
        activity.askedFor = null;
        download.download(url);
        // Waiting for the request first ensures that askedFor and listener belong to this download
        // before the test answers.
        ReactHost.await("the permission request", () -> activity.askedFor != null);
        assertArrayEquals(new String[] {Manifest.permission.REQUEST_INSTALL_PACKAGES}, activity.askedFor);
    }

    /**
     * The installer receives a content URI, and the package bytes are read back through the
     * content resolver to prove it points at the saved file.
     */
    private void assertInstallerOf(Intent intent) throws IOException {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertArrayEquals(apk, read(activity.getContentResolver().openInputStream(intent.getData())));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
