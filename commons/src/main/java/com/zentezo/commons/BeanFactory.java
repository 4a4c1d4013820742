/*
 * Holds one process-wide Spring ApplicationContext so code outside the container can look beans up
 * by id. The context is built lazily from classpath*:applicationContext.xml on first lookup unless
 * setApplicationContext installed one earlier.
 */
package com.zentezo.commons;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * <p>
 * Description: springBeanFactory。本身不是spring的BeanFactory，是对spring的BeanFactory的封装，本类主要是为了让spring注入的对象在不支持spring的IoC容器管理的情况下仍然可以被使用（如：非Servlet和Bean中使用的类），尽量避免自己new对象。
 * <p>
 * 
 */
public final class BeanFactory {

    /**
     * volatile lets the double-checked lock in currentApplicationContext publish a fully built
     * context to other threads.
     */
    private static volatile ApplicationContext ac;

    /**
     * 获取spring的上下文中对象
     */
    public static ApplicationContext currentApplicationContext() {
        if (ac == null) {
            synchronized (BeanFactory.class) {
                if (ac == null) {
                    ClassPathXmlApplicationContext xac = new ClassPathXmlApplicationContext("classpath*:applicationContext.xml");
                    // Closes the context and its singletons when the JVM shuts down.
                    xac.registerShutdownHook();
                    ac = xac;
                }
            }
        }
        return ac;
    }

    /**
     * 是否已经生成过spring的上下文
     */
    public static boolean hasApplicationContext() {
        // Only reads the field, so it never triggers loading.
        if (ac != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置spring的上下文中对象
     */
    public static void setApplicationContext(ApplicationContext context) {
        // A null argument is ignored; a non-null one replaces any existing context without closing
        // it.
        if (context != null) {
            ac = context;
        }
    }

    /**
     * 根据beanId获取对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(String beanId) {
        return (T) currentApplicationContext().getBean(beanId);
    }

    /**
     * 根据beanId获取对象
     */
    public static <T> T getBean(String beanId, Class<T> returnType) {
        return currentApplicationContext().getBean(beanId, returnType);
    }

    public static boolean containBean(String beanId) {
        return currentApplicationContext().containsBean(beanId);
    }
}
