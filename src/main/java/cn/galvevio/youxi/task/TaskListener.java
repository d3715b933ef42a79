/*
 * Lifecycle callbacks for a GenericTask, from the start through progress to cancellation or a
 * final TaskResult.
 */
package cn.galvevio.youxi.task;

public interface TaskListener {

    public void onPreExecute(GenericTask task);
    
    public void onProgressUpdate(GenericTask task, Object param);

    public void onCancelled(GenericTask task);

    public void onPostExecute(GenericTask task, TaskResult result);
    
    public String getName();
}
