package cn.galvevio.youxi.task;

/**
 * GenericTask 的参数类型；现有任务都不带参数（execute() 无参调用）。
 */
public class TaskParams {

	/**
	 * It holds no data. Calling execute() with no arguments gives _doInBackground an empty array.
	 */
	public TaskParams() {
	}
}
