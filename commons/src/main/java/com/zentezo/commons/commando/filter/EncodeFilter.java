/*
 * Servlet filter that sets the request character encoding, UTF-8 unless the filter's "encoding"
 * init parameter overrides it, then passes the request down the chain.
 */
package com.zentezo.commons.commando.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class EncodeFilter implements Filter {

	private String encoding = "UTF-8";

	public EncodeFilter() {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse rsp, FilterChain next) throws IOException, ServletException {
		// This must happen before anything reads parameters or the body, or the container decodes
		// them with its own default.
		req.setCharacterEncoding(encoding);
		next.doFilter(req, rsp);
	}

	public void init(FilterConfig config) throws ServletException {
		String s = config.getInitParameter("encoding");
		if (s != null) {
			encoding = s;
		}
	}

}
