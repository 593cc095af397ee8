/*
 * Pairs a reflected method with the object it is invoked on. MethodFactory.methodPool holds one of
 * these for each configured interface method.
 */
package com.lw.rmi.core;

import java.lang.reflect.Method;

/**
 * <p>Description:方法定义 接口实现类中的方法及其实例对象 用于反射调用</p>
 */
public class MethodDefinition {
	private Method method;
	private Object object;

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}
}
