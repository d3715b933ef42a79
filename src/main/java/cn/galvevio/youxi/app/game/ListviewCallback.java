/*
 * Receives GameListView's empty, response and error outcomes.
 */
package cn.galvevio.youxi.app.game;

public interface ListviewCallback {
    public void doSthInEmpty();

    public void doSthInResponse();

    public void doSthInError();
}
