/*
 * Callbacks that a task uses to report progress and its final outcome; isAvailable tells whether
 * the receiver can still take them.
 */
package cn.galvevio.youxi.task;

public interface Feedback {
    void update(Object progress);
    
    void start(CharSequence message);

    void success(CharSequence message);

    void failed(CharSequence message);
    
    void cancel(CharSequence message);

    void setIndeterminate(boolean indeterminate);
    
    boolean isAvailable();
}
