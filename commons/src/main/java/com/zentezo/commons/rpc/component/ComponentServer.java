package com.zentezo.commons.rpc.component;

import com.zentezo.commons.util.JsonUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import com.zeroc.Ice.Blobject;
import com.zeroc.Ice.Communicator;
import com.zeroc.Ice.ConnectionInfo;
import com.zeroc.Ice.Current;
import com.zeroc.Ice.IPConnectionInfo;
import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.ObjectAdapter;
import com.zeroc.Ice.OperationNotExistException;
import com.zeroc.Ice.OutputStream;
import com.zeroc.Ice.Util;

/**
 * An Ice server for one ComponentServant. The wire contract, written without Slice:
 * <ul>
 * <li>object adapter "rpc" on the endpoints in the property "rpc.endpoints", one object with the
 * identity "component";</li>
 * <li>operation "call", in-parameters four strings: id, context, method and the params as a JSON
 * object (empty for none); answered with one string, the JSON of what the servant returned;</li>
 * <li>"iceClientIp" is added to the params from the connection's remote address unless the client
 * sent it;</li>
 * <li>any other operation fails with OperationNotExistException, and a failure inside the call
 * reaches the client as an UnknownException that holds its text.</li>
 * </ul>
 */
public class ComponentServer {
	private final Properties props;
	private final ComponentServant servant;
	private Communicator communicator;

	public ComponentServer(Properties props, ComponentServant servant) {
		this.props = props;
		this.servant = servant;
	}

	/**
	 * Starts the communicator and activates the adapter; calls are served on Ice's own threads.
	 */
	public void start() {
		communicator = Util.initialize();
		ObjectAdapter adapter = communicator.createObjectAdapterWithEndpoints("rpc",
				props.getProperty("rpc.endpoints"));
		adapter.add(new ComponentBlobject(), Util.stringToIdentity("component"));
		adapter.activate();
	}

	private class ComponentBlobject implements Blobject {
		@SuppressWarnings("unchecked")
		@Override
		public com.zeroc.Ice.Object.Ice_invokeResult ice_invoke(byte[] inParams, Current current) {
			if (!"call".equals(current.operation)) {
				throw new OperationNotExistException(current.id, current.facet, current.operation);
			}
			InputStream in = new InputStream(communicator, inParams);
			in.startEncapsulation();
			String id = in.readString();
			String context = in.readString();
			String method = in.readString();
			String json = in.readString();
			in.endEncapsulation();
			Map<String, Object> params;
			try {
				params = JsonUtil.toBean(json, Map.class);
			} catch (IOException ex) {
				throw new IllegalArgumentException("params are not a JSON object: " + json, ex);
			}
			if (params != null && current.con != null && !params.containsKey("iceClientIp")) {
				ConnectionInfo info = current.con.getInfo();
				if (info instanceof IPConnectionInfo) {
					params.put("iceClientIp", ((IPConnectionInfo) info).remoteAddress);
				}
			}
			Object result = servant.call(id, context, method, params);
			OutputStream out = new OutputStream(communicator);
			out.startEncapsulation();
			out.writeString(JsonUtil.toJson(result));
			out.endEncapsulation();
			return new com.zeroc.Ice.Object.Ice_invokeResult(true, out.finished());
		}
	}
}
