/*
 * Runs a real Server and real Clients over loopback and checks each job by what arrives: ids,
 * request and response dispatch through the shared default dealer, messages to one client or to
 * all others, going offline, abnormal drops, start and stop reports, and loading the config.
 * Callbacks are recorded in thread-safe lists or a blocking queue, because the server and the
 * clients call them from their own threads. Each test starts its own server on a free port, and
 * the @AfterEach hook shuts it down.
 */
package com.garlatro.nio.core;

import static org.junit.jupiter.api.Assertions.*;

import com.garlatro.nio.action.Action;
import com.garlatro.nio.action.ActionClass;
import com.garlatro.nio.action.DefaultRequestResponseDealer;
import com.garlatro.nio.action.Para;
import com.garlatro.util.IListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every job of Server and Client, through the real classes on loopback.
 */
public class ServerClientTest {

	/**
	 * Registered once, in register(). The dealer calls an instance that it creates itself, so
	 * calls is static and tests clear it before they read from it.
	 */
	@ActionClass
	public static class Calc {
		static BlockingQueue<Object> calls = new LinkedBlockingQueue<>();

		@Action(action = "add")
		public int add(@Para("a") int a, @Para("b") List<Integer> b) {
			return a + b.stream().mapToInt(Integer::intValue).sum();
		}

		@Action(action = "onAdd")
		public void onAdd(int sum) {
			calls.add(sum);
		}

		@Action(action = "echo")
		public String echo(String text) {
			calls.add(text);
			return text;
		}
	}

	/** Records every callback of a client, in order. */
	static class Events extends ClientActionAdapter {
		final List<String> list = new CopyOnWriteArrayList<>();
		/**
		 * This is what ensureOffline answers. False makes the client stop going offline after it
		 * asks.
		 */
		boolean offline = true;

		public void afterConnect() { list.add("afterConnect"); }
		public void serverAbnormalDrop() { list.add("serverAbnormalDrop"); }
		public boolean ensureOffline() { list.add("ensureOffline"); return offline; }
		public void beforeOffline() { list.add("beforeOffline"); }
		public void afterOffline() { list.add("afterOffline"); }
		public void toOne(String from, String msg) { list.add("toOne " + from + " " + msg); }
		public void toOther(String from, String msg) { list.add("toOther " + from + " " + msg); }
	}

	private final List<String> reports = new CopyOnWriteArrayList<>();
	/**
	 * Collects every message the server speaks out, so tests check its reports by their exact
	 * text.
	 */
	private final IListener recorder = reports::add;
	private Server server;
	private int port;

	@BeforeAll
	static void register() throws Exception {
		DefaultRequestResponseDealer.addActionClass(Calc.class);
	}

	@AfterEach
	void stop() {
		// JUnit makes a new instance for each test, so server is null unless this test assigned
		// it.
		if (server != null) {
			server.shutDown();
		}
	}

	static int freePort() throws IOException {
		// Port 0 makes the system pick a free port, which is read before the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void await(String what, List<String> list, String expected) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s in all, and stops as soon as the entry
		// appears.
		for (int i = 0; i < 100 && !list.contains(expected); i++) {
			Thread.sleep(50);
		}
		assertTrue(list.contains(expected), what + " lacks " + expected + ": " + list);
	}

	/**
	 * Returns once a connection is refused. A connection that still succeeds is closed and tried
	 * again after 50 ms, for up to about 5 s.
	 */
	private void awaitRefused() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("localhost", port).close();
			} catch (IOException e) {
				return;
			}
			Thread.sleep(50);
		}
		fail("port " + port + " still open");
	}

	private void startServer() throws Exception {
		port = freePort();
		server = new Server();
		server.setPort(port);
		// A delay of 100 lets offline and drop reports arrive within the await limits.
		// deadCheckKeepsItsDefaultIntervalUnlessSet shows that without it no offline report
		// appears within 1 s.
		server.setDidadidaDelayTime(100);
		server.addListener(recorder);
		server.startUp();
	}

	private Client connect(Events events) throws Exception {
		Client client = new Client();
		client.setPort(port);
		client.setClientAction(events);
		client.connect();
		// Reachable by the others once it knows its id.
		client.getId();
		return client;
	}

	@Test
	void startsAndStops() throws Exception {
		startServer();
		// The startup report is already in the list when startUp returns.
		assertTrue(reports.contains("NIO服务器启动完毕！"));
		new Socket("localhost", port).close();
		reports.clear();
		// A second startUp on a running server only reports that it is open, never that it is
		// opening.
		server.startUp();
		assertTrue(reports.contains("NIO服务器已开启！"));
		assertFalse(reports.contains("NIO服务器正在开启！"));
		server.shutDown();
		assertTrue(reports.contains("NIO服务器已宕机！"));
		// A blocked accept() lets go of the port a moment after close() returns.
		awaitRefused();
		// The polling and connection threads report their end on their own time.
		reports.clear();
		// A second shutDown reports that the server is already down and does not repeat the stop
		// report.
		server.shutDown();
		assertTrue(reports.contains("NIO服务器已经宕机！"));
		assertFalse(reports.contains("NIO服务器已宕机！"));
		server.startUp();
		new Socket("localhost", port).close();
		// A failing accept stops the whole server, not just the accept loop. close() clears the
		// socket field, so it waits until the accept thread is blocked in accept().
		await("reports", reports, "NIO服务器开始侦听客户端连接请求……");
		Thread.sleep(200);
		server.close();
		await("reports", reports, "NIO服务器已宕机！");
	}

	@Test
	void connectGivesTheServersId() throws Exception {
		startServer();
		Events events = new Events();
		Client client = connect(events);
		// Only afterConnect has fired by the time connect and getId return.
		assertEquals(Arrays.asList("afterConnect"), events.list);
		String id = client.getId();
		assertTrue(id.matches("127\\.0\\.0\\.1@-?\\d+"), id);
		await("reports", reports, "客户端【" + id + "】已连接服务器！");
	}

	@Test
	void requestReachesActionAndResponseReturns() throws Exception {
		startServer();
		Calc.calls.clear();
		Client client = connect(new Events());
		// The server runs add, and the client handles the reply with onAdd. The JSON body fills
		// the @Para parameters a and b.
		client.request("add", "onAdd", "{\"a\":1,\"b\":[2,3]}");
		// poll waits up to 5 s for onAdd to record 1 + 2 + 3 = 6.
		assertEquals(6, Calc.calls.poll(5, TimeUnit.SECONDS));
		// One name both ways: the server's echo, then the client's echo with its result.
		client.request("echo", "\"hi\"");
		assertEquals("hi", Calc.calls.poll(5, TimeUnit.SECONDS));
		assertEquals("hi", Calc.calls.poll(5, TimeUnit.SECONDS));
		// An unknown action gets no reply, and the server keeps serving.
		client.request("nothing", "{}");
		client.request("add", "onAdd", "{\"a\":4,\"b\":[]}");
		// 4 plus the sum of an empty list gives 4.
		assertEquals(4, Calc.calls.poll(5, TimeUnit.SECONDS));
	}

	/**
	 * Speaks the wire protocol by hand. The first message from the server carries the ID command,
	 * and the action echo*reply runs echo and sends the result back under the action reply.
	 */
	@Test
	void requestActionIsSplitAtStar() throws Exception {
		startServer();
		try (Socket socket = new Socket("localhost", port)) {
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			MessageTransfor transfor = new MessageTransfor();
			assertEquals(EnetCommand.ID, transfor.receive(dis).getCommand());
			// An action without a star gets no response, so the next reply expected is the one for
			// the second request.
			transfor.send(dos, new NetMessage().setCommand(EnetCommand.REQUEST).setAction("echo").setMessage("\"no\""));
			transfor.send(dos, new NetMessage().setCommand(EnetCommand.REQUEST).setAction("echo*reply").setMessage("\"yes\""));
			NetMessage reply;
			// The server may send ARE_YOU_OK messages in between, so they are skipped.
			do {
				reply = transfor.receive(dis);
			} while (reply.getCommand() == EnetCommand.ARE_YOU_OK);
			assertEquals(EnetCommand.RESPONSE, reply.getCommand());
			assertEquals("reply", reply.getAction());
			// The body is the echoed JSON string, quotes included.
			assertEquals("\"yes\"", reply.getString());
		}
	}

	@Test
	void toOtherReachesEveryOtherClient() throws Exception {
		startServer();
		Events a = new Events(), b = new Events(), c = new Events();
		Client clientA = connect(a);
		connect(b);
		connect(c);
		clientA.toOther("大家好");
		String expected = "toOther " + clientA.getId() + " 大家好";
		await("b", b.list, expected);
		await("c", c.list, expected);
		// The extra 300 ms gives a stray message time to reach the sender before the check that it
		// received nothing.
		Thread.sleep(300);
		assertEquals(Arrays.asList("afterConnect"), a.list);
	}

	@Test
	void toOneReachesOnlyTheTarget() throws Exception {
		startServer();
		Events a = new Events(), b = new Events(), c = new Events();
		Client clientA = connect(a);
		Client clientB = connect(b);
		connect(c);
		// A message to an unknown id is dropped, and the sender gets no callback for it.
		clientA.toOne("nobody", "lost");
		clientA.toOne(clientB.getId(), "悄悄话");
		await("b", b.list, "toOne " + clientA.getId() + " 悄悄话");
		Thread.sleep(300);
		// afterConnect plus the one private message: the message to nobody reached no one.
		assertEquals(2, b.list.size());
		assertEquals(Arrays.asList("afterConnect"), a.list);
		assertEquals(Arrays.asList("afterConnect"), c.list);
	}

	@Test
	void offlineIsReportedAndRemoved() throws Exception {
		startServer();
		Events staying = new Events();
		// This client answers false to ensureOffline, so its offline call ends right after asking.
		staying.offline = false;
		Client stayer = connect(staying);
		stayer.offline();
		assertEquals(Arrays.asList("afterConnect", "ensureOffline"), staying.list);

		Events events = new Events();
		Client client = connect(events);
		String id = client.getId();
		client.offline();
		assertEquals(Arrays.asList("afterConnect", "ensureOffline", "beforeOffline", "afterOffline"), events.list);
		await("reports", reports, "客户端【" + id + "】下线！");
		// The pool forgets a client that went offline the normal way, and no abnormal drop is
		// reported for it.
		assertNull(ServerConversationPool.getInstance().getServerConversation(id));
		assertFalse(reports.contains("客户端【" + id + "】异常掉线！"));
		// The one that refused to go offline is still served.
		Calc.calls.clear();
		stayer.request("echo", "\"still here\"");
		assertEquals("still here", Calc.calls.poll(5, TimeUnit.SECONDS));
		assertNotNull(ServerConversationPool.getInstance().getServerConversation(stayer.getId()));
	}

	@Test
	void abnormalDropsAreFound() throws Exception {
		startServer();
		List<String> dropped = new CopyOnWriteArrayList<>();
		// The server action is called with the id of each client that drops abnormally.
		server.setServerAction(dropped::add);
		String id;
		// A bare socket reads only its id and then closes without going offline.
		try (Socket socket = new Socket("localhost", port)) {
			id = new MessageTransfor().receive(new DataInputStream(socket.getInputStream())).getAction();
		}
		await("reports", reports, "客户端【" + id + "】异常掉线！");
		assertEquals(Arrays.asList(id), dropped);
		// One that breaks off in the middle of a message is dropped by the read that fails.
		try (Socket socket = new Socket("localhost", port)) {
			id = new MessageTransfor().receive(new DataInputStream(socket.getInputStream())).getAction();
			// Two bytes followed by end of stream leave a message that was started but never
			// finished.
			new DataOutputStream(socket.getOutputStream()).writeShort(10);
			socket.shutdownOutput();
			await("dropped", dropped, id);
		}

		// A client whose server connection breaks.
		try (ServerSocket brokenServer = new ServerSocket(0)) {
			Client client = new Client();
			client.setPort(brokenServer.getLocalPort());
			Events events = new Events();
			client.setClientAction(events);
			client.connect();
			brokenServer.accept().close();
			await("client", events.list, "serverAbnormalDrop");
		}
	}

	@Test
	void deadCheckKeepsItsDefaultIntervalUnlessSet() throws Exception {
		// setDidadidaDelayTime is not called, so the server keeps its default interval.
		port = freePort();
		server = new Server();
		server.setPort(port);
		server.addListener(recorder);
		server.startUp();
		Client client = new Client();
		client.setPort(port);
		client.connect();
		String id = client.getId();
		client.offline();
		// 1 s is still too short for the default interval to report the client as offline.
		Thread.sleep(1000);
		assertFalse(reports.contains("客户端【" + id + "】下线！"), reports.toString());
	}

	@Test
	void loadConfigTakesPortDelayAndIp(@TempDir File dir) throws Exception {
		port = freePort();
		File config = new File(dir, "nio.properties");
		// Spaces around = must be accepted, and the file holds no ip.
		Files.write(config.toPath(), ("port = " + port + "\ndelay_time = 100\n").getBytes());
		server = new Server();
		server.addListener(recorder);
		// The server takes both port and delay_time from the file, not from setters.
		server.loadConfig(config.getPath());
		server.startUp();
		// The client reads the port; with no ip in the file it keeps localhost.
		Client client = new Client();
		client.loadConfig(config.getPath());
		client.connect();
		String id = client.getId();
		client.offline();
		// Reported within a few delay_time ticks, not the 10 s default.
		await("reports", reports, "客户端【" + id + "】下线！");
	}
}
