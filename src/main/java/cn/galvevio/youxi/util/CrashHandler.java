/*
 * Installs a process-wide handler for uncaught exceptions that, on a crash, prints the trace and
 * shows a toast from a helper thread. After a two-second pause it shuts down: notifications are
 * cancelled and every listed download with status value 3 is force-paused. A background thread
 * then polls until no such download is left, stops DownloadService and cancels notifications
 * again. Finally it reports the stack trace and device fields through StatClickAgent.onError and
 * exits with code 1. init must run before any crash, so that the context and the previous default
 * handler are stored.
 */
package cn.galvevio.youxi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import cn.galvevio.youxi.downloader.DownloadManager;
import cn.galvevio.youxi.downloader.DownloadService;
import cn.galvevio.youxi.downloader.RealSystemFacade;
import cn.galvevio.youxi.stat.StatClickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static CrashHandler mInstance = null;
    private Context mContext;
    /**
     * The handler that was the default before init, called only when handleException declines the
     * exception.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (CrashHandler.class) {
                if (mInstance == null) {
                    mInstance = new CrashHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化，注册异常捕获
     *
     * @param context 上下文
     */
    public void init(Context context) {
        mContext = context;
        // Captured before this object replaces it as the default handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /*
     * （非 Javadoc）
     *
     * @Title: uncaughtException
     *
     * @Description: 当有未处理的异常发生时，执行该方法，抛出异常信息。
     *
     * @param thread 线程
     *
     * @param ex 异常
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, so any real exception takes the
        // exit path and the saved default handler never sees it.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // The pause gives the toast thread time to show its message before shutdown
                // begins.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // we can ignore this exception safely
            }
            // 退出程序
            exit(mContext, ex);
        }
    }

    /**
     * 自定义错误处理，提示用户程序即将退出.
     *
     * @param ex 异常
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) { // 判断异常系否为空值
            return false;
        }
        ex.printStackTrace();
        // The crashing thread may have no Looper, so a new thread prepares one for Toast, and
        // Looper.loop keeps that thread processing the toast's messages.
        new Thread() {
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, "很抱歉，程序出现异常，即将退出。",
                        Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

    /**
     * 程序退出
     *
     * @param context 上下文
     * @param ex      异常
     */
    public void exit(final Context context, final Throwable ex) {
        RealSystemFacade systemFacade = new RealSystemFacade(context);
        // Notifications are cleared before any download is paused.
        systemFacade.cancelAllNotifications(); // 取消全部notification通知

        final DownloadManager downloadMgr =
                new DownloadManager(context.getContentResolver(), context.getPackageName());
        downloadMgr.setAccessAllDownloads(true);
        // Selects rows visible in the downloads UI with status value 3, the same query the
        // background thread repeats until it finds none.
        DownloadManager.Query baseQuery =
                new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true)
                        .setFilterByStatus(3);
        Cursor cursor = downloadMgr.query(baseQuery);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // The column index is looked up once and reused for each row.
                int mIdColumnId = cursor.getColumnIndexOrThrow("_id");

                try {
                    do {
                        long downloadId = cursor.getLong(mIdColumnId);
                        // An IllegalArgumentException for one id is swallowed, so the remaining
                        // rows are still paused.
                        try {
                            downloadMgr.forcePauseDownload(downloadId);
                            Log.e(TAG, "forcePauseDownload，downloadId：" + downloadId);
                        } catch (IllegalArgumentException e) {
                        }
                    } while (cursor.moveToNext());
                } finally {
                    cursor.close();
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // 开启一个子线程, 处理耗时等操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待下载暂停
                Cursor cursor = null;
                try {
                    // Re-runs the query with no delay between attempts, closing each non-empty
                    // cursor before the next one; for example, a poll with 2 rows loops again, and
                    // a later poll with 0 rows closes its cursor and breaks.
                    while (true) {
                        DownloadManager.Query baseQuery =
                                new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(
                                        true)
                                        .setFilterByStatus(3);
                        cursor = downloadMgr.query(baseQuery);
                        if (cursor == null) {
                            break;
                        } else if (cursor.getCount() == 0) {
                            cursor.close();
                            break;
                        }
                        cursor.close();
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // 等待结束，终止DownloadService
                Intent stopIntent = new Intent();
                // Uses mContext stored by init, not the context argument.
                stopIntent.setClass(mContext, DownloadService.class);
                mContext.stopService(stopIntent);

                // 终止后取消通知
                RealSystemFacade systemFacade = new RealSystemFacade(context);
                systemFacade.cancelAllNotifications(); // 取消全部notification通知

                // 上报错误信息
                saveCrashInfo(ex);
                // 退出程序
                System.exit(1);
            }
        }).start();
    }

    /**
     * LinkedHashMap keeps insertion order, so the fields are reported in the order they are put.
     */
    private LinkedHashMap<String, String> getDeviceInfo(Context context) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        String type = "error";
        String imei = PhoneUtils.getIMEI(context);
        String phoneNumber = PhoneUtils.getMobileNumber(context);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = android.os.Build.VERSION.RELEASE; // 固件版本

        String channel = "";
        try {
            // The prefix is cut by its length, e.g. "GAMEHALL_abc" becomes "abc"; if the lookup
            // throws, channel stays empty, but if only the substring throws, the unstripped value
            // is kept.
            channel = MetadataUtils.getMetadata(context, "GAMEHALL_CHANNEL");
            channel = channel.substring("GAMEHALL_".length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        PackageInfo pi = PhoneUtils.getPackageInfo(context);
        int versionCode = pi.versionCode;
        String versionName = pi.versionName;

        String packageName = context.getPackageName();
        String currentTime = DateUtils.getCurrentTime();

        map.put("type", type);
        map.put("imei", imei);
        map.put("phoneNumber", phoneNumber);
        map.put("manufacturer", manufacturer);
        map.put("model", model);
        map.put("version", version);
        map.put("versionCode", String.valueOf(versionCode));
        map.put("versionName", versionName);
        map.put("channel", channel);
        map.put("package", packageName);
        map.put("currentTime", currentTime);
        return map;
    }

    /**
     * 收集错误堆栈信息并与设备信息一起上报
     *
     * @param ex 异常
     */
    private void saveCrashInfo(Throwable ex) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // After the top-level trace, each cause in the chain is printed again as its own full
        // trace.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        // Closing the PrintWriter flushes it into the StringWriter before toString reads the text.
        printWriter.close();
        String result = writer.toString();

        // Sends the device map, whose type is "error", together with the trace text.
        StatClickAgent.onError(mContext, getDeviceInfo(mContext), result);
    }
}
