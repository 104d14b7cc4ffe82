/*
 * Compresses an image for JavaScript with the Luban library. The callback receives the output
 * file's absolute path on success or the literal string "error" on failure. Output goes to a
 * Luban/image folder on external storage, which getTargetDir creates when it is missing.
 */
package com.privetor.nativemodule.imagemodule;

import android.os.Environment;
import android.text.TextUtils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ImageModule extends ReactContextBaseJavaModule {

    public ImageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void compress(String imagePath, final Callback callback) {
        String targetDir = getTargetDir();
        Luban.with(this.getReactApplicationContext())
                .load(imagePath).ignoreBy(100).setTargetDir(targetDir)
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // Returning false skips compression for that path, so .gif files in any
                        // letter case are not recompressed.
                        return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                    }
                })
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        callback.invoke(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.invoke("error");
                    }
                }).launch();
    }

    /**
     * mkdirs returns false both when the folder already exists and when creation fails. Both
     * branches therefore return the same path, and the folder's existence is not confirmed.
     */
    public String getTargetDir() {
        String targetDir = Environment.getExternalStorageDirectory() + "/Luban/image/";
        File mFile = new File(targetDir);
        if (mFile.mkdirs()) {
            return targetDir;
        } else {
            return targetDir;
        }
    }

    @Override
    public String getName() {
        return "ImageModule";
    }
}
