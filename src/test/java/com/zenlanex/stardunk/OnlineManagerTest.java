package com.zenlanex.stardunk;

import static com.zenlanex.stardunk.GameStart.awaitLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import com.zenlanex.stardunk.glue.OnlineManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;

/** The engine's online requests; the stand-in engine logs what reaches requestSucceeded and requestFailed. */
@RunWith(RobolectricTestRunner.class)
public class OnlineManagerTest {
	private Main main;
	private OnlineManager manager;
	private GameServer gameServer;
	private HttpServer statusServer;
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws IOException {
		main = Robolectric.buildActivity(Main.class).setup().get();
		gameServer = new GameServer();
		System.setProperty("stardunk.baseURL", gameServer.url());
	}

	@After
	public void tearDown() {
		if (manager != null) {
			manager.dispose();
		}
		gameServer.stop();
		if (statusServer != null) {
			statusServer.stop(0);
		}
		System.clearProperty("stardunk.baseURL");
	}

	@Test
	public void answerReachesTheEngine() throws Exception {
		startManager();
		manager.execute(5, "/logIn", "user=ann&level=3");

		awaitLog("Game", "requestSucceeded(" + manager.getNativeInstance() + ", 5, {\"user\":\"ann\",\"level\":\"3\"})");
	}

	@Test
	public void serverErrorPageFailsWithMinusThree() throws Exception {
		startManager();
		manager.execute(1, "/logIn", "page=%3Chtml%3E+Traceback+Internal+Server+Error");

		awaitLog("Game", "requestFailed(" + manager.getNativeInstance() + ", 1, -3, \"Bad JSON data\")");
	}

	@Test
	public void httpErrorStatusFailsWithItsCode() throws Exception {
		answerWithStatus(503);
		startManager();
		manager.execute(2, "/scores", "score=10");

		awaitLog("Game", "requestFailed(" + manager.getNativeInstance() + ", 2, 503, \"Service Unavailable\")");
	}

	@Test
	public void answerWithoutABodySucceedsEmpty() throws Exception {
		answerWithStatus(204);
		startManager();
		manager.execute(4, "/scores", "score=10");

		awaitLog("Game", "requestSucceeded(" + manager.getNativeInstance() + ", 4, )");
	}

	@Test
	public void unreachableServerFailsWithMinusTwo() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("stardunk.baseURL", "http://127.0.0.1:" + closedPort);
		startManager();
		manager.execute(3, "/scores", "score=10");

		awaitLog("Game", "requestFailed(" + manager.getNativeInstance() + ", 3, -2, ");
	}

	@Test
	public void newerRequestReplacesOneStillWaiting() throws Exception {
		manager = new OnlineManager(main, 7);
		manager.execute(1, "/scores", "score=1");
		manager.execute(2, "/scores", "score=2");
		manager.start();

		awaitLog("Game", "requestSucceeded(" + manager.getNativeInstance() + ", 2, {\"score\":\"2\"})");
		assertTrue(ShadowLog.getLogsForTag("Game").stream().noneMatch(item -> item.msg.contains("\"score\":\"1\"")));
	}

	@Test
	public void uploadDataPostsOnce() throws Exception {
		answerWithStatus(200);
		OnlineManager.uploadData("/profile", "xml=%3Cprofile%2F%3E");

		assertEquals("POST /profile xml=%3Cprofile%2F%3E", received.poll(10, TimeUnit.SECONDS));
		assertEquals(null, received.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void versionIsTheVersionNameOrElse151() {
		startManager();
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "2.5";
		assertEquals(2.5f, manager.getVersion(), 0f);

		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.6.2";
		assertEquals(1.51f, manager.getVersion(), 0f);
	}

	private void startManager() {
		manager = new OnlineManager(main, 7);
		manager.start();
	}

	/** Points the manager at a server that records each request and answers it with this status. */
	private void answerWithStatus(int status) throws IOException {
		statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		statusServer.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		statusServer.start();
		System.setProperty("stardunk.baseURL", "http://127.0.0.1:" + statusServer.getAddress().getPort());
	}
}
