/*
 * Runs a demonstration in one process. It starts a Server from server.properties, registers
 * MathAction, connects two clients, sends a request, a broadcast and a private message, and takes
 * one client offline. It then starts an RmiServer mapped by rmi.xml and calls IGreeting.hello
 * through a client proxy. The sleeps give the server and client threads time to print before the
 * next step.
 */
package com.garlatro.example;

import com.garlatro.nio.action.Action;
import com.garlatro.nio.action.ActionClass;
import com.garlatro.nio.action.DefaultRequestResponseDealer;
import com.garlatro.nio.action.Para;
import com.garlatro.nio.core.Client;
import com.garlatro.nio.core.ClientActionAdapter;
import com.garlatro.nio.core.Server;
import com.garlatro.util.ArgumentMaker;
import com.garlatro.util.IListener;
import com.lw.rmi.core.MethodFactory;
import com.lw.rmi.core.RmiClient;
import com.lw.rmi.core.RmiServer;
import com.lw.rmi.core.ServerAddress;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 示例：NIO服务器与客户端的请求响应、群发、私发、下线，以及一次RMI远程调用
 */
public class Example {

	@ActionClass
	public static class MathAction {
		@Action(action = "add")
		public int add(@Para("a") int a, @Para("b") int b) {
			return a + b;
		}

		@Action(action = "onAdd")
		public void onAdd(int sum) {
			System.out.println("add的响应：" + sum);
		}
	}

	public interface IGreeting {
		String hello(String name);
	}

	public static class Greeting implements IGreeting {
		@Override
		public String hello(String name) {
			return "你好，" + name + "！";
		}
	}

	public static void main(String[] args) throws Exception {
		IListener printer = message -> System.out.println("[服务器] " + message);
		String config = resource("/server.properties");

		Server server = new Server();
		server.addListener(printer);
		server.loadConfig(config);
		// Registered before startUp, so add exists before any client can ask for it.
		DefaultRequestResponseDealer.addActionClass(MathAction.class);
		server.startUp();

		Client one = newClient("one", config);
		Client two = newClient("two", config);
		// The body becomes {"a":1,"b":2}, so the server computes 3 and onAdd prints it.
		ArgumentMaker argument = new ArgumentMaker();
		argument.addArg("a", 1);
		argument.addArg("b", 2);
		one.request("add", "onAdd", argument.toString());
		one.toOther("大家好！");
		// two's id is the address of the private message.
		one.toOne(two.getId(), "悄悄话");
		Thread.sleep(1000);
		one.offline();
		// Gives the server time to report the client that went offline before the RMI part starts.
		Thread.sleep(1500);

		RmiServer rmiServer = new RmiServer();
		rmiServer.addListener(printer);
		rmiServer.setThreadPoolExecutor(new ThreadPoolExecutor(2, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
		// The interface-to-implementation mapping is loaded before the server starts and before
		// the proxy call.
		MethodFactory.scanRMIConfig(resource("/rmi.xml"));
		rmiServer.startUp();
		RmiClient rmiClient = new RmiClient();
		// The RMI server is given no port, so the client looks for it at DEFAULT_RMI_PORT.
		rmiClient.setServerAddress(() -> new ServerAddress("localhost", RmiServer.DEFAULT_RMI_PORT));
		IGreeting greeting = rmiClient.getJDKProxy(IGreeting.class);
		System.out.println("RMI结果：" + greeting.hello("世界"));

		rmiServer.shutDown();
		server.shutDown();
		// 服务器宕机不断开仍在线的客户端，其接收线程会一直等待
		System.exit(0);
	}

	private static Client newClient(String name, String config) throws Exception {
		Client client = new Client();
		client.loadConfig(config);
		// Only the two message callbacks are overridden, and the others stay as
		// ClientActionAdapter defines them.
		client.setClientAction(new ClientActionAdapter() {
			@Override
			public void toOther(String from, String msg) {
				System.out.println(name + "收到【" + from + "】的群发：" + msg);
			}

			@Override
			public void toOne(String from, String msg) {
				System.out.println(name + "收到【" + from + "】的私信：" + msg);
			}
		});
		client.connect();
		System.out.println(name + "已连接，id：" + client.getId());
		return client;
	}

	private static String resource(String name) throws Exception {
		return new File(Example.class.getResource(name).toURI()).getPath();
	}
}
