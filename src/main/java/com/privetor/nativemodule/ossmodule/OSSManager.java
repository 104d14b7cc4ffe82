/*
 * Uploads local files to an OSS bucket through one process-wide OSSClient, whose credentials come
 * from an STS request that OssAKPresent makes with the token. getInstance builds the manager once;
 * the constructor creates the main-thread Handler and the record directory, then the client. The
 * asynchronous upload methods pass SDK progress, success and failure to the three send methods.
 * Each of those posts the OSSCallback call onto the main looper. Every upload first calls
 * initBucketName, because bucketName starts out null.
 */
package com.privetor.nativemodule.ossmodule;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import java.io.File;

public class OSSManager {

    public static final String endpoint = "https://oss-cn-hangzhou.aliyuncs.com"; // bucket所在的区域
    /**
     * These are paths under the external storage root. RECORD holds the checkpoint files that
     * resumable uploads need, and the constructor creates it.
     */
    public static final String TARGET = Environment.getExternalStorageDirectory() + File.separator + "logitics" + File.separator;
    public static final String DBPATH = TARGET + "database";
    public static final String RECORD = TARGET + "record";  // 记录OSS上传进度的记录文件所在的目录

    private final String TAG = OSSManager.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile OSSManager ossManager;
    private OSS oss;
    private Handler mDelivery;
    private String bucketName;

    /**
     * The Handler must exist before any upload can post results, and the record directory must
     * exist before a resumable request names it.
     */
    private OSSManager(Context context, final String token) {
        mDelivery = new Handler(Looper.getMainLooper());
        recordPathSetting();
        initOss(context, token);
    }

    /**
     * Only the first call builds the manager. Later calls return the same instance and ignore
     * their context and token, so every credential refresh uses the first token.
     */
    public static OSSManager getInstance(Context context,String token) {
        if (ossManager == null) {
            synchronized (OSSManager.class) {
                if (ossManager == null) {
                    ossManager = new OSSManager(context,token);
                }
            }
        }

        return ossManager;
    }

    /**
     * 设置上传进度记录文件夹的路径
     */
    private void recordPathSetting() {
        File recordDir = new File(RECORD);
        if (!recordDir.exists()) {
            recordDir.mkdirs();
        }
    }

    /**
     * 初始化OSS
     */
    private void initOss(Context context,final String token) {
        // The SDK calls this when it needs credentials. It does a blocking HTTP request on the
        // calling SDK thread, returns null on missing data and throws a ClientException on any
        // exception.
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() throws ClientException {
                // 从STS服务获取临时访问权限，返回OSSFederationToken对象
                try {
                    // token is the one captured at construction, so each refresh sends the same
                    // value.
                    StsModel stsModel = new OssAKPresent().getOssAk(token);
                    if(stsModel!=null){
                        // Maps the four STS fields straight into the SDK token; the expiration
                        // string tells the SDK when to ask again.
                        return new OSSFederationToken(stsModel.accessKeyId, stsModel.accessKeySecret, stsModel.securityToken, stsModel.expiration);
                    }else{
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new ClientException(e);
                }


            }
        };
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(30 * 1000); // 连接超时
        conf.setSocketTimeout(30 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数
        // All uploads share this client, so the 5-request cap applies across every caller, and the
        // 30000 ms timeouts and 3 retries apply to each request.
        oss = new OSSClient(context, endpoint, credentialProvider, conf);
    }


    /**
     * 上传 ( 断点续传，可取消 )
     * @param objectKey OSS文件信息
     * @param uploadPath 本地文件的上传路径
     * @param ossCallback OSS上传回调
     * @return  task
     */
    public OSSAsyncTask resumableUpload(String objectKey, String uploadPath, final OSSCallback ossCallback) {
        initBucketName();
        // Passing RECORD lets the SDK save checkpoints there, so a later upload of the same file
        // and key can resume.
        final ResumableUploadRequest request = new ResumableUploadRequest(bucketName, objectKey, uploadPath, RECORD);
        // false keeps the uploaded parts on cancel, so a resumed upload does not start from zero.
        request.setDeleteUploadOnCancelling(false);
        request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
            @Override
            public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                OSSLog.logDebug("resumableUpload", "currentSize: " + currentSize + " totalSize: " + totalSize, false);
                // SDK progress such as 512000 of 1024000 bytes reaches the caller unchanged, but
                // on the main thread.
                sendProgressResultCallback(ossCallback, request, currentSize, totalSize);
            }
        });
        // The returned task lets the caller cancel or wait on the upload.
        OSSAsyncTask task = oss.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
            @Override
            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                OSSLog.logDebug("resumableUpload", "success!");
                sendSuccessResultCallback(ossCallback, request, result);
            }

            @Override
            public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                sendFailedResultCallback(ossCallback, request, clientException, serviceException);
            }
        });
        return task;
    }


    /**
     * 上传 ( 无断点续传，同步 )
     * @param objectKey OSS文件信息
     * @param uploadPath 本地文件的上传路径
     * @return  上传结果
     * @throws ClientException
     * @throws ServiceException
     */
    public PutObjectResult normalUpload(String objectKey, String uploadPath) throws ClientException, ServiceException {
        // This blocks the calling thread through any credential fetch and the whole put. On
        // Android, network work on the main thread throws, so it needs a worker thread.
        initBucketName();
        PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, uploadPath);
        // 同步上传
        return oss.putObject(request);
    }


    /**
     * 上传 ( 无断点续传，可取消 )
     * @param objectKey OSS文件信息
     * @param uploadPath 本地文件的上传路径
     * @param ossCallback OSS上传回调
     * @return  task
     */
    public OSSAsyncTask normalUpload(String objectKey, String uploadPath, final OSSCallback ossCallback) {
        initBucketName();
        PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, uploadPath);
        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                OSSLog.logDebug("normalUpload", " onProgress currentSize: " + currentSize + " totalSize: " + totalSize, false);
                sendProgressResultCallback(ossCallback, request, currentSize, totalSize);
            }
        });

        // The task is returned so the caller can cancel it; the results come back through the send
        // methods.
        OSSAsyncTask task = oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                OSSLog.logDebug("normalUpload", "success!");
                sendSuccessResultCallback(ossCallback, request, result);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                OSSLog.logDebug("normalUpload", "onFailure!");
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    OSSLog.logError("ErrorCode", serviceException.getErrorCode());
                    OSSLog.logError("RequestId", serviceException.getRequestId());
                    OSSLog.logError("HostId", serviceException.getHostId());
                    OSSLog.logError("RawMessage", serviceException.getRawMessage());
                }
                sendFailedResultCallback(ossCallback, request, clientException, serviceException);
            }
        });
        return task;
    }


    /**
     * This turns on SDK logging for the shared client. It returns no task, so the upload cannot be
     * cancelled through this method.
     */
    public void uploadPicOSS(final String objectKey, String filePath, final OSSCallback ossCallback) {
        initBucketName();
        OSSLog.enableLog();

        PutObjectRequest request = new PutObjectRequest(bucketName, objectKey, filePath);
        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                OSSLog.logDebug("normalUpload", " onProgress currentSize: " + currentSize + " totalSize: " + totalSize, false);
                sendProgressResultCallback(ossCallback, request, currentSize, totalSize);
            }
        });
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {


            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The success post is queued before the logging below runs, so the caller is
                // notified even if a later line throws.
                sendSuccessResultCallback(ossCallback, request, result);
                OSSLog.logDebug("PutObject", "UploadSuccess");


                OSSLog.logDebug("ETag", result.getETag());

                OSSLog.logDebug("RequestId", result.getRequestId());

                oss.presignPublicObjectURL(bucketName, objectKey);


            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                OSSLog.logDebug("normalUpload", "onFailure!");
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    OSSLog.logError("ErrorCode", serviceException.getErrorCode());
                    OSSLog.logError("RequestId", serviceException.getRequestId());
                    OSSLog.logError("HostId", serviceException.getHostId());
                    OSSLog.logError("RawMessage", serviceException.getRawMessage());
                }
                sendFailedResultCallback(ossCallback, request, clientException, serviceException);
            }
        });
    }


    /**
     * Failure, success and progress all go through the same main-looper Handler, so the callbacks
     * run on the UI thread in posting order. The null check runs at delivery time, so a null
     * OSSCallback simply gets nothing.
     */
    private void sendFailedResultCallback(final OSSCallback ossCallback,
                                          final Object request,
                                          final ClientException clientException,
                                          final ServiceException serviceException) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (ossCallback != null) {
                    ossCallback.onFailure(request, clientException, serviceException);
                }
            }
        });
    }

    private void sendSuccessResultCallback(final OSSCallback ossCallback,
                                           final Object request,
                                           final Object result) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (ossCallback != null) {
                    ossCallback.onSuccess(request, result);
                }
            }
        });
    }

    private void sendProgressResultCallback(final OSSCallback ossCallback,
                                            final Object request,
                                            final long curCount,
                                            final long totalCount) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                if (ossCallback != null) {
                    ossCallback.onProgress(request, curCount, totalCount);
                }
            }
        });
    }

    // 初始化桶名
    private void initBucketName(){
        // TextUtils.isEmpty treats both null and "" as unset. The name is set on the first upload
        // and stays fixed after that.
        if(TextUtils.isEmpty(bucketName)){
            this.bucketName = "on-bkt-vis" ;
        }
    }
}
