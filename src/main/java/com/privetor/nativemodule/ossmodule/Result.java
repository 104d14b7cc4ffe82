package com.privetor.nativemodule.ossmodule;

/**
 * The backend's JSON answer. OssAKPresent reads the payload from resultData.
 */
public class Result<T> {
    public T resultData;

    public T getResultData() {
        return resultData;
    }
}
