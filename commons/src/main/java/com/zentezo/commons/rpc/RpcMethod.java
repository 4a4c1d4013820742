/*
 * Runtime-retained annotation for methods, carrying one or more names in value, so reflection can
 * find the methods and register them.
 */
package com.zentezo.commons.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
/**
 * <pre>
 * out(方法不能为java保留字)
 * </pre>
 */
public @interface RpcMethod {
	String[] value();
}
