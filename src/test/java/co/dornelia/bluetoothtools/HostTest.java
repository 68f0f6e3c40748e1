/*
 * Gives each test a fresh Host running the app and a Robot advertising at ADDRESS, and unbinds the
 * download service after the test. Tests connect through the page's bridge, then wait on
 * conditions by stepping the main looper and reading the scripts that the view kept.
 */
package co.dornelia.bluetoothtools;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started by the host with one robot in the air.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    Host host;
    Robot robot;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        robot = new Robot("SmartCat", ADDRESS);
    }

    @After
    public void tearDown() {
        host.close();
    }

    void connect() throws Exception {
        host.call("bleConnect", ADDRESS);
        await(() -> page("didConnect", ""));
    }

    /** Whether the page was sent this answer. */
    boolean page(String action, String data) {
        return host.view.scripts.contains("javascript:responseMsgCallback('" + action + "', '" + data + "')");
    }

    void await(BooleanSupplier condition) throws InterruptedException {
        // Stops after at most 1000 steps of 10 ms, about ten seconds of looper time; the assert
        // below then fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            host.run(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
