/*
 * Servlet listener that, at startup, records the webapp root path and walks every context init
 * parameter. Values of property-files and remote-files are split on commas and reloaded into the
 * shared EncodedPropertyHelper instance. Every parameter is then copied to a system property
 * unless one already exists. Shutdown does nothing.
 */
package com.zentezo.commons;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载 WEB-INF/web.xml 中 property-files / remote-files 参数配置的属性文件，
 * 并把各个 init 参数写入 system property（已存在的不覆盖）。例如：
 * 
 * 
 *  <listener>
 *		<listener-class>com.zentezo.commons.PropertyConfigListener</listener-class>
 *		</listener>
		
		 <context-param>
		 <param-name>property-files</param-name>
		 <param-value>WEB-INF/classes/resources/config/vdiadmin/report.properties,xxxxx.properties</param-value>
		 </context-param>
		 
 */
public class PropertyConfigListener implements  ServletContextListener{
	private  static final Logger logger = LoggerFactory.getLogger(PropertyConfigListener.class);
	/**
	 * Static and set only in contextInitialized, so getRealPath returns null before startup or
	 * when the container cannot map "/" to a disk path.
	 */
	private static String realPath ;
	
	public static String getRealPath(){
		return realPath;
	}
	public void contextDestroyed(ServletContextEvent sc) {

	}

	public void contextInitialized(ServletContextEvent sc) {
		logger.info("PropertyConfigListener react to contextInitialized");
		
		realPath = sc.getServletContext().getRealPath("/");
		logger.info("webapp read path:{}",realPath);
		
		Enumeration names = sc.getServletContext().getInitParameterNames();
		 while(names.hasMoreElements()){
			 String name = (String) names.nextElement();	
			 String value = sc.getServletContext().getInitParameter(name);	
			
		// 1加载属性文件，		 
		 if("property-files".equals(name)||"remote-files".equals(name)){
			 // No trimming: "a.properties, b.properties" yields " b.properties" with a leading
			 // space.
			 String[] fs = value.split(",");	
			 try{
				 List<String> pf = Arrays.asList(fs);
				 EncodedPropertyHelper ep = EncodedPropertyHelper.getInstance();
				
				 ep.reload(pf);
			
			 }catch(Exception ex){
				 // A failed load is only logged; the loop goes on, and this parameter is still
				 // copied to system properties below.
				 logger.warn("load properties fail. file path:{}",value,ex);
			
			 }		
			}
	//2加载其它配置
		  if(System.getProperty(name) ==null){
			 System.setProperty(name, value);//初始化
		     }
		 }
	}

}
