/*
 * Tests of the statistics upload that StatThread performs against the server stub returned by
 * TestSupport.setUp. In the first test, opening the web game screen logs a start event. StatThread
 * then runs twice: while the stub refuses logs, the file is kept with a device line appended; once
 * the stub accepts, it receives those lines and the file is deleted. In the second test, an
 * uncaught exception in a worker thread must leave its stack trace in the error log, and the next
 * run must upload that log and delete it.
 */
package cn.galvevio.youxi.app.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.app.game.WebGameActivity;
import cn.galvevio.youxi.stat.StatClickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class StatThreadTest {

	private AppServer server;
	private Application app;
	/**
	 * Both paths are built from StatClickAgent.getLogPath and the agent's file-name constants.
	 */
	private File log, errorLog;

	@Before
	public void setUp() {
		server = TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
		log = new File(StatClickAgent.getLogPath(app), StatClickAgent.LOG_NAME);
		errorLog = new File(StatClickAgent.getLogPath(app), StatClickAgent.ERROR_NAME);
	}

	private List<String> lines(File f) throws Exception {
		// Log lines are separated by CRLF.
		return Arrays.asList(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r\n"));
	}

	@Test
	public void uploadsTheScreenEventsAndKeepsThemWhenRefused() throws Exception {
		GameModel game = new GameModel();
		game.setAid("1005");
		Robolectric.buildActivity(WebGameActivity.class, new Intent(app, WebGameActivity.class).putExtra("webgamemodel", game)).setup();
		List<String> logged = lines(log);
		assertEquals(1, logged.size());
		// One start line that carries the game's aid, 1005.
		assertTrue(logged.get(0), logged.get(0).startsWith("start|1005||"));

		server.setAcceptLogs(false);
		// run() is called directly rather than start(), so the upload finishes on the test thread
		// before the assertions.
		new StatThread(app).run();
		List<String> kept = lines(log);
		// After a refused upload, the start line stays first and a device line is appended after
		// it.
		assertEquals(2, kept.size());
		assertEquals(logged.get(0), kept.get(0));
		assertTrue(kept.get(1), kept.get(1).startsWith("device|"));
		assertTrue(server.receivedLogLines().isEmpty());

		server.setAcceptLogs(true);
		new StatThread(app).run();
		// After the accepted upload, the server holds exactly the kept lines, in order.
		assertEquals(kept, server.receivedLogLines());
		assertFalse(log.exists());
		// the upload address carries the device id: https only
		assertTrue(server.requestCount("https://stats.example/appsvc/appsvc.php?cmd=actionlog") > 0);
		// The stats host is never contacted over plain http.
		assertEquals(0, server.requestCount("http://stats.example/"));
	}

	@Test
	public void crashLeavesTheStackTraceInTheErrorLogForTheNextUpload() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("boom in a worker");
			}
		}).start();
		// Exit status 1 appearing in TestSupport.exits marks that the uncaught exception has been
		// handled.
		TestSupport.waitFor("process exit", () -> TestSupport.exits.contains(1));
		String saved = new String(Files.readAllBytes(errorLog.toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.startsWith("error|"));
		assertTrue(saved, saved.contains("java.lang.IllegalStateException: boom in a worker"));
		// The stack trace includes this test class's frame.
		assertTrue(saved, saved.contains("at " + StatThreadTest.class.getName()));

		new StatThread(app).run();
		// The split accepts both LF and CRLF endings; the server must receive the saved file line
		// for line.
		assertEquals(Arrays.asList(saved.split("\r?\n")), server.receivedErrorLines());
		// No upload goes to the test stats host.
		assertEquals(0, server.requestCount("http://stats-test.example/"));
		assertFalse(errorLog.exists());
	}
}
