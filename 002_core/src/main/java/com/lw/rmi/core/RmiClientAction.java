/*
 * Performs one remote call over a fresh socket. It writes the method id and the JSON argument list
 * as two UTF strings, reads one UTF reply holding a JSON ReturnValue, and keeps the decoded result
 * for getResult. A server-side failure comes back as the exception inside ReturnValue and is
 * thrown here.
 */
package com.lw.rmi.core;

import com.garlatro.util.ArgumentMaker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;

public class RmiClientAction{
	private Method method;
	private Object[] args;
	private IServerAddress serverAddress;
	
	private Object result;

	public RmiClientAction(Method method, Object[] args,IServerAddress serverAddress) {
		this.method = method;
		this.args = args;
		this.serverAddress = serverAddress;
	}

	void doRmi() throws Throwable{
		//创建与RMI服务器之间的套接字连接
		Socket client = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		
		try {
			client = new Socket(serverAddress.getServerAddress().getIp(), serverAddress.getServerAddress().getPort());
			dis = new DataInputStream(client.getInputStream());
			dos = new DataOutputStream(client.getOutputStream());			
		} catch (IOException e) {
			throw e;
		}

		try {
			//1.将要调用的方法和参数写入JSON对象 传递给服务器
			//获取方法的hash码作为id传输给服务端
			String methodId = method.toString().hashCode() + "";
			//获取方法参数列表序列化后的字符串
			String strArgs = doArgToJson(args);

			// The order of these two writes must match the server, which reads the id first and
			// then the arguments.
			dos.writeUTF(methodId);
			dos.writeUTF(strArgs);

			//2.开始接收RMI对象返回结果
			String strResult = dis.readUTF();
			
			ReturnValue returnValue = ArgumentMaker.gson.fromJson(strResult, ReturnValue.class);
			if(returnValue.isOk()) {
				//void方法没有返回值（gson不接受void类型）
				if (method.getReturnType() != void.class) {
					// Decoding with the generic return type means a List<String> result comes back
					// with String elements, not untyped maps.
					result = ArgumentMaker.gson.fromJson(returnValue.getRetResult(), method.getGenericReturnType());
				}
			} else {
				throw returnValue.getE();
			}
		} finally {
			//无论成功、失败还是读写解析出错，都释放连接
			client.close();
		}
	}
	
	Object getResult() {
		return result;
	}

	/**
	 * <p>Title:doArgToJson</p>
	 * <p>Description: 将方法的参数列表序列化方法</p>
	 * @param args
	 * @return
	 * String
	 */
	private String doArgToJson(Object[] args) {
		ArgumentMaker argumentMaker = new ArgumentMaker();
		//无参方法的代理调用中args为null
		for (int i = 0; args != null && i < args.length; i++) {
			// Arguments are keyed arg0, arg1, and so on by position, and the server reads them
			// back under the same keys.
			argumentMaker.addArg("arg"+i, args[i]);
		}
		return argumentMaker.toString();
	}
}
