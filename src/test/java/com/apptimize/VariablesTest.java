/*
 * Exercises the SDK's static entry points under Robolectric: code-block tests that run a variant's
 * method by name, typed variables that fall back to their defaults, test overrides, the wait for
 * configuration on a first read, and logging mode. Most tests call StartTest.start() and then
 * StartTest.configure(). After that, the tests expect myTest to run variation1 and myInt to read
 * 7. All of this state is static on Apptimize, so the @After method switches overrides and logging
 * off and shuts down before the next test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Code-block tests, dynamic variables, test overrides, the metadata wait and logging mode. */
@RunWith(RobolectricTestRunner.class)
public class VariablesTest {

    /** A code-block test as an app writes one: the variant's method is looked up by its name. */
    public static class Recorded implements ApptimizeTest {
        /**
         * Each method appends its own name, so the list's indices give the order of calls across
         * several runTest calls; failing appends nothing before it throws.
         */
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variation1() {
            ran.add("variation1");
        }

        public void failing() {
            throw new IllegalStateException("from the app");
        }
    }

    @After
    public void stop() {
        Apptimize.useTestOverrides(false);
        Apptimize.setLoggingMode(false);
        Apptimize.shutdown();
    }

    @Test
    public void aCodeBlockTestRunsItsVariantsMethodOrItsBaseline() throws Exception {
        Recorded test = new Recorded();
        Apptimize.runTest("myTest", test);
        assertEquals("before the start, the baseline", "baseline", test.ran.get(0));

        // Only after both start and configure does myTest lead to variation1 rather than the
        // baseline.
        StartTest.start();
        StartTest.configure();
        Apptimize.runTest("myTest", test);
        // A test name the configuration does not know runs the baseline, which is why index 2 is
        // "baseline".
        Apptimize.runTest("unknown", test);
        assertEquals("variation1", test.ran.get(1));
        assertEquals("baseline", test.ran.get(2));

        // runTest with a method name the variant names: what the method throws comes back, and is thrown on.
        RuntimeException thrown = Apptimize.runtime.runTest(test, "myTest", "failing");
        assertTrue(thrown instanceof IllegalStateException);
        // A method name the class lacks gives null rather than an exception and falls back to the
        // baseline; the baseline is at index 3 because failing added nothing to the list.
        assertNull(Apptimize.runtime.runTest(test, "myTest", "missing"));
        assertEquals("a missing method runs the baseline", "baseline", test.ran.get(3));
    }

    @Test
    public void aVariableReadsItsAssignedValueElseItsDefault() throws Exception {
        ApptimizeVar<Integer> assigned = ApptimizeVar.createInteger("myInt", 3);
        assertEquals("before the start, the default", Integer.valueOf(3), assigned.value());

        StartTest.start();
        StartTest.configure();
        assertEquals(Integer.valueOf(7), assigned.value());
        assertEquals(Integer.valueOf(5), ApptimizeVar.createInteger("unknown", 5).value());
        // An assigned value of another type is not taken.
        assertEquals("text", ApptimizeVar.createString("myInt", "text").value());
    }

    @Test
    public void testOverridesReplaceTheValuesWhileUsed() throws Exception {
        StartTest.start();
        StartTest.configure();
        ApptimizeVar<Integer> overridden = ApptimizeVar.createInteger("myInt", 3);
        ApptimizeVar<String> plain = ApptimizeVar.createString("other", "default");
        // The override is registered before overrides are switched on. While they are on, only
        // variables that have an override change. Switching them off goes back to the configured
        // 7, not the default 3.
        Apptimize.setTestOverride(overridden, 42);

        Apptimize.useTestOverrides(true);
        assertEquals(Integer.valueOf(42), overridden.value());
        assertEquals("a variable without an override reads its default", "default", plain.value());
        Apptimize.useTestOverrides(false);
        assertEquals(Integer.valueOf(7), overridden.value());
    }

    @Test
    public void aFirstReadWaitsForTheConfigurationAsTheOptionsSay() {
        StartTest.start();
        // With a 300 ms timeout and the latch not yet released, the read blocks until the timeout
        // and then returns the default 3; the 250 ms bound leaves 50 ms of margin below the
        // timeout.
        Apptimize.options.setUpdateMetaDataTimeout(300L);
        Apptimize.metaDataLatch = new CountDownLatch(1); // no configuration has arrived yet
        long before = System.currentTimeMillis();
        assertEquals(Integer.valueOf(3), ApptimizeVar.createInteger("myInt", 3).value());
        assertTrue(System.currentTimeMillis() - before >= 250);

        // Counting the latch down marks the configuration as arrived, so the next read returns at
        // once.
        Apptimize.metaDataLatch.countDown();
        before = System.currentTimeMillis();
        ApptimizeVar.createInteger("myInt", 3).value();
        assertTrue("no wait once the configuration is there", System.currentTimeMillis() - before < 250);
    }

    @Test
    public void loggingModeKeepsTheVariablesReadAndTheTestsRunUntilTurnedOff() throws Exception {
        StartTest.start();
        StartTest.configure();
        Apptimize.setLoggingMode(true);
        ApptimizeVar.createInteger("myInt", 3).value();
        Apptimize.runTest("myTest", new Recorded());
        // Logging records each variable read with the value it gave (7 from the configuration) and
        // each test run as true when it completed.
        assertEquals(7, Apptimize.getLoggedVariables().get("myInt"));
        assertEquals(true, Apptimize.getLoggedResults().get("myTest"));
        try {
            Apptimize.runTest("other", new Recorded() {
                @Override
                public void baseline() {
                    throw new IllegalArgumentException();
                }
            });
            // runTest throws the app's exception on, so reaching fail() would mean it was
            // swallowed; the failed run is still logged, as false.
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(false, Apptimize.getLoggedResults().get("other"));
        }

        // Turning logging off clears both logs.
        Apptimize.setLoggingMode(false);
        assertTrue(Apptimize.getLoggedVariables().isEmpty());
        assertTrue(Apptimize.getLoggedResults().isEmpty());
    }
}
