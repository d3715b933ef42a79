/*
 * Gives every TaskListener callback an empty body; a subclass must still supply getName.
 */
package cn.galvevio.youxi.task;

/**
 * 空实现的 TaskListener，调用方只覆盖需要的回调。
 */
public abstract class TaskAdapter implements TaskListener {

	public abstract String getName();

	public void onPreExecute(GenericTask task) {
	}

	public void onProgressUpdate(GenericTask task, Object param) {
	}

	public void onCancelled(GenericTask task) {
	}

	public void onPostExecute(GenericTask task, TaskResult result) {
	}
}
