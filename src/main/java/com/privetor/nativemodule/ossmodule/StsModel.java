/*
 * Holds the STS credentials parsed from the reply, plus its error fields.
 */
package com.privetor.nativemodule.ossmodule;

public class StsModel {
    public String accessKeyId;
    public String accessKeySecret;
    public String expiration;
    public String securityToken;
    public String ErrorCode;
    public String ErrorMessage;
    public int StatusCode;
}
