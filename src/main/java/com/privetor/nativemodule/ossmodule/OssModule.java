package com.privetor.nativemodule.ossmodule;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class OssModule extends ReactContextBaseJavaModule {
    /**
     * 构造函数
     */
    public OssModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "OssModule";
    }

    /**
     * This is a main-thread Handler, so the bridge callbacks are invoked from the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @ReactMethod
    public void uploadFile(String filePath,final String token,final Callback success, final Callback error) {
        if (filePath.startsWith("file://")) {
            filePath = filePath.replace("file://", "");
        }
        File uploadFile = new File(filePath);
        // The token takes effect only if this call creates the OSSManager. Files with the same
        // name map to the same object key.
        OSSManager.getInstance(getReactApplicationContext().getApplicationContext(),token).
                normalUpload("zhichewuliu/" +uploadFile.getName(), filePath, new OSSCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, final PutObjectResult result) {
                        Log.e("YJX",request.toString());
                        Log.e("YJX",result.toString());
                        // OSSManager already delivers on the main thread; this post defers the
                        // invoke to a later message on that same thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (success != null) {
                                    success.invoke(result.getETag());
                                }
                            }
                        });

                    }
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                        // 请求异常
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null) {
                                    // The exception details are not passed to JS; the caller
                                    // receives only this fixed text.
                                    error.invoke("上传失败");
                                }
                            }
                        });
                    }
                    @Override
                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {

                    }
                });
    }
}
