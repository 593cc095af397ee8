/*
 * Runtime-retained annotation for method parameters whose one required value is a property name
 * string.
 */
package com.garlatro.nio.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Para {

	/**
	 * 属性名称
	 */
	public String value() ;
}
