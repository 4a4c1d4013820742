/*
 * Expands a JSON object passed as the "jsonStr" parameter into individual parameters in the same
 * map; keepJsonStr controls whether the raw string stays in the map afterwards.
 */
package com.zentezo.commons.commando.impl;

import com.zentezo.commons.Errors;
import com.zentezo.commons.commando.Preprocessor;
import com.zentezo.commons.util.JsonUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JsonStrParameterPreprocessor implements Preprocessor {
    
    private boolean keepJsonStr = true;

    public JsonStrParameterPreprocessor() {}

    public void setKeepJsonStr(boolean keepJsonStr) {
        this.keepJsonStr = keepJsonStr;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean preprocess(Map<String, Object> params,
            HttpServletRequest req, HttpServletResponse res) {
        Object jsonStr = null;
        if(keepJsonStr) {
            jsonStr = params.get("jsonStr");
        } else {
            jsonStr = params.remove("jsonStr");
        }
        if(null != jsonStr) {
            // A non-String value fails the cast inside this try, so it is reported like a parse
            // failure: as a clone of Errors.E102 carrying the cause.
            try {
                Map<String, Object> jsonParams = JsonUtil.toBean((String)jsonStr,
                        Map.class);
                
                // putAll lets JSON keys overwrite same-named request parameters, e.g. a form value
                // a=1 with jsonStr {"a":2} leaves a=2.
                params.putAll(jsonParams);
            } catch (Exception ex) {
                throw Errors.clone(Errors.E102, ex);
            }
        }
        
        return true;
    }

}
