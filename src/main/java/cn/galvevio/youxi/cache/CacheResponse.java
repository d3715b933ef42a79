/*
 * Callback for CacheManager results: data, an empty page, or failure.
 */
package cn.galvevio.youxi.cache;

import cn.galvevio.youxi.task.TaskResult;

public interface CacheResponse {
	public void doResonse(Object data);
	public void doDataEmpty();
	public void doError(TaskResult result);
}
