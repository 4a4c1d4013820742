/*
 * Turns a failed request into an error response body. It copies the request's tracing fields from
 * the parameters, adds a failure marker and the mapped exception, then serializes the map as XML
 * or JSON depending on the request's parameter type.
 */
package com.zentezo.commons.commando.impl;

import com.zentezo.commons.AspireRuntimeException;
import com.zentezo.commons.Errors;
import com.zentezo.commons.commando.ExceptionHandler;
import com.zentezo.commons.commando.ParameterType;
import com.zentezo.commons.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExceptionHandler implements ExceptionHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(DefaultExceptionHandler.class);

    public DefaultExceptionHandler() {}
    
    @Override
    public String handle(ParameterType paramType, Map<String, Object> params,
            AspireRuntimeException ex) {
        Map<String, Object> rtv = new HashMap<String, Object>();
        
        // A null map is treated as empty so the lookups below need no null checks; only keys with
        // non-null values are echoed back.
        if(null == params) {
            params = new HashMap<String, Object>();
        }
        Object obj = params.get("requestId");
        if(null != obj) {
            rtv.put("requestId", obj);
        }
        obj = params.get("clientId");
        if(null != obj) {
            rtv.put("clientId", obj);
        }
        obj = params.get("fromHost");
        if(null != obj) {
            rtv.put("fromHost", obj);
        }
        
        // Result "0" marks failure; XML requests get the map rendered by JsonUtil.toXml, and every
        // other parameter type gets JSON.
        rtv.put("result", "0");
        rtv.put("error", Errors.toMap(ex));
        
        if(ParameterType.XML == paramType) {
            return JsonUtil.toXml(rtv);
        }
        return JsonUtil.toJson(rtv);
    }

}
