/*
 * Drives the two servlet listeners with mock servlet contexts and checks the static state they
 * fill: the system properties and EncodedPropertyHelper's shared instance, and BeanFactory's
 * current application context.
 */
package com.zentezo.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class WebListenersTest {

	@Test
	public void propertyConfigListenerLoadsFilesAndCopiesInitParameters() {
		// This system property is set in advance so the test can show that an init parameter with
		// the same name does not overwrite it, while wl.copied, which is not yet set, is copied
		// in.
		System.setProperty("wl.kept", "command-line");
		MockServletContext context = new MockServletContext();
		// The "property-files" init parameter names the locations that the listener loads into the
		// shared helper and into the system properties.
		context.addInitParameter("property-files", "classpath:eph.properties");
		context.addInitParameter("wl.kept", "web.xml");
		context.addInitParameter("wl.copied", "web.xml");
		new PropertyConfigListener().contextInitialized(new ServletContextEvent(context));
		assertEquals("from-classpath", System.getProperty("eph.classpath"));
		assertEquals("from-classpath", EncodedPropertyHelper.getInstance().getProp().getProperty("eph.classpath"));
		assertEquals("command-line", System.getProperty("wl.kept"));
		assertEquals("web.xml", System.getProperty("wl.copied"));
	}

	@Test
	public void webInitListenerHandsTheRootContextToBeanFactory() {
		StaticWebApplicationContext root = new StaticWebApplicationContext();
		root.registerSingleton("thing", StringBuilder.class);
		MockServletContext context = new MockServletContext();
		// The root context is stored under Spring's standard attribute, and WebInitListener is
		// expected to hand it to BeanFactory so that static lookups resolve through it.
		context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
		new WebInitListener().contextInitialized(new ServletContextEvent(context));
		assertSame(root, BeanFactory.currentApplicationContext());
		assertSame(root.getBean("thing"), BeanFactory.getBean("thing"));
	}
}
