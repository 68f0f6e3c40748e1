/*
 * Shows, updates and cancels a single app-wide ProgressDialog through static helpers. The spinner
 * and horizontal variants delegate to showProgress, which creates or reuses the shared dialog,
 * reapplies style, title and cancelability on every call, and shows it. setHorizontalProgress and
 * cancelProgress act on whichever dialog was created last.
 */
package co.dornelia.bluetoothtools.util;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtils {
    /**
     * One dialog is shared by all callers. It is rebuilt when a different context shows it, and
     * reused while the same context does.
     */
    private static ProgressDialog sProgressDialog;
    private static Context sContext;
    public static void showSpinnerProgress(Context context, String title, boolean cancelable){
        showProgress(context,ProgressDialog.STYLE_SPINNER,title,cancelable);
    }
    public static void showHorizontalProgress(Context context, String title, boolean cancelable){
        showProgress(context,ProgressDialog.STYLE_HORIZONTAL,title,cancelable);
    }
    /**
     * Does nothing until a dialog has been shown at least once.
     */
    public static void setHorizontalProgress(int progress){
        if(sProgressDialog!=null){
            sProgressDialog.setProgress(progress);
        }
    }
    public static void showProgress(Context context, int style, String title, boolean cancelable){
        // A null context makes the call a no-op and leaves any existing dialog as it is.
        if(context!=null){
            if(sProgressDialog==null || sContext!=context){
                sProgressDialog = new ProgressDialog(context);
                sContext = context;
            }
            sProgressDialog.setProgressStyle(style);
            sProgressDialog.setTitle(title);
            sProgressDialog.setCancelable(cancelable);
            sProgressDialog.show();
        }
    }
    public static void cancelProgress(){
        if(sProgressDialog!=null)
            sProgressDialog.cancel();
    }
}
