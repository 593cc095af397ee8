/*
 * Creates JDK dynamic proxies for a remote interface; each call on a proxy builds a fresh
 * RmiClientAction that makes one socket round trip to the server. One variant shows a modal
 * ModelDialog during the call, and the other calls directly. The address provider must be set
 * before the first call, because it is read at each call.
 */
package com.lw.rmi.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.JFrame;

public class RmiClient {
	private IServerAddress serverAddress;
	
	public void setServerAddress(IServerAddress serverAddress) {
		this.serverAddress = serverAddress;
	}

	/**
	 * 获取JDK动态代理实例 调用期间显示模态对话框
	 * @param parent
	 * @param dialogText
	 * @param interfase
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T>T getJDKProxy(JFrame parent,String dialogText,Class<?> interfase){
		ClassLoader classLoader = interfase.getClassLoader();
		Class<?>[] interfaces = {interfase};
		
		return (T) Proxy.newProxyInstance(classLoader, interfaces, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				RmiClientAction rmiClientAction = new RmiClientAction(method,args,serverAddress);
				ModelDialog dialog = new ModelDialog(parent,dialogText);
				dialog.setRmiClientAction(rmiClientAction);
				// A modal setVisible blocks until the dialog is disposed, so the call has finished
				// here and any error it recorded is rethrown to the caller.
				dialog.showDialog();
				if (dialog.getError() != null) {
					throw dialog.getError();
				}
				
				return rmiClientAction.getResult();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public <T>T getJDKProxy(Class<?> interfase){
		ClassLoader classLoader = interfase.getClassLoader();
		Class<?>[] interfaces = {interfase};
		
		return (T) Proxy.newProxyInstance(classLoader, interfaces, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				RmiClientAction rmiClientAction = new RmiClientAction(method,args,serverAddress);
				rmiClientAction.doRmi();
				return rmiClientAction.getResult();
			}
		});
	}
}
