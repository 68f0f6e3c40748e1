/*
 * Wraps FileDownloader to start one download and report how it ends. download initialises the
 * library with the given context, builds a task for the URL and target path, attaches a listener
 * and starts it. Only the completed and error events reach the caller's DownLoadListener; pending,
 * progress, paused and warn are only logged.
 */
package co.dornelia.bluetoothtools.util;

import android.content.Context;

import co.dornelia.bluetoothtools.listener.DownLoadListener;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

public class DownLoadUtils {
    /**
     * Starts the download at once, and path is the target file. isForceDownload fetches the
     * file again even when it already exists. downLoadListener must be non-null, because completed
     * and error call it without a check.
     */
    public static void download(Context context,String url,String path, final boolean isForceDownload, final DownLoadListener downLoadListener){
        // Setup runs on every call, so callers need no separate initialisation step before their
        // first download.
        FileDownloader.setup(context);
        FileDownloader.getImpl().create(url).setForceReDownload(isForceDownload).setPath(path)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        LogUtils.d("pending：");
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // Progress is only logged and never forwarded, so a caller that needs a
                        // percentage gets none through this path.
                        LogUtils.d("progress: soFarBytes-" + soFarBytes + ",totalBytes" + totalBytes);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        LogUtils.d("下载完成：");
                        downLoadListener.completed(task);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        LogUtils.d("paused：");
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        LogUtils.e("download error:", e);
                        downLoadListener.error(task,e);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        // warn is logged with the task status, and the caller's listener is not
                        // told about it.
                        LogUtils.d("warn：" + task.getStatus());
                    }
                }).start();
    }
}
