/*
 * Sends a GET request with query parameters on a pool thread and passes the response body back
 * through a callback. searchServerData wraps the id, parameters, URL and listener in a runnable
 * task, which builds the query string, runs the request and calls the listener only on status 200.
 * Each task creates its own HTTP client and shuts it down when the task ends.
 */
package com.fenvoria.vehiclemanager.map;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 加载服务器数据单例
 */
public class LoadData {

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static LoadData instance = new LoadData();

    private LoadData() {
    }

    public static LoadData getInstance() {
        return instance;
    }

    /**
     * 查询服务器数据
     * @param query 数据map
     * @param url   url
     * @param resultlistener    回调接口
     */
    public void searchServerData(final String id, Map<String, String> query, final String url, final DataResultListener resultlistener) {
        // Returns at once; the request and the callback both run on a ThreadPoolUtils thread, not
        // on the caller's thread.
        ThreadPoolUtils.execute(new searchDataFromServer(id,query,url,resultlistener));
    }

    /**
     * 数据工具类  异步请求服务器
     */
    private class searchDataFromServer implements Runnable{
        private Map<String, String> query;
        private String url;
        private DataResultListener resultlistener;
        private String id;
        public searchDataFromServer(String id,Map<String, String> query, String url, DataResultListener resultlistener){
            this.query=query;
            this.url=url;
            this.resultlistener=resultlistener;
            this.id=id;
        }

        public void run(){
            DefaultHttpClient client = new DefaultHttpClient( );
            try {
                StringBuilder sb= new StringBuilder();
                sb.append(url);
                sb.append("?");
                // Counts the entries written so far so that "&" goes only between pairs: {a=1,
                // b=2} gives "url?a=1&b=2", and an empty map gives "url?".
                int i=0;
                for (Map.Entry<String, String> entry:query.entrySet()) {
                     i++;
                    sb.append(String.format("%s=%s", entry.getKey(),entry.getValue()));
                    if (i<query.size())
                        sb.append("&");
                }
                System.out.println("url ----> "+sb);
                HttpGet httpRequest = new HttpGet(sb.toString( ));
                HttpResponse httpResponse = client.execute(httpRequest);
                // Only status 200 passes the body on; the listener receives the same id the caller
                // gave, so it can match each reply to its request.
                if (httpResponse.getStatusLine( ).getStatusCode() == 200) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    if(resultlistener!=null) {
                        resultlistener.receiveSearchResult(id,result);
                    }
                } else {
                    // This exception is caught by the catch block just below, so on a non-200
                    // status the listener is not called and only a stack trace is printed.
                    throw new RuntimeException("请求失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Releases the connection, whatever the status, and the client's resources.
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Callback for searchServerData; it is called on the worker thread.
     */
    public interface DataResultListener{
        public void receiveSearchResult(String requestId,String data);
    }
}
