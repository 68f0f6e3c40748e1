/*
 * Android's part around WebViewActivity under Robolectric, for the start and the tests: it starts
 * the activity with a clean kit and Bluetooth on, tells the view that its page has loaded, serves
 * FileDownloader's service, calls the object that the page knows as AndroidWebView, and runs the
 * main looper beside the app's own threads.
 */
package co.dornelia.bluetoothtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import co.dornelia.smartcatkit.action.LogicAPI;
import co.dornelia.smartcatkit.client.MessageClient;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkView;

public class Host {
    public final ActivityController<WebViewActivity> controller;
    public final WebViewActivity activity;
    public final XWalkView view;
    public final Object bridge;

    public Host() throws ReflectiveOperationException {
        clear(MessageClient.class, "instance");
        clear(LogicAPI.class, "instance");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        Class<FileDownloadService.SeparateProcessService> service = FileDownloadService.SeparateProcessService.class;
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                Robolectric.buildService(service).create().get().onBind(null));
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.xwalkview);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        bridge = shadowOf(view).getJavascriptInterface("AndroidWebView");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static Method method(Object target, String name, int arity) throws NoSuchMethodException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls AndroidWebView's method as the page would. */
    public void call(String name, Object... args) throws ReflectiveOperationException {
        method(bridge, name, args.length).invoke(bridge, args);
    }

    /** Runs the main looper for ms of its time, letting the app's threads run between its steps. */
    public void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    public void close() {
        FileDownloader.getImpl().unBindService();
    }
}
