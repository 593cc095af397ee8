/*
 * Builds a static pool of implementation methods keyed by method id, each paired with the instance
 * to call it on, from the "implement" elements of an XML file. The server handler looks requests
 * up in this pool, so scanRMIConfig must run before any request arrives, since a lookup in an
 * empty pool returns null.
 */
package com.lw.rmi.core;

import com.garlatro.util.XMLParser;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MethodFactory {
	/**
	 * methodPool:接口方法池
	 */
	public static Map<Integer, MethodDefinition> methodPool = new HashMap<Integer, MethodDefinition>();
	
	/**
	 * <p>Title:scanRMIConfig</p>
	 * <p>Description: 扫描XML配置文件 装填需要RMI的方法</p>
	 * @param configPath
	 * @throws Exception
	 * void
	 */
	public static void scanRMIConfig(String configPath) throws Exception {
		// One implementation instance is created per element and shared by all of its methods, so
		// the class needs an accessible no-argument constructor.
		new XMLParser(){
			@Override
			public void dealElement(Element element,int deep) throws Exception {
				
				//获取接口的全类名
				String interfaceName = element.getAttribute("inteface");
				//获取接口实现类的全类名
				String className = element.getAttribute("class");
				//加载接口
				Class<?> interfase = Class.forName(interfaceName);
				//加载接口实现类
				Class<?> clazz = Class.forName(className);
				//创建接口实现类的实例对象
				Object object = clazz.newInstance();
				
				//获取接口的所有方法
				Method[] methods = interfase.getDeclaredMethods();
				for (Method method : methods) {
					//获取方法在接口中的描述 并以此生成一个hash码作为方法的唯一id
					String strMethod = method.toString();
					// The id is the hash of the interface method's toString, the same string the
					// client proxy hashes, so both sides agree; a later entry with the same id
					// replaces the earlier one.
					int methodId = strMethod.hashCode();
					
					//获取方法名
					String methodName = method.getName();
					//获取方法形参的class数组
					Class[] parameterTypes = method.getParameterTypes();
					//根据方法形参加载接口实现类中的根方法
					Method relMethod = clazz.getDeclaredMethod(methodName, parameterTypes);
					
					//创建方法定义对象 写入方法和对象实例 用于之后方法的反射调用
					MethodDefinition methodDefinition = new MethodDefinition();
					methodDefinition.setMethod(relMethod);
					methodDefinition.setObject(object);
					
					//写入反射池
					methodPool.put(methodId, methodDefinition);
				}
			}
		}.parse(XMLParser.getDocument(configPath), "implement");
	}
	
	/**
	 * <p>Title:getMethodDefinition</p>
	 * <p>Description: 根据方法id获取方法定义</p>
	 * @param methodId
	 * @return
	 * MethodDefinition
	 */
	public MethodDefinition getMethodDefinition(int methodId) {
		return methodPool.get(methodId);
	}
}
