package com.privetor.nativemodule.ossmodule;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

/**
 * Upload callback with T1 as the request type and T2 as the result type. OSSManager invokes it on
 * the main thread.
 */
public interface OSSCallback<T1, T2> {
    /**
     * A success result returns.
     * @param request
     * @param result
     */
    public void onSuccess(T1 request, T2 result);

    /**
     * A failure result returns.
     * @param request
     * @param clientException
     * @param serviceException
     */
    public void onFailure(T1 request, ClientException clientException, ServiceException serviceException);

    /**
     * The progress callback.
     * @param request
     * @param currentSize
     * @param totalSize
     */
    public void onProgress(T1 request, long currentSize, long totalSize);
}
