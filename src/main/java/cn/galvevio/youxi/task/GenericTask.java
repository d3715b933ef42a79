/*
 * Base for AsyncTask jobs: the subclass's _doInBackground runs on the worker thread, and each
 * main-thread callback (start, progress, finish, cancel) is passed to one optional TaskListener
 * after the AsyncTask default runs.
 */
package cn.galvevio.youxi.task;

import android.os.AsyncTask;

/**
 * 后台任务基类：子类只实现 _doInBackground，其余回调在 UI 线程转给 TaskListener。
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	/**
	 * While null, every callback is dropped; set it before execute() so onPreExecute is not
	 * missed.
	 */
	private TaskListener mListener = null;

	/**
	 * Runs on the worker thread; its result goes to the listener's onPostExecute.
	 */
	protected abstract TaskResult _doInBackground(TaskParams... params);

	public void setListener(TaskListener taskListener) {
		mListener = taskListener;
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		if (mListener != null) {
			Object param = null;
			// Only the first published value reaches the listener; publishProgress() with no
			// arguments delivers null.
			if (values != null && values.length > 0) {
				param = values[0];
			}
			mListener.onProgressUpdate(this, param);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		super.onPostExecute(result);
		if (mListener != null) {
			// 子类返回 null 时按失败处理，监听器总能读到 resultCode
			if (result == null) {
				result = new TaskResult();
				result.resultCode = TaskResult.FAILED;
			}
			mListener.onPostExecute(this, result);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mListener != null) {
			mListener.onCancelled(this);
		}
	}
}
