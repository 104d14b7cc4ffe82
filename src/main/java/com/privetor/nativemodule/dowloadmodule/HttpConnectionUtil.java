/*
 * Fetches a URL over HttpURLConnection and streams its body to disk in 1 KB chunks. It reports
 * success as a boolean instead of throwing.
 */
package com.privetor.nativemodule.dowloadmodule;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpConnectionUtil {

    /**
     * savePath is used as a directory, and the file name is the URL file part after its last
     * separator. For example, savePath /a/x.apk with URL .../x.apk writes /a/x.apk/x.apk. Missing
     * parent folders are created. A MalformedURLException or IOException is printed and yields
     * false.
     */
    public static boolean downloadFile(String downloadUrl, String savePath) {
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            //获取文件大小
            int length = connection.getContentLength();
            String urlfile = connection.getURL().getFile();
            //获取文件名
            String filename = urlfile.substring(urlfile.lastIndexOf(File.separatorChar) + 1);
            System.out.println("file length---->" + length);

            url.openConnection();
            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            String path = savePath + File.separatorChar + filename;
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            //用于保存文件的输出流
            OutputStream os = new FileOutputStream(file);
            int i;
            byte[] bt = new byte[1024];
            // read returns -1 at end of stream, and each pass writes only the byte count actually
            // read.
            while ((i = bis.read(bt)) != -1) {
                os.write(bt, 0, i);
            }
            //关闭输入流
            bis.close();
            //保存文件
            os.close();
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
