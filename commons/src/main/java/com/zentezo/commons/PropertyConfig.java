/*
 * Spring placeholder configurer that swaps the property set it resolves against. processProperties
 * copies Spring's props into a new EncodedPropertyHelper, reloads that helper from
 * configLocations, and passes the helper's getProp() to the superclass for ${...} substitution.
 * configLocations and debug are bean properties and must be set before Spring calls
 * processProperties.
 */
package com.zentezo.commons;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 占位符配置：将 spring 传入的 Property 与 configLocations 中的配置文件
 * 通过 EncodedPropertyHelper 合并后，再交给 spring 做 ${xx} 替换。
 * debug 为 true 时输出所有 system property。
 */
public final class PropertyConfig extends PropertyPlaceholderConfigurer {
	 private  static final Logger logger = LoggerFactory.getLogger(PropertyConfig.class);
	
	  private boolean debug;
	  
	public boolean isDebug() {
		return debug;
	}


	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	private List<String>  configLocations;
	
	private EncodedPropertyHelper propertyHelper;
	
	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
			throws BeansException {
		logger.info("configLocations:{}",configLocations);
		logger.info("before props:{}",props.keySet());
		
		// A new helper is made on every run, so an instance handed out earlier by
		// getPropertyHelper is not the one used here.
		propertyHelper =  new EncodedPropertyHelper();
		propertyHelper.put(props);
		
		// Runs after put, so the helper already holds Spring's props when the files are read; a
		// null configLocations is passed on unchanged.
		propertyHelper.reload(configLocations);
		
		logger.info("after props:{}",propertyHelper.getProp().keySet());
		
		super.processProperties(beanFactoryToProcess, propertyHelper.getProp());
		
		// Runs after the superclass has replaced placeholders, and lists JVM system properties
		// rather than the merged set.
		if(debug){
		for(Map.Entry e :System.getProperties().entrySet()){
			logger.info("before process System Property K[{}]=>V[{}]", e.getKey(),e.getValue());
			
			}
		}
	}


	public List<String> getConfigLocations() {
		return configLocations;
	}


	public void setConfigLocations(List<String> configLocations) {
		this.configLocations = configLocations;
	}


	public EncodedPropertyHelper getPropertyHelper() {
		// Lazily creates an empty helper when called before processProperties; that instance is
		// replaced once processProperties runs.
		if(propertyHelper==null){
			propertyHelper =  new EncodedPropertyHelper();
		}
		return propertyHelper;
	}

}
