package com.cydabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LXBaseApplicationTest {
    /** Listed in the test run's delegate array (src/test/res). */
    public static class RecordingDelegate extends LXBaseApplicationDelegate {
        /**
         * Set by the constructor so the test can reach the instance the application built.
         */
        static RecordingDelegate last;
        /**
         * Read at construction, so it shows the application was registered before any delegate was
         * built.
         */
        final LXBaseApplication application = LXBaseApplication.getBaseApplication();
        boolean initialized;
        boolean released;

        public RecordingDelegate() { last = this; }

        @Override
        public boolean Initialize() { return initialized = true; }

        @Override
        public void Release() { released = true; }
    }

    /** Listed too, but not a direct delegate subclass. */
    public static class IndirectDelegate extends RecordingDelegate {
    }

    @Test
    public void startInitialisesListedDelegatesAndTerminateReleasesThem() {
        LXBaseApplication app = (LXBaseApplication) RuntimeEnvironment.getApplication();
        assertEquals("com.cydabex", app.getPackageName());
        assertEquals("1.0", app.getPackageVersion());
        assertEquals(1, app.getPackageVersionCode());

        RecordingDelegate delegate = RecordingDelegate.last;
        assertSame(app, delegate.application);
        // Fails if the indirect delegate was constructed after the direct one, since its
        // constructor also sets last.
        assertSame(RecordingDelegate.class, delegate.getClass());
        assertTrue(delegate.initialized);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("IndirectDelegate not delegate")));

        assertFalse(delegate.released);
        app.onTerminate();
        assertTrue(delegate.released);
    }

    @Test
    public void packageNameIsKnownBeforeStart() {
        // attachBaseContext is protected, so an anonymous subclass calls it from an instance
        // initialiser; onCreate never runs here.
        LXBaseApplication app = new LXBaseApplication() {{
            attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        }};
        assertEquals("com.cydabex", app.getPackageName());
    }
}
