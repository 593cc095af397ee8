/*
 * Runtime-retained method annotation binding a method to the request action string it serves.
 */
package com.garlatro.nio.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求响应方法注解，action为请求动作名；
 * 所在类以@ActionClass注解；
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
	String action();
}
