/*
 * Hands out two separate, lazily built, process-wide HTTP clients: one general client and one loop
 * client. Both use a thread-safe connection manager with 10-second connect and read timeouts. Each
 * getter is synchronized, so concurrent first calls build only one instance per field.
 */
package com.pridato.android.bangongweixiu.service.net;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
    /**
     * Timeout in milliseconds, used both for connecting and for socket reads.
     */
    private static final int CONSTANT_TIME_OUT = 10000;

    private static DefaultHttpClient client = null;
    private static DefaultHttpClient loopClient = null;

    public static synchronized DefaultHttpClient getThreadSafeClient() {        
        if(client != null){
            return client;  
        }            
        // This first client only supplies default params and a scheme registry. The field is then
        // overwritten with a client that uses a ThreadSafeClientConnManager, so multiple threads
        // can share its connections.
        client = new DefaultHttpClient();  
        ClientConnectionManager mgr = client.getConnectionManager();  
        HttpParams params = client.getParams();  
        HttpConnectionParams.setConnectionTimeout(params, CONSTANT_TIME_OUT);
        HttpConnectionParams.setSoTimeout(params, CONSTANT_TIME_OUT);
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,   
                mgr.getSchemeRegistry()), params);  
        return client;  
    }  
    
    /**
     * Builds the same way as getThreadSafeClient but keeps its own instance, so its connection
     * pool is separate from the general client's.
     */
    public static synchronized DefaultHttpClient getLooPClient() {     
        if(loopClient != null){
            return loopClient; 
        }            
        loopClient = new DefaultHttpClient();  
        ClientConnectionManager mgr = loopClient.getConnectionManager();  
        HttpParams params = loopClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONSTANT_TIME_OUT);
        HttpConnectionParams.setSoTimeout(params, CONSTANT_TIME_OUT);
        loopClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params,   
                mgr.getSchemeRegistry()), params);  
        return loopClient;  
    }
}
