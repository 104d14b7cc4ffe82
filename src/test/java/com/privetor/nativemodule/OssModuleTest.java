/*
 * Checks OssModule and OSSManager against an OSS service whose bucket objects the test reads from
 * build/oss/on-bkt-vis. uploadFile takes a file path or file URI and a user token, and stores the
 * file under the upload prefix plus its name. It then calls success with the object's ETag, which
 * for these uploads is the uppercase hex MD5 of the file. An empty token ends in the error
 * callback with nothing stored. OSSManager keeps one process-wide instance, so each test clears it
 * first.
 */
package com.privetor.nativemodule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.privetor.nativemodule.ossmodule.OSSCallback;
import com.privetor.nativemodule.ossmodule.OSSManager;
import com.privetor.nativemodule.ossmodule.OssModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

/** Runs against the stand-in of the backend and of OSS, stubs/OssServer.java, which run.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class OssModuleTest {
    /** Where the stand-in stores the bucket's objects. */
    private static final File BUCKET = new File("build/oss/on-bkt-vis");

    private final ReactHost host = new ReactHost();
    private final OssModule oss = host.module("OssModule");
    private final ReactHost.Calls success = new ReactHost.Calls();
    private final ReactHost.Calls error = new ReactHost.Calls();

    @Before
    public void forgetTheFirstToken() {
        // OSSManager keeps its first instance, and that instance's token, for the process
        ReflectionHelpers.setStaticField(OSSManager.class, "ossManager", null);
    }

    @Test
    public void uploadFileStoresEachFileUnderItsNameAndGivesItsETag() throws Exception {
        File first = file(1000);
        File second = file(5000);
        ReactHost.Calls secondSuccess = new ReactHost.Calls();
        // Both uploads start before either is awaited, so each must reach its own success callback
        // with its own ETag.
        oss.uploadFile("file://" + first.getPath(), "user-token", success, error);
        oss.uploadFile("file://" + second.getPath(), "user-token", secondSuccess, error);
        success.await();
        secondSuccess.await();
        assertTrue(error.values.isEmpty());
        assertEquals(Arrays.asList(md5(first)), success.values);
        assertEquals(Arrays.asList(md5(second)), secondSuccess.values);
        assertStored(first);
        assertStored(second);
    }

    @Test
    public void uploadFileWithAnEmptyTokenFails() throws Exception {
        File file = file(1000);
        // An empty token fails before anything is stored; error gets the failure text and success
        // stays unused.
        oss.uploadFile(file.getPath(), "", success, error);
        error.await();
        assertEquals(Arrays.asList("上传失败"), error.values);
        assertTrue(success.values.isEmpty());
        assertFalse(stored(file).exists());
    }

    @Test
    public void resumableUploadStoresAFileOfManyPartsAndNormalUploadGivesTheETag() throws Exception {
        // With the instance cleared in setup, this builds a new manager holding this token.
        OSSManager manager = OSSManager.getInstance(host.context, "user-token");
        // 700 KiB of random bytes; assertStored then compares the stored object with it byte for
        // byte.
        File large = file(700 * 1024);
        // An anonymous callback can only write to effectively final locals, so the outcome goes
        // into a one-slot array that the await below polls.
        final Object[] outcome = new Object[1];
        manager.resumableUpload("zhichewuliu/" + large.getName(), large.getPath(), new OSSCallback<Object, ResumableUploadResult>() {
            @Override
            public void onSuccess(Object request, ResumableUploadResult result) {
                outcome[0] = result;
            }

            @Override
            public void onFailure(Object request, ClientException clientException, ServiceException serviceException) {
                // Whichever exception is set is kept, so the assertion message shows the failure.
                outcome[0] = clientException != null ? clientException : serviceException;
            }

            @Override
            public void onProgress(Object request, long currentSize, long totalSize) {
            }
        });
        ReactHost.await("the resumable upload", () -> outcome[0] != null);
        // The message is String.valueOf(outcome[0]), so a failed upload shows its exception
        // instead of a bare false.
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof ResumableUploadResult);
        assertStored(large);

        File small = file(2000);
        // normalUpload returns its result directly, so its ETag is compared at once with the small
        // file's MD5.
        assertEquals(md5(small), manager.normalUpload("zhichewuliu/" + small.getName(), small.getPath()).getETag());
        assertStored(small);
    }

    private static File stored(File file) {
        // Stored objects sit in the bucket under the upload prefix and the local file's name.
        return new File(BUCKET, "zhichewuliu/" + file.getName());
    }

    private static void assertStored(File file) throws Exception {
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored(file).toPath()));
    }

    private static File file(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Unseeded random bytes give each file its own contents and so its own MD5.
        new Random().nextBytes(bytes);
        File file = File.createTempFile("upload", ".jpg");
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // %032X pads to 32 uppercase hex digits, since BigInteger drops leading zeros; signum 1
        // keeps the digest positive.
        return String.format("%032X", new BigInteger(1, digest));
    }
}
