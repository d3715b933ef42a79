/*
 * Requeries the wrapped cursor on each content change, with calls delivered through a Handler
 * bound to the constructing thread's Looper.
 */
package cn.galvevio.youxi.app.game;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public class MyContentObserver extends ContentObserver {
    Cursor mDateSortedCursor;

    public MyContentObserver(Cursor cursor) {
        super(new Handler());
        mDateSortedCursor = cursor;
    }

    @Override
    public void onChange(boolean selfChange) {
        mDateSortedCursor.requery();
    }

}
