/*
 * The start: WebViewActivity under Robolectric with one robot in the air. Each line of the file
 * named by -Dcalls runs as the page's JavaScript would:
 *   <method> <args...>        calls that method of AndroidWebView
 *   robot <method> <args...>  sets the robot
 *   kit <method> <args...>    calls LogicAPI.Instance(); a callback prints each call it gets, and
 *                             a parameter object is built from a dotted token such as 1.2.3
 *   wait <ms>                 runs the app for that long
 * It prints what the page is sent, what the robot is sent and each activity that the app asks
 * Android to start. Run: mvn -q test -Dtest=Start -Dcalls=example.calls
 */
package co.dornelia.bluetoothtools;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import co.dornelia.smartcatkit.action.LogicAPI;
import co.dornelia.smartcatkit.model.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static Path path(String name) {
        return Paths.get(System.getProperty("basedir", ".")).resolve(name);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Robot robot = new Robot("SmartCat", "00:11:22:33:44:55");
        int scripts = 0;
        int frames = 0;
        for (String line : Files.readAllLines(path(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("wait")) {
                host.run(Long.parseLong(words[1]));
            } else {
                Object target = words[0].equals("robot") ? robot : words[0].equals("kit") ? LogicAPI.Instance() : host.bridge;
                int from = target == host.bridge ? 0 : 1;
                Method method = Host.method(target, words[from], words.length - from - 1);
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = convert(method.getParameterTypes()[i], words[from + 1 + i]);
                }
                Object result = method.invoke(target, args);
                if (result != null) {
                    System.out.println("= " + result);
                }
                host.run(10);
            }
            Intent started;
            while ((started = shadowOf(host.activity).getNextStartedActivity()) != null) {
                System.out.println("android <- " + started.getAction());
                if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) {
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                }
            }
            for (; scripts < host.view.scripts.size(); scripts++) {
                System.out.println("page <- " + host.view.scripts.get(scripts));
            }
            for (; frames < robot.received.size(); frames++) {
                Message frame = robot.received.get(frames);
                System.out.println("robot <- " + HexFormat.of().formatHex(frame.toBytes()));
            }
        }
        host.close();
    }

    private static Object convert(Class<?> type, String token) throws Exception {
        if (type == String.class) {
            return token;
        } else if (type == int.class) {
            return Integer.parseInt(token);
        } else if (type == byte.class) {
            return (byte) Integer.parseInt(token);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(token);
        } else if (type == byte[].class) {
            return Files.readAllBytes(path(token));
        } else if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                System.out.println("callback <- " + method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });
        }
        String[] parts = token.split("\\.");
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == parts.length && Arrays.stream(types).allMatch(Class::isPrimitive)) {
                Object[] args = new Object[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    args[i] = convert(types[i], parts[i]);
                }
                return constructor.newInstance(args);
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " from " + token);
    }
}
