package com.zentezo.example;

import com.zentezo.commons.Errors;
import com.zentezo.commons.commando.AbstractAction;
import com.zentezo.commons.commando.ActionPath;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Found by its @ActionPath: greets "name", and says who asked when a preprocessor set fromHost.
 */
@ActionPath("/api/greet")
public class GreetAction extends AbstractAction<Map<String, Object>> {
	@Override
	public Map<String, Object> execute(Map<String, Object> params) {
		Object name = params.get("name");
		if (name == null) {
			throw Errors.clone(Errors.E100, "name is required");
		}
		Map<String, Object> rtv = new LinkedHashMap<String, Object>();
		rtv.put("greeting", "hello, " + name);
		rtv.put("fromHost", params.get("fromHost"));
		return rtv;
	}
}
