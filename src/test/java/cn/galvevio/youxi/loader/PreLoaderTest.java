/*
 * Runs PreLoader over two JSON urls and one image, recording each listener call as a string so the
 * whole sequence can be compared at once. Online, it must report progress after each item, then
 * complete. It must fetch each url once and keep what it loaded. Offline, it must report only an
 * error and send no request.
 */
package cn.galvevio.youxi.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.app.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PreLoaderTest {

	private static final String EVENTS = "http://appsvc.example/appsvc/appsvc.php?cmd=eventlist&bid=13";
	private static final String GAMES = "http://portal.example/appsvc/appsvc.php?cmd=listinbiz&lid=21";
	private static final String LOGO = AppServer.IMG + "/logo/1003.png";

	/**
	 * Listener calls in order: "count/total" for each progress report, then "complete" or "error".
	 */
	private final List<String> heard = new ArrayList<String>();
	private AppServer server;
	private BaseApplication app;
	private PreLoader preLoader;

	@Before
	public void setUp() {
		server = TestSupport.setUp();
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		preLoader = new PreLoader(app, new LoadListener() {
			public void onProgress(int count, int total) {
				heard.add(count + "/" + total);
			}

			public void onComplete() {
				heard.add("complete");
			}

			public void onError() {
				heard.add("error");
			}
		});
		// Three items are registered in this order, so every total reads 3.
		preLoader.addJson(EVENTS);
		preLoader.addJson(GAMES);
		preLoader.addImage(LOGO);
	}

	@Test
	public void loadsTwoJsonUrlsAndAnImageReportingEachThenCompletes() throws Exception {
		preLoader.start();
		TestSupport.waitFor("completion", () -> heard.contains("complete"));
		// Progress arrives once per item, counting up, before complete.
		assertEquals(Arrays.asList("1/3", "2/3", "3/3", "complete"), heard);
		assertEquals(1, server.requestCount(EVENTS));
		assertEquals(1, server.requestCount(GAMES));
		assertEquals(1, server.requestCount(LOGO));
		// what it loaded is there for later
		assertNotNull(app.getImageLoader().getImageManager().getFromMemory(LOGO));
		assertTrue(preLoader.getPreLoadJsonStr(EVENTS).contains("新春抽奖"));
	}

	@Test
	public void offlineReportsTheErrorAndAsksForNothing() {
		TestSupport.online(false);
		preLoader.start();
		// Offline, the error is already reported when start returns, with no wait needed.
		assertEquals(Arrays.asList("error"), heard);
		// Counting by appsvc.php takes in both JSON urls, since both share that path.
		assertEquals(0, server.requestCount("appsvc.php") + server.requestCount(LOGO));
	}
}
