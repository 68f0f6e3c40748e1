/*
 * Callback pair that DownLoadUtils uses to report a download that finished or failed.
 */
package co.dornelia.bluetoothtools.listener;

import com.liulishuo.filedownloader.BaseDownloadTask;

public interface DownLoadListener {
    void completed(BaseDownloadTask task);

    void error(BaseDownloadTask task,Throwable e);
}
