/*
 * Runs game download commands (start, pause, resume, restart, cancel and their pending forms) one
 * at a time, through a shared queue and one worker thread. enqueueCmd throttles and filters each
 * request, merges it with any queued command for the same package, appends it, and then notifies
 * the worker on the worker's own monitor. Each time it wakes, the worker walks the queue once.
 * Commands at positions below COCURRENTMAX are sent to the application's download manager and then
 * checked through AdapterCache until they can leave the queue; the others are rotated to the tail.
 * visibleSet and pendingMap tell the UI, per package, whether to show the real download state or a
 * pending one. After every pass a handler message tells the registered adapters and handlers to
 * refresh.
 */
package cn.galvevio.youxi.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.BaseAdapter;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.game.AdapterCache;
import cn.galvevio.youxi.app.game.AdapterCacheInfo;
import cn.galvevio.youxi.app.game.GameListAdapter;
import cn.galvevio.youxi.app.game.GameModel;
import cn.galvevio.youxi.util.FileHelper;
import cn.galvevio.youxi.util.NetWorkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Kept as a process-wide singleton. The worker thread and systemFacade are static, while the
 * queue, the two maps and the adapter set belong to the instance.
 */
public class DownloadQueue {

    /**
     * 最大并发下载数
     */
    private static int COCURRENTMAX = 1;

    /**
     * 待下载的队列
     */
    public ArrayList<DownloadQueueItem> cmdqueue = new ArrayList<DownloadQueueItem>();

    /**
     * Set in getInstance just after the instance is built. enqueueCmd reads its clock for
     * throttling, and a cancel at the head uses it to clear notifications.
     */
    static SystemFacade systemFacade;

    /**
     * pendingMap values: PENDING for a queued command that has not been sent yet, PAUSED once a
     * pending pause has been seen for it.
     */
    public static final int PENDINGSTATUS_PENDING = 10;
    public static final int PENDINGSTATUS_PAUSED = 20;

    /**
     * Packages whose command has been sent to the download manager. Queuing a new command or a
     * cancel removes the package again.
     */
    private HashSet<String> visibleSet = new HashSet<String>();
    /**
     * Package to PENDINGSTATUS_* value. An entry is put when a command is appended, and removed
     * when that command is sent, replaced or cancelled.
     */
    private HashMap<String, Integer> pendingMap = new HashMap<String, Integer>();

    /**
     * Also the monitor that guards cmdqueue, the slot lists and both maps. The worker holds it for
     * a whole pass, and enqueueCmd and the handler lock it too.
     */
    public static LoopQueueThread loopQueueThread = null;

    private static DownloadQueue downloadQueue = null;

    /**
     * A new worker first blocks in wait(), so nothing runs until enqueueCmd sends its first
     * notify.
     */
    private DownloadQueue(Context context) {
        mContext = context;
        if (loopQueueThread == null) {
            loopQueueThread = new LoopQueueThread();
            if (loopQueueThread.getState() == Thread.State.NEW
                    || loopQueueThread.getState() == Thread.State.TERMINATED) {
                loopQueueThread.start();
                adapters = new HashSet<>();
            }
        }
    }

    /**
     * 获取单例
     *
     * @return DownloadQueue 单例
     */
    public static DownloadQueue getInstance(Context context) {
        // Double-checked locking. The outer test skips the lock once the instance exists; the
        // inner test stops two racing first callers from building two queues.
        if (downloadQueue == null) {
            synchronized (DownloadQueue.class) {
                if (downloadQueue == null) {
                    downloadQueue = new DownloadQueue(context);
                    systemFacade = new RealSystemFacade(context);
                }
            }
        }
        return downloadQueue;
    }

    /**
     * Cast to BaseActivity whenever a command runs or a toast is shown, so the first getInstance
     * caller must pass a BaseActivity. Contexts passed by later callers are ignored.
     */
    private Context mContext;

    /**
     * Listeners told after each pass: Handler entries get NOTIFYUPDATE and BaseAdapter entries get
     * notifyDataSetChanged. Objects of any other type are kept but never told.
     */
    private HashSet<Object> adapters;

    /**
     * Slot k holds the action last sent for the command at queue position k, and that command's
     * package. On a later pass this tells the worker to check status instead of sending the action
     * again.
     */
    public class LoopQueueThread extends Thread {

        DownloadQueueItem item;
        /**
         * Kept at exactly COCURRENTMAX entries. Each removal from it is paired with an append of
         * INITIALIZEACTION, so every index below COCURRENTMAX stays valid.
         */
        private ArrayList<Integer> ongoingactions = new ArrayList<Integer>(
                COCURRENTMAX);
        /**
         * Paired with ongoingactions: each removal is followed by an append of null, so both lists
         * keep the same length.
         */
        private ArrayList<String> ongoingpackageNms = new ArrayList<String>(
                COCURRENTMAX);

        /**
         * Every slot starts as INITIALIZEACTION with no package, so the first command to reach the
         * head is treated as not yet sent.
         */
        public LoopQueueThread() {
            int i;
            for (i = 0; i < COCURRENTMAX; i++) {
                ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
            }

            for (i = 0; i < COCURRENTMAX; i++) {
                ongoingpackageNms.add(null);
            }

        }

        @Override
        public void run() {
            // Each pass runs after a notify: from enqueueCmd, or from MyDataSetObserver whenever the
            // downloads change, so a finished download's command is dropped as it finishes.
            while (true) {

                // wait() releases this monitor while idle; the monitor is taken back for the whole
                // pass, so enqueueCmd cannot change the queue mid-pass.
                synchronized (loopQueueThread) {

                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // destroy() interrupts: the queue is gone, so the worker ends.
                        return;
                    }
                    Log.i("DownloadQueue", "队列线程启动已经启动");
                    int i;
                    // j counts the commands visited in this pass and, with queuesize, ends the
                    // pass once each command present at the start has been seen. Rotating a
                    // command to the tail leaves i where it is, so without j the loop would never
                    // end. Example with [A,B,C]: A runs at 0 (j=1); B is rotated, giving [A,C,B]
                    // (j=2); C is rotated, giving [A,B,C] (j=3); the next test, at i=1, breaks
                    // with the order restored.
                    int j = 0;
                    int queuesize = cmdqueue.size();

                    // 处理pending中的请求要在最后顺序执行,i--是为了重新执行pending中的请求
                    for (i = 0; i < cmdqueue.size(); i++) {

                        Log.i("DownloadQueue", "开始命令循环" + i);

                        // 命令会被移到队尾，按处理次数计数以防止死循环
                        if (j == queuesize) {
                            break;
                        }

                        item = cmdqueue.get(i);
                        // 用包名来标识唯一
                        String pkgNmString = item.gameModel.getAppidentity();
                        // Counted before the switch. A case that revisits the same command undoes
                        // the count with j--.
                        j++;

                        // 这个if控制并发量
                        if (i < COCURRENTMAX) {

                            // Each action case sends its call once and marks the slot. On later
                            // passes it reads AdapterCache for the slot's package until the
                            // command can leave the queue.
                            switch (item.action) {
                                case DownloadQueueActions.STARTDOWNLOADACTION:
                                    Log.i("DownloadQueue", "进入DownloadQueueActions.STARTDOWNLOADACTION分支");
                                    if (!ongoingactions.get(i).equals(
                                            DownloadQueueActions.STARTDOWNLOADACTION)) {

                                        Log.i("DownloadQueue", "开始调用下载函数startDownload");
                                        GameModel mGameModel = item.gameModel;

                                        // 真正的开始下载
                                        ((BaseActivity) mContext).getBaseApplication()
                                                .startDownload(mGameModel.getAid(), mGameModel.getLogo(),
                                                        mGameModel.getDownloadUrl(), mGameModel.getName(),
                                                        mGameModel.getAppidentity());

                                        // Marking the slot makes the next pass check status
                                        // instead of starting the download again. Moving the
                                        // package from pendingMap to visibleSet switches the UI
                                        // from pending to the real state.
                                        ongoingpackageNms.set(i, pkgNmString);
                                        ongoingactions.set(i,
                                                DownloadQueueActions.STARTDOWNLOADACTION);
                                        visibleSet.add(pkgNmString);
                                        pendingMap.remove(pkgNmString);

                                        Log.i("在ongoingactions.get(i) != DownloadQueueActions.STARTDOWNLOADACTION中", "在ongoingactions.get(i) != DownloadQueueActions.STARTDOWNLOADACTION中");

                                    } else {

                                        // With no cache entry both stay -1, no test below matches,
                                        // and the command is checked again on the next pass.
                                        int mStatus = -1, mVisibility = -1;
                                        if (AdapterCache.adapterCache
                                                .get(ongoingpackageNms.get(i)) != null) {
                                            mStatus = AdapterCache.adapterCache
                                                    .get(ongoingpackageNms.get(i)).status;
                                            mVisibility = AdapterCache.adapterCache
                                                    .get(ongoingpackageNms.get(i)).visibility;
                                        }

                                        // Only a visible download is judged. In any other case the
                                        // command stays at the head with its slot still marked.
                                        if (mVisibility == Downloads.VISIBILITY_VISIBLE) {
                                            // 下载完成状态的任务要从队列中移除
                                            if (mStatus == DownloadManager.STATUS_SUCCESSFUL) {

                                                visibleSet.add(pkgNmString);
                                                Log.i("在mStatus == DownloadManager.STATUS_SUCCESSFUL中", "在mStatus == DownloadManager.STATUS_SUCCESSFUL中");
                                                // 从队列中移除相关内容
                                                cmdqueue.remove(i);
                                                ongoingactions.remove(i);
                                                ongoingpackageNms.remove(i);
                                                ongoingpackageNms.add(null);
                                                ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                                i--;
                                                // 下载失败状态的任务也从队列中移除
                                            } else if (mStatus == DownloadManager.STATUS_FAILED) {

                                                // A failed download leaves the queue the same way as
                                                // a finished one.
                                                cmdqueue.remove(i);
                                                ongoingactions.remove(i);
                                                ongoingpackageNms.remove(i);
                                                ongoingpackageNms.add(null);
                                                ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                                i--;
                                            }
                                        }
                                    }
                                    break;
                                case DownloadQueueActions.PAUSEDOWNLOADACTION:
                                    Log.i("进入LoopQueueThread的switch case 的DownloadQueueActions.PAUSEDOWNLOADACTION", ongoingactions.toString());
                                    // 状态没有切换过，就直接切换到暂停
                                    Log.i("ongoingactions.get(i)为", String.valueOf(ongoingactions.get(i)));
                                    Log.i("ongoingactions.get(i)的i为", String.valueOf(i));
                                    Log.i("ongoingactions.get(i).equals(DownloadQueueActions.PAUSEDOWNLOADACTION)", String.valueOf(ongoingactions.get(i).equals(DownloadQueueActions.PAUSEDOWNLOADACTION)));
                                    if (!ongoingactions.get(i).equals(
                                            DownloadQueueActions.PAUSEDOWNLOADACTION)) {
                                        try {
                                            Log.i("开始执行pauseDownload,downloadId为", String.valueOf(item.downloadId));
                                            // The slot is marked before pauseDownload runs. If
                                            // that call throws, the retry after the catch takes
                                            // the checking branch below instead of calling
                                            // pauseDownload again.
                                            ongoingpackageNms.set(i, pkgNmString);
                                            pendingMap.remove(pkgNmString);

                                            ongoingactions.set(i,
                                                    DownloadQueueActions.PAUSEDOWNLOADACTION);
                                            // 真正的暂停函数执行
                                            visibleSet.add(pkgNmString);
                                            ((BaseActivity) mContext).getBaseApplication().getDownloadManager().pauseDownload(item.downloadId);
                                            Log.i("刚刚执行完pauseDownload,downloadId为", String.valueOf(item.downloadId));

                                        } catch (IllegalArgumentException e) {

                                            // 下载队列控制权
                                            ((BaseActivity) mContext).getBaseApplication().getDownloadManager().setControl(Downloads.CONTROL_PAUSED, item.downloadId);

                                            // 重新处理该命令
                                            i--;
                                            // i-- and j-- revisit this command without counting it
                                            // a second time, so it is still checked within this
                                            // pass.
                                            j--;
                                        }
                                    } else {

                                        // A download removed meanwhile (cancelled) has no
                                        // AdapterCache entry: nothing is left to pause.
                                        AdapterCacheInfo info = AdapterCache.adapterCache
                                                .get(ongoingpackageNms.get(i));
                                        // The defaults of PAUSED and VISIBLE make a missing cache
                                        // entry pass the removal test below.
                                        int mStatus = info == null ? DownloadManager.STATUS_PAUSED : info.status;
                                        int mVisibility = info == null ? Downloads.VISIBILITY_VISIBLE : info.visibility;
                                        if (mStatus == DownloadManager.STATUS_PAUSED) {
                                            Log.i("现在处于暂停状态，但是visibility为", String.valueOf(mVisibility));
                                        }
                                        // A download that finished or failed before the pause
                                        // reached it has nothing left to pause either.
                                        if (mVisibility == Downloads.VISIBILITY_VISIBLE
                                                && (mStatus == DownloadManager.STATUS_PAUSED
                                                        || mStatus == DownloadManager.STATUS_SUCCESSFUL
                                                        || mStatus == DownloadManager.STATUS_FAILED)) {// 如果在前台显示

                                            // Removal mirrors the start branch: slot reset, fresh
                                            // slot appended, and the next command checked as head
                                            // in this pass.
                                            cmdqueue.remove(i);
                                            ongoingactions.remove(i);
                                            ongoingpackageNms.remove(i);
                                            ongoingpackageNms.add(null);
                                            ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                            i--;

                                            Log.i("下载已经暂停，通知也已经取消", "下载已经暂停，通知也已经取消");
                                            Log.i("ongoingactions 为", ongoingactions.toString());
                                        }
                                    }
                                    break;
                                case DownloadQueueActions.RESTARTDOWNLOADACTION:
                                    if (!ongoingactions.get(i).equals(
                                            DownloadQueueActions.RESTARTDOWNLOADACTION)) {
                                        try {

                                            // restart是有可能失败的
                                            ((BaseActivity) mContext).getBaseApplication()
                                                    .reStartDownload(item.downloadId);
                                            // The slot is marked only after reStartDownload
                                            // returns. When it throws, the empty catch leaves the
                                            // slot unchanged, so the next pass tries the restart
                                            // again.
                                            ongoingpackageNms.set(i, pkgNmString);
                                            pendingMap.remove(pkgNmString);

                                            ongoingactions.set(i,
                                                    DownloadQueueActions.RESTARTDOWNLOADACTION);
                                            visibleSet.add(pkgNmString);
                                        } catch (IllegalArgumentException e) {
                                        }
                                    } else {

                                        // Checked like the start branch: a visible download that
                                        // succeeded or failed leaves the queue, and any other
                                        // state keeps it for the next pass.
                                        int mStatus = AdapterCache.adapterCache
                                                .get(ongoingpackageNms.get(i)).status;
                                        int mVisibility = AdapterCache.adapterCache
                                                .get(ongoingpackageNms.get(i)).visibility;
                                        if (mVisibility == Downloads.VISIBILITY_VISIBLE) {// 如果在前台显示
                                            // 下载完成状态的任务要从队列中移除
                                            if (mStatus == DownloadManager.STATUS_SUCCESSFUL) {

                                                cmdqueue.remove(i);
                                                ongoingactions.remove(i);
                                                ongoingpackageNms.remove(i);
                                                ongoingpackageNms.add(null);
                                                ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                                i--;
                                                // 下载失败状态的任务也从队列中移除
                                            } else if (mStatus == DownloadManager.STATUS_FAILED) {

                                                cmdqueue.remove(i);
                                                ongoingactions.remove(i);
                                                ongoingpackageNms.remove(i);
                                                ongoingpackageNms.add(null);
                                                ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                                i--;
                                            }
                                        }
                                    }
                                    break;
                                case DownloadQueueActions.RESUMEDOWNLOADACTION:
                                    if (!ongoingactions.get(i).equals(
                                            DownloadQueueActions.RESUMEDOWNLOADACTION)) {
                                        try {

                                            Log.i("运行到 resume download，开始resume", "运行到 resume download，开始resume");
                                            ((BaseActivity) mContext).getBaseApplication().getDownloadManager().resumeDownload(mContext, item.downloadId);

                                            // As with restart, the slot is marked only after
                                            // resumeDownload returns, so a call that throws is
                                            // retried on the next pass.
                                            ongoingpackageNms.set(i, pkgNmString);
                                            pendingMap.remove(pkgNmString);
                                            ongoingactions.set(i,
                                                    DownloadQueueActions.RESUMEDOWNLOADACTION);
                                            visibleSet.add(pkgNmString);
                                        } catch (IllegalArgumentException e) {

                                        }
                                    } else {

                                        int mStatus = AdapterCache.adapterCache
                                                .get(ongoingpackageNms.get(i)).status;
                                        int mVisibility = AdapterCache.adapterCache
                                                .get(ongoingpackageNms.get(i)).visibility;
                                        if (mVisibility == Downloads.VISIBILITY_VISIBLE) {// 如果在前台显示
                                            // 下载完成状态的任务要从队列中移除
                                            if (mStatus == DownloadManager.STATUS_SUCCESSFUL) {

                                                cmdqueue.remove(i);
                                                ongoingactions.remove(i);
                                                ongoingpackageNms.remove(i);
                                                ongoingpackageNms.add(null);
                                                ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                                i--;
                                                // 下载失败状态的任务也从队列中移除
                                            } else if (mStatus == DownloadManager.STATUS_FAILED) {

                                                cmdqueue.remove(i);
                                                ongoingactions.remove(i);
                                                ongoingpackageNms.remove(i);
                                                ongoingpackageNms.add(null);
                                                ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                                i--;
                                            }
                                        }
                                    }
                                    break;
                                case DownloadQueueActions.PENDINGPAUSEACTION:

                                    // A pending pause at the head gives up its turn. It is marked
                                    // PAUSED only if the package still has a pending entry, then
                                    // rotated to the tail with a fresh slot, so the next command
                                    // becomes head in this pass. It keeps rotating until a
                                    // PENDINGRESUMEACTION replaces it.
                                    if (pendingMap.containsKey(pkgNmString)) {
                                        pendingMap.put(pkgNmString,
                                                PENDINGSTATUS_PAUSED);
                                    }

                                    cmdqueue.add(cmdqueue.remove(i));
                                    ongoingactions.remove(i);
                                    ongoingpackageNms.remove(i);
                                    ongoingpackageNms.add(null);
                                    ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                    i--;
                                    break;
                                case DownloadQueueActions.PENDINGRESUMEACTION:
                                    // extraAction holds the action first queued for the package.
                                    // For example, START is queued, PENDINGPAUSE overwrites the
                                    // action in place, and PENDINGRESUME then replaces the item
                                    // while carrying extraAction START. Here the item turns back
                                    // into START.
                                    Log.i("运行到DownloadQueueActions.PENDINGRESUMEACTION", "运行到DownloadQueueActions.PENDINGRESUMEACTION");

                                    // 恢复为原先的动作并重新处理
                                    item.action = item.extraAction;
                                    Log.i("马上会运行的action为", DownloadQueueActions.getActionName(item.action));
                                    // Revisiting without counting sends the restored action in
                                    // this same pass.
                                    i--;
                                    j--;
                                    break;
                                case DownloadQueueActions.CANCELDOWNLOAD:

                                    // -1 when the slot's package has no cache entry.
                                    int mStatus = -1;

                                    if (AdapterCache.adapterCache
                                            .get(ongoingpackageNms.get(i)) != null)
                                        mStatus = AdapterCache.adapterCache
                                                .get(ongoingpackageNms.get(i)).status;

                                    // An installed package's row goes through markRowDeleted. Any
                                    // other status, -1 included, goes through remove with the
                                    // command's downloadId.
                                    if (mStatus == DownloadManager.STATUS_INSTALLED) {

                                        ((BaseActivity) mContext).getBaseApplication().getDownloadManager()
                                                .markRowDeleted(item.downloadId);
                                    } else {
                                        ((BaseActivity) mContext).getBaseApplication().getDownloadManager()
                                                .remove(item.downloadId);
                                    }

                                    // Cleared from both sets so the UI shows neither a real nor a
                                    // pending state for the package.
                                    visibleSet.remove(pkgNmString);

                                    pendingMap.remove(pkgNmString);

                                    cmdqueue.remove(i);
                                    ongoingactions.remove(i);
                                    ongoingpackageNms.remove(i);
                                    ongoingpackageNms.add(null);
                                    ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                                    i--;

                                    // Asks the facade to cancel all notifications, not just this
                                    // package's.
                                    systemFacade.cancelAllNotifications();

                                    removeFromAdapterCache(pkgNmString);

                                    break;
                                default:
                                    break;
                            }

                        } else {
                            // Commands not at the head are never sent. Only their pending marks
                            // are updated, and then they are rotated to the tail.
                            switch (item.action) {
                                case DownloadQueueActions.PENDINGPAUSEACTION:
                                    // Only packages that still have a pending entry are re-marked,
                                    // so a package whose command was already sent is not shown as
                                    // pending again.
                                    if (pendingMap.containsKey(pkgNmString)) {
                                        pendingMap.put(
                                                item.gameModel.getAppidentity(),
                                                PENDINGSTATUS_PAUSED);
                                    }
                                    break;
                                case DownloadQueueActions.PENDINGRESUMEACTION:
                                    if (pendingMap.containsKey(pkgNmString)) {
                                        pendingMap.put(pkgNmString,
                                                PENDINGSTATUS_PENDING);
                                    }
                                    break;
                                case DownloadQueueActions.CANCELDOWNLOAD:
                                    pendingMap.remove(pkgNmString);
                                    // A cancel that is not at the head removes its download (a
                                    // paused one has an id) and is dropped without touching the
                                    // slot lists, because only head positions have slots.
                                    ((BaseActivity) mContext).getBaseApplication().getDownloadManager()
                                            .remove(item.downloadId);
                                    visibleSet.remove(pkgNmString);
                                    removeFromAdapterCache(pkgNmString);
                                    cmdqueue.remove(i);
                                    i--;
                                    // The command is already gone, so rotation is skipped. i--
                                    // makes the next loop step look at the command that moved into
                                    // index i.
                                    continue;
                                default:
                                    break;
                            }

                            // 将队列向后移动
                            cmdqueue.add(cmdqueue.remove(i));

                            // The command that moved into index i is visited next; j ends the
                            // cycle.
                            i--;

                        }
                    }

                    Log.i("LoopQueueThread 在线程最后发送 NOTIFYADAPTER 通知", "LoopQueueThread 在线程最后发送 NOTIFYADAPTER 通知");
                    // Sent after every pass, even one that changed nothing, so adapters refresh on
                    // the handler's thread rather than on the worker.
                    handler.sendEmptyMessage(NOTIFYADAPTER);

                }
            }
        }

    }

    /* 通知adapter */
    private final int NOTIFYADAPTER = 1;
    /**
     * Sent to registered Handler adapters; public so they can match msg.what against it.
     */
    public static final int NOTIFYUPDATE = 2;

    /**
     * Uses the no-argument Handler constructor, so it runs on the looper of the thread that first
     * calls getInstance.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTIFYADAPTER:
                    // Holding the worker's monitor means no pass can change the queue or the maps
                    // while adapters read them.
                    synchronized (loopQueueThread) {
                        for (Object adapter : adapters) {
                            if (adapter instanceof Handler) {
                                Log.i("下载队列通知详情页更新", "下载队列通知详情页更新");
                                ((Handler) adapter).sendEmptyMessage(NOTIFYUPDATE);
                            } else if (adapter instanceof BaseAdapter) {
                                if (adapter instanceof GameListAdapter) {
                                    Log.i("下载队列通知游戏列表页更新", "下载队列通知游戏列表页更新");
                                }
                                ((BaseAdapter) adapter).notifyDataSetChanged();
                            }
                        }
                        break;
                    }
            }
            super.handleMessage(msg);
        };
    };

    /**
     * Drops a cancelled package's cache entry on the handler's thread, where the cursor is
     * requeried: a requery that read the row before it was deleted has then put its entry already,
     * and one that runs later no longer reads the row.
     */
    private void removeFromAdapterCache(final String pkgNm) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdapterCache.adapterCache.remove(pkgNm);
            }
        });
    }

    /**
     * Last accepted action per package, used by enqueueCmd to drop repeats.
     */
    public HashMap<String, Integer> lastActionMap = new HashMap<String, Integer>();
    /**
     * -1 means no command has been seen yet, so the first one always passes the throttle.
     */
    private long lastEnqueueCmdTime = -1;
    /**
     * Minimum spacing between commands, in milliseconds.
     */
    private long gap = 800;

    /**
     * An adapter is told after every pass until removeAdapter is called with the same object.
     */
    public void addAdapter(Object adapter) {
        adapters.add(adapter);
    }

    public void removeAdapter(Object adapter) {
        adapters.remove(adapter);
    }

    /**
     * True from the moment a command for the package is sent until a newer command for it is
     * queued or a cancel runs.
     */
    public boolean shouldShowRealDownloadState(String pkgNm) {
        return visibleSet.contains(pkgNm);
    }

    /**
     * True while a queued command has not been sent yet, including one held back by a pending
     * pause.
     */
    public boolean shouldShowPendingState(String pkgNm) {
        return pendingMap.containsKey(pkgNm);
    }

    /**
     * The worker may run the command between shouldShowPendingState and this call: then the
     * package has no pending state any more and this answers 0.
     */
    public int getPendingState(String pkgNm) {
        Integer state = pendingMap.get(pkgNm);
        return state == null ? 0 : state;
    }

    /**
     * downloadId is optional: only its first value is used, and none gives -1. Because the worker
     * holds this monitor for a whole pass, a call made during a pass waits until that pass ends.
     */
    public void enqueueCmd(GameModel gameModel, int action, long... downloadId) {
        synchronized (loopQueueThread) {
            // Example with gap 800: a command at 0 ms is accepted, one at 500 ms is dropped, and
            // one at 1200 ms is also dropped. The drop at 500 ms moved the timestamp, and 1200
            // minus 500 is below 800.
            if (lastEnqueueCmdTime == -1
                    || systemFacade.currentTimeMillis() - lastEnqueueCmdTime >= gap) {

                lastEnqueueCmdTime = systemFacade.currentTimeMillis();
            } else {
                // The timestamp is refreshed even for a dropped command, so a burst of calls
                // spaced under 800 ms keeps only the first.
                lastEnqueueCmdTime = systemFacade.currentTimeMillis();
                return;
            }

            // Only commands that start data transfer need storage and network. Pause, pending
            // pause and cancel skip these checks. The throttle timestamp was already set, even if
            // a check fails here.
            switch (action) {
                case DownloadQueueActions.STARTDOWNLOADACTION:
                case DownloadQueueActions.PENDINGRESUMEACTION:
                case DownloadQueueActions.RESUMEDOWNLOADACTION:
                case DownloadQueueActions.RESTARTDOWNLOADACTION:
                    if (FileHelper.getInstance(mContext).SDCardPath() == null) {
                        ((BaseActivity) mContext).getBaseApplication().showToast("未检测到SD卡");
                        return;
                    }
                    if (!NetWorkHelper.isNetAvailable(mContext)) {
                        ((BaseActivity) mContext).getBaseApplication().showToast(
                                mContext.getString(R.string.gamehall_network_null));
                        return;
                    }
                    break;
            }

            Log.i("enqueueCmd 当前包名为 gameModel.getAppidentity()", gameModel.getAppidentity());
            Log.i("enqueueCmd 当前动作为 ", DownloadQueueActions.getActionName(action));

            boolean enqueue = true;

            Integer boxedAction = action;

            // Boxing lets equals treat a missing entry (null) as different, so the first command
            // for a package always passes.
            if (!boxedAction.equals(lastActionMap.get(gameModel.getAppidentity()))) {// 第一次遭遇新的命令

                lastActionMap.put(gameModel.getAppidentity(), action);

            } else if (action == DownloadQueueActions.RESTARTDOWNLOADACTION) {// 重新下载允许重复提交

            } else {// 处在相同的状态

                // The same action twice in a row for a package, such as two STARTs, is dropped.
                // RESTART is the only action allowed to repeat.
                return;
            }

            Log.i("幸存的enqueueCmd 当前包名为 gameModel.getAppidentity()", gameModel.getAppidentity());
            Log.i("幸存的enqueueCmd 当前动作为 ", DownloadQueueActions.getActionName(action));

            // For a package with no queued command, the action becomes its own extraAction.
            int extraAction = action;
            int i = 0;
            // 如果不是第一次添加的话
            for (i = 0; i < cmdqueue.size(); i++) {

                // At most one command per package is queued: each append happens only after any
                // existing command for that package is removed, and pause-type commands are merged
                // in place.
                if (!gameModel.getAppidentity().equals(
                        cmdqueue.get(i).gameModel.getAppidentity())) {
                    continue;
                }

                // Any other action replaces the queued command; pause, pending pause and cancel
                // overwrite it in place, keeping its position and extraAction.
                if (action != DownloadQueueActions.PAUSEDOWNLOADACTION
                        && action != DownloadQueueActions.PENDINGPAUSEACTION
                        && action != DownloadQueueActions.CANCELDOWNLOAD) {
                    // Carried into the new item so a later PENDINGRESUMEACTION still restores the
                    // first action.
                    extraAction = cmdqueue.get(i).extraAction;
                    cmdqueue.remove(i);
                    // A head command takes its slot with it, as the worker's removals do.
                    if (i < COCURRENTMAX) {
                        loopQueueThread.ongoingactions.remove(i);
                        loopQueueThread.ongoingpackageNms.remove(i);
                        loopQueueThread.ongoingpackageNms.add(null);
                        loopQueueThread.ongoingactions.add(DownloadQueueActions.INITIALIZEACTION);
                    }

                    // Removed here and put again as PENDING below when the new item is appended.
                    pendingMap.remove(gameModel.getAppidentity());
                } else {

                    cmdqueue.get(i).action = action;
                    // An in-place command at the head keeps its slot, and the next pass takes the
                    // branch for the new action.
                    cmdqueue.get(i).downloadId = downloadId.length == 0 ? -1 : downloadId[0];

                    enqueue = false;
                }

                break;
            }

            if (enqueue) {
                DownloadQueueItem cmd = new DownloadQueueItem(gameModel, action,
                        extraAction, downloadId.length == 0 ? -1 : downloadId[0]);
                cmdqueue.add(cmd);

                // A new or replacing command always shows as pending and loses the real state
                // until the worker sends it.
                pendingMap.put(gameModel.getAppidentity(), PENDINGSTATUS_PENDING);
                visibleSet.remove(gameModel.getAppidentity());
            }

            Log.i("DownloadQueue", "开始启动队列线程，使用notify");
            // notify is legal only while holding this monitor, which the enclosing block provides.
            // It wakes the worker for one pass.
            loopQueueThread.notify();

        }
    }

    /**
     * Empties only the commands; slot lists, maps and lastActionMap keep their contents.
     */
    public void clear() {
        cmdqueue.clear();
    }

    /**
     * The interrupt makes the worker return from its wait(), ending the thread. cmdqueue is
     * emptied and then dropped.
     */
    public void destroy() {
        loopQueueThread.interrupt();
        loopQueueThread = null;
        clear();
        cmdqueue = null;
    }

}
