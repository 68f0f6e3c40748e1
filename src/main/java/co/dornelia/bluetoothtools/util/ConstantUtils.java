/*
 * Shared constants: the storage paths are resolved once at class load, with PATH_APK a subfolder
 * of PATH_IDE under external storage, alongside a file suffix, a splash delay and an update
 * notice.
 */
package co.dornelia.bluetoothtools.util;

import android.os.Environment;

import java.io.File;

public class ConstantUtils {
    public static final String KODEMON = "kodemon";
    public static final String PATH_IDE = Environment.getExternalStorageDirectory() + File.separator + KODEMON;

    public static final String APK = "apk";
    public static final String PATH_APK = PATH_IDE + File.separator + APK;
    public static final String APK_LAST = ".apk";

    public static final int SPLASH_TIME = 1000;

    public static final String UPDATING = "正在更新中，请勿关闭应用...";
}
