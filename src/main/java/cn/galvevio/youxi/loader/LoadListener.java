/*
 * Callbacks a batch loader uses to report progress, completion and failure.
 */
package cn.galvevio.youxi.loader;

public interface LoadListener {

	public void onProgress(int count, int total);
	
	public void onComplete();
	
	public void onError();
	
}
