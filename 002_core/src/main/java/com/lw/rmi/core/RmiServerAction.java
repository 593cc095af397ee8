/*
 * Serves one accepted connection on a pool thread. It reads the method id and JSON arguments,
 * looks the method up in MethodFactory's pool, invokes it on the stored instance, and writes back
 * one JSON ReturnValue before closing the socket. Lookup, decoding and invocation failures go to
 * the client inside the ReturnValue, while stream failures are only printed.
 */
package com.lw.rmi.core;

import com.garlatro.util.ArgumentMaker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.Socket;

public class RmiServerAction implements Runnable {
	/**
	 * client:客户端的套接字对象
	 */
	private Socket client;
	/**
	 * dis:套接字上的输入流过滤器
	 */
	private DataInputStream dis;
	/**
	 * dos:套接字上的输出流过滤器
	 */
	private DataOutputStream dos;

	/**
	 * <p>
	 * Description:构造函数
	 * </p>
	 * 
	 */
	public RmiServerAction(Socket client) {
		this.client = client;
	}

	/**
	 * <p>
	 * Title:run
	 * </p>
	 * <p>
	 * Description:在RMI服务器的响应线程中增加 run方法 完成方法的反射调用 并返回调用结果
	 * </p>
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		ReturnValue retValue = new ReturnValue();
		
		try {
			// 首先打开套接字上的输入输出流（过滤器）
			dis = new DataInputStream(client.getInputStream());
			dos = new DataOutputStream(client.getOutputStream());

			// 1.接受客户连接传输的两个字符串 解析出需要调用的方法和方法参数列表信息
			String strMethodId = dis.readUTF();
			String argString = dis.readUTF();

			// A non-numeric id throws here, outside the inner try, so no reply is written and the
			// client's readUTF fails when the socket closes.
			int methodId = Integer.valueOf(strMethodId);

			// 1.根据方法id查找接口实现类中的对应方法
			// 2.将json参数反序列化为方法参数对应的具体参数对象列表

			try {
				MethodDefinition methodDefinition = MethodFactory.methodPool.get(methodId);
				if (methodDefinition == null) {
					throw new MethodNotFinding("方法id未找到！");
				}

				// 获取方法和对象
				Method method = methodDefinition.getMethod();
				Object object = methodDefinition.getObject();
				
				//获取对应的参数对象
				Object[] args = jsonToObj(method, argString);
				
				//方法反射调用
				Object objResult = method.invoke(object, args);
				
				retValue.setOk(true);
				// The result is encoded to JSON by itself and stored as a string inside the
				// ReturnValue, which is encoded again; the client decodes both layers.
				retValue.setRetResult(ArgumentMaker.gson.toJson(objResult));
			} catch (Exception e) {
				retValue.setOk(false);
				// An exception thrown by the target method arrives wrapped in
				// InvocationTargetException, and that wrapper is what gets stored.
				retValue.setE(e);
			}

			// 3.方法返回结果json序列化
			// 4.out写出至结果流
			dos.writeUTF(ArgumentMaker.gson.toJson(retValue));
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			//关闭套接字
			close();
		}
	}

	private Object[] jsonToObj(Method method, String argString) {
		ArgumentMaker argumentMaker = new ArgumentMaker(argString);
		Parameter[] parameters = method.getParameters();
		int parametersCount = parameters.length;
		if (parametersCount <= 0) {
			return new Object[0];
		}

		Object[] args = new Object[parametersCount];
		for (int i = 0; i < parametersCount; i++) {
			// The parameterized type lets a generic parameter such as List<String> decode with its
			// element type.
			Type type = parameters[i].getParameterizedType();
			//根据argx的键名从ArgumentMaker中获取具体的实例对象
			args[i] = argumentMaker.getArg("arg" + i, type);
		}
		return args;
	}

	/**
	 * <p>
	 * Title:close
	 * </p>
	 * <p>
	 * Description:close方法 关闭套接字过滤器
	 * </p>
	 * void
	 */
	private void close() {
		// 关闭输入输出套接字
		if (dis != null) {
			try {
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				dis = null;
			}
		}
		// Each resource is closed in its own try, so a failure on one still lets the next close,
		// and each field is nulled so a repeated close does nothing.
		if (dos != null) {
			try {
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				dos = null;
			}
		}
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				client = null;
			}
		}
	}
}
