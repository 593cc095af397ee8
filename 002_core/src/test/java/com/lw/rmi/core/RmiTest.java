/*
 * Tests the remote call path end to end. scanRMIConfig fills the static MethodFactory.methodPool
 * from an XML resource, an RmiServer on a free port answers, and RmiClient proxies turn interface
 * calls into requests. One server and one client serve every test: they are set up in @BeforeAll
 * before any proxy call and shut down in @AfterAll. The tests check start and stop reports, the
 * mapping from ids to methods, results for several argument and return types, exceptions rethrown
 * at the caller, and the dialog shown during a call.
 */
package com.lw.rmi.core;

import static org.junit.jupiter.api.Assertions.*;

import com.garlatro.util.IListener;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote calls through the real RmiServer, MethodFactory and RmiClient on loopback.
 */
public class RmiTest {

	public static class Point {
		int x;
		int y;

		Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Covers primitive and String arguments, generic lists and maps, an object result, a void
	 * method and a method that throws.
	 */
	public interface Calc {
		int add(int a, String b);

		int sum(List<Point> points);

		Map<String, Integer> count(List<String> words);

		Point origin();

		void reset();

		int divide(int a, int b);
	}

	/**
	 * No implementation is configured for this interface, as failuresThrowAtTheCaller expects.
	 */
	public interface Unregistered {
		String nothing();
	}

	public static class CalcImpl implements Calc {
		/**
		 * Static, so the test sees the count of the instance that the factory created.
		 */
		static int resets;

		public int add(int a, String b) {
			// Parses its String argument, so add(2, "3") gives 5.
			return a + Integer.parseInt(b);
		}

		public int sum(List<Point> points) {
			int sum = 0;
			for (Point point : points) {
				// Adds x times y for each point, so (2,3) and (4,5) give 6 + 20 = 26.
				sum += point.x * point.y;
			}
			return sum;
		}

		public Map<String, Integer> count(List<String> words) {
			Map<String, Integer> counts = new HashMap<>();
			for (String word : words) {
				// The words a, b, a give {a=2, b=1}.
				counts.merge(word, 1, Integer::sum);
			}
			return counts;
		}

		public Point origin() {
			return new Point(0, 0);
		}

		public void reset() {
			resets++;
		}

		public int divide(int a, int b) {
			// When b is 0 this throws ArithmeticException "/ by zero" on the server, and the test
			// expects that exception back at the caller.
			return a / b;
		}
	}

	private static RmiServer server;
	private static RmiClient client;

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static ThreadPoolExecutor pool() {
		// 4 core threads and a maximum of 8. With an unbounded queue the pool never grows past 4.
		return new ThreadPoolExecutor(4, 8, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@BeforeAll
	static void start() throws Exception {
		// The mapping must be loaded before the server answers calls. It is static, so
		// startsAndStops' second server uses it as well.
		MethodFactory.scanRMIConfig(new File(RmiTest.class.getResource("/rmi-test.xml").toURI()).getPath());
		int port = freePort();
		server = new RmiServer();
		server.setPort(port);
		server.setThreadPoolExecutor(pool());
		server.startUp();
		client = new RmiClient();
		// The client takes its address from this supplier, fixed at localhost and the free port.
		client.setServerAddress(() -> new ServerAddress("localhost", port));
	}

	@AfterAll
	static void stop() {
		server.shutDown();
	}

	@Test
	void startsAndStops(@TempDir File dir) throws Exception {
		List<String> reports = new CopyOnWriteArrayList<>();
		RmiServer rmiServer = new RmiServer();
		IListener listener = reports::add;
		rmiServer.addListener(listener);
		// A server that never started only reports that it needs no shutdown.
		rmiServer.shutDown();
		assertEquals(Arrays.asList("RMI服务器未开启！无需宕机"), reports);

		int port = freePort();
		File config = new File(dir, "rmi.properties");
		Files.write(config.toPath(), ("port=" + port + "\n").getBytes());
		rmiServer.loadRmiServerConfig(config.getPath());
		rmiServer.setThreadPoolExecutor(pool());
		rmiServer.startUp();
		new Socket("localhost", port).close();
		// The second startUp adds only the already-open report, and the list below fixes the order
		// of all reports.
		rmiServer.startUp();
		rmiServer.shutDown();
		assertEquals(Arrays.asList("RMI服务器未开启！无需宕机", "RMI服务器正在开启......", "RMI服务器开启成功！",
				"RMI服务器已开启！", "RMI服务器已宕机！"), reports);
	}

	@Test
	void configMapsEveryInterfaceMethodToOneInstance() throws Exception {
		Object instance = null;
		for (Method method : Calc.class.getDeclaredMethods()) {
			// The client sends this id for the interface method.
			MethodDefinition definition = MethodFactory.methodPool.get(method.toString().hashCode());
			assertNotNull(definition, method.toString());
			// Each interface method maps to the implementation method with the same name and
			// parameter types.
			assertEquals(CalcImpl.class.getDeclaredMethod(method.getName(), method.getParameterTypes()), definition.getMethod());
			assertTrue(definition.getObject() instanceof CalcImpl);
			// All 6 Calc methods share one CalcImpl instance.
			assertTrue(instance == null || instance == definition.getObject());
			instance = definition.getObject();
		}
	}

	@Test
	void remoteCallsReturnWhatTheImplementationComputed() {
		Calc calc = client.getJDKProxy(Calc.class);
		assertEquals(5, calc.add(2, "3"));
		assertEquals(2 * 3 + 4 * 5, calc.sum(Arrays.asList(new Point(2, 3), new Point(4, 5))));
		Map<String, Integer> counts = calc.count(Arrays.asList("a", "b", "a"));
		assertEquals(2, counts.get("a"));
		assertEquals(1, counts.get("b"));
		assertEquals(0, calc.origin().x);
		int resets = CalcImpl.resets;
		calc.reset();
		// The void call ran once on the server's instance, so the counter rose by exactly 1.
		assertEquals(resets + 1, CalcImpl.resets);
	}

	@Test
	void failuresThrowAtTheCaller() {
		Unregistered unregistered = client.getJDKProxy(Unregistered.class);
		// The exception from the proxy is searched down its cause chain for MethodNotFinding.
		Throwable thrown = cause(assertThrows(Throwable.class, unregistered::nothing), MethodNotFinding.class);
		assertEquals("方法id未找到！", thrown.getMessage());

		Calc calc = client.getJDKProxy(Calc.class);
		thrown = cause(assertThrows(Throwable.class, () -> calc.divide(1, 0)), ArithmeticException.class);
		assertEquals("/ by zero", thrown.getMessage());
	}

	/**
	 * Returns the first throwable in the cause chain, starting at thrown itself, that is an
	 * instance of type, and fails the test if there is none.
	 */
	private static Throwable cause(Throwable thrown, Class<?> type) {
		while (thrown != null && !type.isInstance(thrown)) {
			thrown = thrown.getCause();
		}
		assertNotNull(thrown, type.getName());
		return thrown;
	}

	@Test
	void callBehindTheDialog() {
		List<String> shown = new CopyOnWriteArrayList<>();
		// Records the label text of each ModelDialog as it opens.
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof ModelDialog) {
				ModelDialog dialog = (ModelDialog) event.getSource();
				shown.add(((JLabel) dialog.getContentPane().getComponent(0)).getText());
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		// With null and a text, the proxy shows a ModelDialog whose first component is a label
		// with that text while the call runs.
		Calc calc = client.getJDKProxy(null, "请稍候……", Calc.class);
		assertEquals(7, calc.add(3, "4"));
		// Exactly one dialog opened for the one call.
		assertEquals(Arrays.asList("请稍候……"), shown);
	}
}
