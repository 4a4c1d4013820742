/*
 * Composite preprocessor that runs a configured list of preprocessors, in list order, over the
 * same parameter map, stopping at the first one that returns false.
 */
package com.zentezo.commons.commando.impl;

import com.zentezo.commons.commando.Preprocessor;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultPreprocessor implements Preprocessor {
    
    private List<Preprocessor> preprocessors = null;

    public DefaultPreprocessor() {}
    
    /* (non-Javadoc)
     * @see com.zentezo.commons.commando.Preprocessor#preprocess(java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public boolean preprocess(Map<String, Object> params,
            HttpServletRequest req, HttpServletResponse res) {
        
        // With no list set, or an empty one, the result stays true; otherwise it is the last value
        // returned, so a false halts the remaining preprocessors and is passed on to the caller.
        boolean rtv = true;
        if(null != preprocessors) {
            for(Preprocessor p : preprocessors) {
                rtv = p.preprocess(params, req, res);
                if(!rtv) {
                    break;
                }
            }
        }
        
        return rtv;
    }

    public List<Preprocessor> getPreprocessors() {
        return preprocessors;
    }

    public void setPreprocessors(List<Preprocessor> preprocessors) {
        this.preprocessors = preprocessors;
    }

}
