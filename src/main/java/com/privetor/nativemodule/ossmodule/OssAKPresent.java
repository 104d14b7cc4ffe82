/*
 * Fetches temporary storage credentials. It POSTs an empty JSON body with the token and fixed
 * client headers, reads the UTF-8 reply and parses it as a Result wrapping an StsModel.
 * OSSManager's credential provider calls it on an SDK thread.
 */
package com.privetor.nativemodule.ossmodule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OssAKPresent {

    public StsModel getOssAk(String token) throws IOException {
        URL url =new URL("https://backend.example/xhttp/dtcorder/akOss");
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        //设置一些常规属性
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        //设置post请求头
        conn.addRequestProperty("token", token);
        conn.addRequestProperty("client", "3");
        conn.addRequestProperty("version", "2.5.0");
        conn.addRequestProperty("appId", "YOUR_APP_ID");
        //写内容
        DataOutputStream os = new DataOutputStream(conn.getOutputStream());
        os.write("{}".getBytes());
        os.flush();
        os.close();
        //如果post成功,获取响应信息
        InputStream is = null;
        // On any status other than 200 the stream stays null and building the reader below throws.
        // OSSManager's provider catches that and throws a ClientException.
        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
            is = conn.getInputStream();
        }
        InputStreamReader isr = new InputStreamReader(is,"UTF-8");
        BufferedReader br = new BufferedReader(isr);
        String temp;
        StringBuffer sb = new StringBuffer();
        // Lines are joined with no separator. That still parses as JSON, because line breaks
        // inside JSON are only whitespace.
        while((temp=br.readLine())!=null){
            sb.append(temp);
        }

        Result<StsModel> dto = JSON.parseObject(sb.toString(), new TypeReference<Result<StsModel>>() {});
        // Only resultData is returned; when it is null, the provider hands null to the SDK.
        return dto.getResultData();
    }
}
