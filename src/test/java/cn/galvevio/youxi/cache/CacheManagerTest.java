/*
 * Tests of CacheManager against the AppServer stub and the CacheDBHelper store. Before each test,
 * a BaseActivity is built with a FrameLayout as its content, and the cache table is emptied.
 * Recorder collects the three CacheResponse callbacks. The tests cover storing a network answer
 * and serving it offline, paging with loadNext until no page remains, the offline page and its
 * retry when nothing is cached, an HTTP failure, and whether query values are bound literally when
 * the cache is read.
 */
package cn.galvevio.youxi.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.database.Page;
import cn.galvevio.youxi.task.TaskResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

	/**
	 * Served by the stub; the missing.php address used below is not.
	 */
	private static final String URL = "http://portal.example/appsvc/appsvc.php";

	private AppServer server;
	private BaseActivity activity;
	private CacheDBHelper db;

	/** Records the callbacks as the list views' CacheResponse receives them. */
	static class Recorder implements CacheResponse {
		/**
		 * Each successful response, in arrival order.
		 */
		final List<JSONArray> data = new ArrayList<JSONArray>();
		final List<TaskResult> errors = new ArrayList<TaskResult>();
		/**
		 * Number of doDataEmpty calls.
		 */
		int empty;

		public void doResonse(Object response) {
			data.add((JSONArray) response);
		}

		public void doDataEmpty() {
			empty++;
		}

		public void doError(TaskResult result) {
			errors.add(result);
		}

		/**
		 * Aids of the i-th response joined by spaces, for example "1001 1002".
		 */
		String aids(int i) throws Exception {
			StringBuilder sb = new StringBuilder();
			for (int k = 0; k < data.get(i).length(); k++) {
				sb.append(data.get(i).getJSONObject(k).getInt("aid")).append(' ');
			}
			return sb.toString().trim();
		}
	}

	@Before
	public void setUp() {
		server = TestSupport.setUp();
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		activity.setContentView(new FrameLayout(activity));
		db = CacheDBHelper.getInstance(activity);
		// Emptied so rows from earlier tests cannot change the lookups or delAll's count.
		db.delAll();
	}

	private CacheConfig config(String url) {
		// The same parameters in each call give the same getParamsStr, which is the key the cache
		// rows are stored under.
		CacheConfig config = new CacheConfig(url);
		config.addParams("lid", "21");
		config.addParams("cmd", "listinbiz");
		config.addParams("s", 2);
		return config;
	}

	@Test
	public void storesTheNetworkAnswerAndServesItOffline() throws Exception {
		final Recorder net = new Recorder();
		CacheConfig config = config(URL);
		// The constructor alone starts the load.
		new CacheManager(activity, config, net);
		TestSupport.waitFor("network answer", () -> net.data.size() == 1);
		assertEquals("1001 1002", net.aids(0));
		// The stored body is the same JSON text passed to the callback, keyed by method, URL and
		// parameter string.
		assertEquals(net.data.get(0).toString(), db.getBody("get", URL, config.getParamsStr()));

		TestSupport.online(false);
		Recorder offline = new Recorder();
		new CacheManager(activity, config(URL), offline);
		// Offline, the answer comes from the cache with no wait, and the server still shows only
		// the first request.
		assertEquals("1001 1002", offline.aids(0));
		assertEquals(1, server.requestCount("lid=21"));
		assertTrue(offline.errors.isEmpty());
	}

	@Test
	public void loadNextAsksForTheNextPageAndStopsPastTheCount() throws Exception {
		final Recorder r = new Recorder();
		CacheManager manager = new CacheManager(activity, config(URL), r);
		TestSupport.waitFor("first page", () -> r.data.size() == 1);
		// loadNext returns true while another page is requested; here the first call asks for p=2.
		Page page = new Page(2, 1, 2);
		assertTrue(manager.loadNext(page));
		TestSupport.waitFor("second page", () -> r.data.size() == 2);
		assertEquals("1003 1004", r.aids(1));
		assertEquals(1, server.requestCount("s=2&p=2"));

		// The second call returns false, calls doDataEmpty once, and sends no further request.
		assertFalse(manager.loadNext(page));
		assertEquals(1, r.empty);
		// Two requests in all: the first page and the second.
		assertEquals(2, server.requestCount("lid=21"));
	}

	@Test
	public void offlineFirstPageWithoutCacheShowsTheNetPageAndRetries() throws Exception {
		TestSupport.online(false);
		final Recorder r = new Recorder();
		new CacheManager(activity, config(URL), r);
		// Offline with nothing cached, netPage is shown and mainPage is hidden.
		assertEquals(View.VISIBLE, activity.netPage.getVisibility());
		assertEquals(View.GONE, activity.mainPage.getVisibility());

		TestSupport.online(true);
		// Back online, button2 on netPage retries the load; on success the pages swap back.
		activity.netPage.findViewById(R.id.button2).performClick();
		TestSupport.waitFor("retried page", () -> r.data.size() == 1);
		assertEquals("1001 1002", r.aids(0));
		assertEquals(View.GONE, activity.netPage.getVisibility());
		assertEquals(View.VISIBLE, activity.mainPage.getVisibility());
	}

	@Test
	public void anHttpFailureReportsAnErrorAndStoresNothing() throws Exception {
		final Recorder r = new Recorder();
		CacheConfig config = config("http://portal.example/appsvc/missing.php");
		new CacheManager(activity, config, r);
		TestSupport.waitFor("error", () -> r.errors.size() == 1);
		// The failure arrives as FAILED through doError, and no cache row is written.
		assertEquals(TaskResult.FAILED, r.errors.get(0).resultCode);
		assertTrue(r.data.isEmpty());
		assertNull(db.getCache("get", config.getUrl(), config.getParamsStr()));
	}

	@Test
	public void queryKeepsValuesAsParameters() {
		// A value containing both kinds of quote must be stored and found again as exactly the
		// same key.
		String quoted = "&q=it's \"x\"";
		db.add("get", URL, quoted, "[1]");
		db.add("get", URL, "&q=other", "[2]");
		assertEquals("[1]", db.getBody("get", URL, quoted));
		// A key written like an SQL condition matches no row, so selection values are compared as
		// plain text.
		assertNull(db.getCache("get", URL, "x' OR '1'='1"));
		assertEquals(2, db.getCacheAll().size());
		// Adding the same key again replaces its body rather than adding a row, as the count of 2
		// from delAll shows.
		db.add("get", URL, quoted, "[3]");
		assertEquals("[3]", db.getBody("get", URL, quoted));
		// delAll returns the number of rows it removed.
		assertEquals(2, db.delAll());
	}
}
