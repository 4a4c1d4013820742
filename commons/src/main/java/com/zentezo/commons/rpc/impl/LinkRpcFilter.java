/*
 * Chains a list of RpcFilters: precall runs them in order and stops at the first one that returns
 * false, while postcall runs them in reverse order, so the first filter wraps the rest. A null
 * list lets every call through.
 */
package com.zentezo.commons.rpc.impl;

import com.zentezo.commons.rpc.RpcContext;
import com.zentezo.commons.rpc.RpcFilter;

import java.util.List;

public class LinkRpcFilter implements RpcFilter {

	private List<RpcFilter> filters;

	public LinkRpcFilter() {
	}

	@Override
	public boolean precall(RpcContext rc) {
		if (filters != null) {
			for (int i = 0; i < filters.size(); i++) {
				RpcFilter f = filters.get(i);
				if (!f.precall(rc)) {
					return false;
				}
			}
			return true;
		} else {
			return true;
		}
	}

    @Override
    public void postcall(RpcContext rc) {
		if (filters != null) {
			for (int i = filters.size() - 1; i >= 0; i--) {
				RpcFilter f = filters.get(i);
				f.postcall(rc);
			}
		} else {
			return;
		}
    }

	public void setFilters(List<RpcFilter> filters) {
		this.filters = filters;
	}

}
