/*
 * Checks how HttpClient answers become TaskResult values. An array or object body becomes the
 * result object with code OK. A missing page throws HttpException carrying its status, and a help
 * page yields FAILED.
 */
package cn.galvevio.youxi.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.galvevio.youxi.TestSupport;
import cn.galvevio.youxi.task.TaskResult;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseTest {

	private static final String URL = "http://portal.example/appsvc/appsvc.php";

	private final HttpClient client = new HttpClient();

	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	/**
	 * Takes the strings two at a time, as name then value, so the count must be even.
	 */
	private static ArrayList<BasicNameValuePair> params(String... kv) {
		ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			list.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return list;
	}

	@Test
	public void asTaskResultGivesTheArrayOrObjectTheBodyHolds() throws Exception {
		// get sends the params with the request, and the body's first item has aid 1003.
		TaskResult list = client.get(URL, params("cmd", "listinbiz", "lid", "19")).asTaskResult();
		assertEquals(TaskResult.OK, list.resultCode);
		assertEquals(1003, ((JSONArray) list.resultObject).getJSONObject(0).getInt("aid"));

		// post answers with an object body, which is read as a JSONObject.
		TaskResult ver = client.post(URL, params("cmd", "checkver")).asTaskResult();
		assertEquals(TaskResult.OK, ver.resultCode);
		assertEquals(true, ((JSONObject) ver.resultObject).getBoolean("success"));
	}

	@Test
	public void failuresGiveAnErrorOrResultCode2() throws Exception {
		try {
			// A missing page throws HttpException with its 404 status instead of returning a
			// response.
			client.get("http://portal.example/appsvc/missing.php", null);
			fail("no HttpException");
		} catch (HttpException e) {
			assertEquals(404, e.getStatusCode());
		}
		// The help page comes back without an error, yet asTaskResult reports FAILED for it.
		assertEquals(TaskResult.FAILED, client.get("http://portal.example/help/nav.html", null).asTaskResult().resultCode);
	}
}
