/*
 * Fetches a URL over HttpURLConnection using its default GET method and returns the first line of
 * the response body, or the string "Not thing!" on a non-200 status or any I/O error; the
 * connection is kept in a field and disconnected after every call.
 */
package com.calvonor.ht.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper extends Exception {
    HttpURLConnection conn=null;
    public String Connction(String urls){
        try {
            URL url = new URL(urls);
            //通过openConnection 连接读取的内容
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/46.0.2490.71 Safari/537.36");

            //打开连接成功后
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, such as 404, yields the sentinel string instead of a
                // body.
                return "Not thing!";
            } else {
                return getValue(conn);
            }
        } catch (IOException e) {

            e.printStackTrace();
            return "Not thing!";
        }finally {
            // Runs after getValue has finished reading, so the body is consumed before
            // disconnecting.
            if (conn != null) {
                conn.disconnect();                     //最后我们都需要记得把连接中断
            }
        }

    }

    private String getValue(HttpURLConnection conn){
        BufferedReader reader;
        String jsonStr;

        try {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // Only the first line is returned, so a multi-line body is truncated; an empty body
            // gives null.
            jsonStr = reader.readLine();
            reader.close();
            return jsonStr;
        } catch (IOException e) {
            e.printStackTrace();
            return "Not thing!";
        }
    }
}
