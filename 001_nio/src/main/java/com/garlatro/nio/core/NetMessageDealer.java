/*
 * Dispatches a message by reflection. The command name becomes a handler name, and the
 * one-argument NetMessage method of that name declared on the target's class is invoked.
 */
package com.garlatro.nio.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NetMessageDealer {

	static void dealMessage(Object object, NetMessage netMessage)
			throws NoSuchMethodException, SecurityException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		Class<?> klass = object.getClass();
		EnetCommand command = netMessage.getCommand();
		String methodName = "deal" + commandToMethodName(command.name());
		// getDeclaredMethod finds only methods declared on the object's own class, not inherited
		// ones. Package-private handlers work because the caller is in the same package.
		Method method = klass.getDeclaredMethod(methodName, NetMessage.class);
		method.invoke(object, netMessage);
	}

	private static String commandToMethodName(String name) {
		StringBuffer str = new StringBuffer();
		for (String string : name.split("_")) {
			// Each underscore-separated part is capitalised, e.g. TO_OTHER becomes ToOther and ID
			// becomes Id.
			string = string.substring(0, 1) + string.toLowerCase().substring(1);
			str.append(string);
		}
		return str.toString();

	}

}
