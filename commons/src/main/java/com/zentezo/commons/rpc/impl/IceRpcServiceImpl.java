/*
 * Starts a ComponentServer on a configurable port and serves its calls by building a
 * SimpleRpcContext, running the Controller registered for the call's context, and returning the
 * result the controller stored. setStartup(true) starts the server immediately, so setPort must be
 * called before it for a non-default port to take effect.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.Errors;
import com.zentezo.commons.rpc.Controller;
import com.zentezo.commons.rpc.ControllerContexts;
import com.zentezo.commons.rpc.component.ComponentServant;
import com.zentezo.commons.rpc.component.ComponentServer;
import com.zentezo.commons.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class IceRpcServiceImpl {
	private int port = 15211;// default
	
	private boolean startup = false;
	private boolean defaultFlag = true;
	public IceRpcServiceImpl(){}
	private ComponentServer server;
	
	public void setStartup(boolean flag){
		startup=flag;
		safeStart();
	}
	public void setPort(int p) {
		this.port = p;
	}
	
	public void setDefaultFlag(boolean defaultFlag) {
		this.defaultFlag = defaultFlag;
	}
	
	private void safeStart() {
		if (startup) {
			Properties props = new Properties();
			// The endpoint string is "default -p <port>", e.g. "default -p 15211" with the default
			// port.
			props.setProperty("rpc.endpoints", "default -p " + port);
			ComponentServantImpl servant = new ComponentServantImpl();
			server = new ComponentServer(props, servant);
			server.start();
		}
	}

	private class ComponentServantImpl implements ComponentServant {
		
		
		@Override
		public Object call(String id, String context, String method, Map<String, Object> params) {
			SimpleRpcContext rpc = new SimpleRpcContext();
			rpc.setId(id);
			rpc.setContext(context);
			rpc.setMethod(method);
			if (params != null) {
				rpc.setParams(params);
			} else {
				rpc.setParams(new HashMap<String,Object>());
			}
			// iceClientIp is removed so controllers do not see it among the params, and it becomes
			// the context's source IP instead.
			Object clientIp = rpc.getParams().remove("iceClientIp");
			if (clientIp != null) {
				rpc.setFromIp(StringUtil.toString(clientIp));
			}
			
			//try get requestId
			Object reqId = rpc.getParams().get("requestId");
			// Without a requestId parameter, the call id is stored under requestId so error
			// handling and logs can find one.
			if(reqId==null){
				rpc.getParams().put("requestId", id);
			}
			
			
			Controller controller = ControllerContexts.getRpcController(context);
			if (IceRpcServiceImpl.this.defaultFlag && controller == null) {
			    controller = buildDefaultController(context);
			}

			// Both a missing controller and an unhandled method raise E719 to the caller instead
			// of returning a null result.
			if (controller == null || !controller.exe(rpc)) {
			    throw Errors.clone(Errors.E719, "method not found:" + method);
			}
			
			return rpc.getResult();
		}

		private Controller buildDefaultController(String context) {
			Iterator<Map.Entry<String, Controller>> iterator = ControllerContexts.getControllerMap().entrySet().iterator();
			// Falls back to the first controller in iteration order, wrapped under the requested
			// context.
			if(iterator.hasNext()) { // try first
				Map.Entry<String, Controller> e = iterator.next();

				Controller inst = e.getValue();
				ControllerWrapper wrapper = new ControllerWrapper(context, inst);
				ControllerContexts contexts = new ControllerContexts();
				contexts.addController(wrapper);
				return wrapper;
			}
			return null;
		}
	}
}
