/*
 * Checks enabling and disabling of the kit. Under Robolectric the licence check fails with error
 * 150. A null key or one of 501 characters gives error 110. A second enable, or any call after
 * disable, throws. tearDown always disables and waits for the worker, so each test starts with the
 * kit off.
 */
package ch.solrerix.p2pkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EnableTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    @After
    public void tearDown() throws Exception {
        Host.disable();
    }

    @Test
    public void enableReportsTheLicenceRefusalThenDisables() throws Exception {
        P2PKit.enable(app, "some-app-key", recorder);
        // The error comes first and the disable follows it, so waiting for "disabled" ensures both
        // events are in the list.
        Host.await("disabled", () -> recorder.has("disabled"));
        // the licence host does not resolve here: the check answers OFFLINE
        assertEquals(Arrays.asList("error 150", "disabled"), recorder.events);
        assertFalse(P2PKit.isEnabled());
    }

    @Test
    public void nullOrOverLongKeyIsAnInvalidKey() throws Exception {
        P2PKit.enable(app, null, recorder);
        Host.await("error", () -> recorder.has("error 110"));
        // Disabling between the two attempts lets the second enable start fresh; the count of
        // error 110 reaching 2 shows the long key failed the same way.
        Host.disable();

        // 501 characters, which the test name calls over long.
        char[] longKey = new char[501];
        Arrays.fill(longKey, 'k');
        P2PKit.enable(app, new String(longKey), recorder);
        Host.await("second error", () -> recorder.count("error 110") == 2);
    }

    @Test
    public void secondEnableThrowsAndCallsAfterDisableThrow() throws Exception {
        P2PKit.enable(app, null, recorder);
        try {
            // Not awaited after the first enable: the kit counts as enabled as soon as enable
            // returns, even with a null key whose error may still be pending.
            P2PKit.enable(app, "another-key", recorder);
            fail("second enable passed");
        } catch (AlreadyEnabledException expected) {
            // the first enable stays
        }
        Host.disable();
        try {
            P2PKit.getDiscoveryState();
            fail("call after disable passed");
        } catch (NotEnabledException expected) {
            // disabled
        }
    }
}
