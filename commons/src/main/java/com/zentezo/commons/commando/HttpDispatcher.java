package com.zentezo.commons.commando;

/**
 * HttpDispatcher(<code>Controller</code>的子类)将客户端的HTTP请求参数转为映射,
 * 然后传递给
 * <code>com.zentezo.commons.commando.AbstractAction</code>的<code>execute</code>方法, 并将返回值格式化后返回给客户端.
 *
 */
public class HttpDispatcher extends Controller {
}
