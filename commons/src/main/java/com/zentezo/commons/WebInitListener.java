/*
 * At startup, hands Spring's root web application context to BeanFactory if it has none yet, then
 * makes one bean lookup so that failures show up during deployment.
 */
package com.zentezo.commons;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.web.context.WebApplicationContext;

public class WebInitListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent e) {
		
		try{
			if(!BeanFactory.hasApplicationContext()){
				 WebApplicationContext context  = null;
				try{
				 	// Any Throwable here, such as a ClassCastException, leaves context null and
				 	// BeanFactory unset.
				 	context =  (WebApplicationContext) e.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
				}catch(Throwable e1){
					//没有声明特定的listener importance
				}
				 if(context!=null){
					 BeanFactory.setApplicationContext(context);
				 }
			}
			//检查一次是否可以找出相关的bean，测试
			BeanFactory.containBean("xxx-unknown");
		}catch(RuntimeException ex){
			// Rethrown after printing so the container sees the failed initialization.
			ex.printStackTrace();
			throw ex;
		}
	
		System.out.println("WebInitListener contextInitialized.");
	}

	public void contextDestroyed(ServletContextEvent e) {

		System.out.println("WebInitListener destroyed.");
	}

}
