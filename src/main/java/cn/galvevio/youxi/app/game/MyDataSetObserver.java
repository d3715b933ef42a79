package cn.galvevio.youxi.app.game;

import android.database.Cursor;
import android.database.DataSetObserver;

import cn.galvevio.youxi.downloader.DownloadQueue;

public class MyDataSetObserver extends DataSetObserver {

    Cursor mDateSortedCursor;

    public MyDataSetObserver(Cursor cursor) {
        mDateSortedCursor = cursor;
    }

    @Override
    public void onChanged() {
        // Called when the cursor data changes: rebuild the derived adapter cache and wake the download queue thread
        AdapterCache.generateHashMapCacheForAdapter(mDateSortedCursor);
        if (DownloadQueue.loopQueueThread != null) {
            // notify() requires holding the thread object's monitor, which is taken here.
            synchronized (DownloadQueue.loopQueueThread) {
                try {
                    DownloadQueue.loopQueueThread.notify();
                } catch (IllegalMonitorStateException e) {
                }
            }
        }
    }

}
