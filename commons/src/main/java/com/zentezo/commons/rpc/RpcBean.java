/*
 * Marker annotation for classes, kept at runtime so reflection can find it;
 * Controller.removeActions expects classes that carry it.
 */
package com.zentezo.commons.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
/**
 * <pre>
 * out(方法在父类上时,子类必须添加方法)
 * </pre>
 */
public @interface RpcBean {
}
