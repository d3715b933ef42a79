/*
 * Holds one response's status code and its already-read body string. asTaskResult parses the
 * trimmed body with JSONTokener and reports OK only for a JSON array or object. Any other value,
 * or a parse error, reports FAILED with a message.
 */
package cn.galvevio.youxi.http;

import cn.galvevio.youxi.task.TaskResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 一次 http 请求的结果，正文在 HttpClient 中已经读完。
 */
public class Response {

	private final int statusCode;
	private final String body;

	public Response(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String asString() {
		return body;
	}

	/**
	 * resultCode 1 with the JSONArray or JSONObject the body holds; 2 when the body is not JSON.
	 */
	public TaskResult asTaskResult() {
		TaskResult result = new TaskResult();
		try {
			// A null body becomes "", and JSONTokener.nextValue throws JSONException on empty
			// input, so that case ends as FAILED with the exception's message.
			Object value = new JSONTokener(body == null ? "" : body.trim()).nextValue();
			if (value instanceof JSONArray || value instanceof JSONObject) {
				result.resultCode = TaskResult.OK;
				result.resultObject = value;
			} else {
				// Reached when the body is a bare JSON string, number, boolean or null.
				result.resultCode = TaskResult.FAILED;
				result.errorMsg = "not a json body: " + body;
			}
		} catch (JSONException e) {
			result.resultCode = TaskResult.FAILED;
			result.errorMsg = e.getMessage();
		}
		return result;
	}
}
