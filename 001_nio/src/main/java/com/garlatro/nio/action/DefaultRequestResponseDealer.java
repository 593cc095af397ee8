/*
 * Maps action names to annotated methods and calls them with arguments taken from a JSON text.
 * addActionClass must run before a name can be handled: it creates one instance of the class and
 * records each @Action method in a static map that every dealer shares. dealRequest and
 * dealResponse both go through invoke, which looks up the name, fills each parameter from the JSON
 * and calls the method on that instance. Only dealRequest turns the result into JSON.
 */
package com.garlatro.nio.action;

import com.garlatro.util.ArgumentMaker;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述:默认的请求响应处理者，按动作名调用@ActionClass类中的@Action方法
 */
public class DefaultRequestResponseDealer implements IRequestResponseDealer {
	//动作名到动作方法的映射，所有处理者共用
	private static final Map<String, ActionDefinition> actionPool = new HashMap<String, ActionDefinition>();

	/**
	 * 描述:注册动作类，其中每个@Action方法以其动作名登记
	 * @param klass
	 * @throws Exception
	 */
	public static void addActionClass(Class<?> klass) throws Exception {
		if (!klass.isAnnotationPresent(ActionClass.class)) {
			throw new Exception("类【" + klass.getName() + "】没有@ActionClass注解！");
		}
		// One instance serves every action of the class, and Class.newInstance needs an accessible
		// no-argument constructor.
		Object object = klass.newInstance();
		for (Method method : klass.getDeclaredMethods()) {
			Action action = method.getAnnotation(Action.class);
			if (action != null) {
				synchronized (actionPool) {
					// A later class that declares the same action name replaces the earlier entry.
					actionPool.put(action.action(), new ActionDefinition(object, method));
				}
			}
		}
	}

	@Override
	public String dealRequest(String action, String json) throws Exception {
		Object result = invoke(action, json);
		// A void method or a null result gives null, not JSON text.
		return result == null ? null : ArgumentMaker.gson.toJson(result);
	}

	@Override
	public void dealResponse(String action, String json) throws Exception {
		invoke(action, json);
	}

	/**
	 * 描述:调用动作方法，@Para参数取json对象中的同名成员，其余参数取整个json
	 */
	private Object invoke(String action, String json) throws Exception {
		ActionDefinition definition;
		synchronized (actionPool) {
			definition = actionPool.get(action);
		}
		if (definition == null) {
			throw new Exception("动作【" + action + "】未注册！");
		}
		Parameter[] parameters = definition.method.getParameters();
		Object[] args = new Object[parameters.length];
		ArgumentMaker argumentMaker = null;
		for (int i = 0; i < parameters.length; i++) {
			Para para = parameters[i].getAnnotation(Para.class);
			if (para == null) {
				// A parameter without @Para takes the whole JSON text, so a response body of 6
				// calls onAdd(int sum) with 6.
				args[i] = ArgumentMaker.gson.fromJson(json, parameters[i].getParameterizedType());
				continue;
			}
			// The JSON is parsed into a named-argument table once, at the first @Para parameter,
			// and that table is reused for the rest.
			if (argumentMaker == null) {
				argumentMaker = new ArgumentMaker(json);
			}
			args[i] = argumentMaker.getArg(para.value(), parameters[i].getParameterizedType());
		}
		return definition.method.invoke(definition.object, args);
	}

	private static class ActionDefinition {
		private Object object;
		private Method method;

		ActionDefinition(Object object, Method method) {
			this.object = object;
			this.method = method;
		}
	}
}
