/*
 * Runtime-retained class annotation whose value AbstractAction's constructor reads as the path to
 * register the action under.
 */
package com.zentezo.commons.commando;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解用户定义Action的Path信息.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActionPath {
	String value();
}
