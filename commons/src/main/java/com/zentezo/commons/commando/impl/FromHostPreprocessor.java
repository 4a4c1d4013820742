/*
 * Records the client address in the parameters under "fromHost", taking it from a configurable
 * request header when present and falling back to the socket's remote address; it always lets
 * processing continue.
 */
package com.zentezo.commons.commando.impl;

import com.zentezo.commons.commando.Preprocessor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FromHostPreprocessor implements Preprocessor {
    
    private String hostHttpHeader = "x-139-client-IP";

    public FromHostPreprocessor() {}

    @Override
    public boolean preprocess(Map<String, Object> params,
            HttpServletRequest req, HttpServletResponse res) {
        
        String fromHost = getFromHost(req);
        if(null != fromHost) {
            params.put("fromHost", fromHost);
        }
        
        return true;
    }
    
    private String getFromHost(HttpServletRequest req) {
        // A header value is used as sent, with no format check; only a missing header triggers the
        // fallback.
        String ip = req.getHeader(hostHttpHeader);
        if(null == ip) {
            return req.getRemoteAddr();
        }
        return ip;
    }

    public String getHostHttpHeader() {
        return hostHttpHeader;
    }

    public void setHostHttpHeader(String hostHttpHeader) {
        this.hostHttpHeader = hostHttpHeader;
    }

}
