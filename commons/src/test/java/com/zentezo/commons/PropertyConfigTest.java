/*
 * Starts a Spring context from the classpath file propertyConfigContext.xml and expects its
 * greeting bean to hold a value resolved from a placeholder; try-with-resources closes the
 * context.
 */
package com.zentezo.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PropertyConfigTest {

	@Test
	public void placeholdersResolveFromConfigLocations() {
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("propertyConfigContext.xml")) {
			assertEquals("hello from eph.properties", ctx.getBean("greeting"));
		}
	}
}
