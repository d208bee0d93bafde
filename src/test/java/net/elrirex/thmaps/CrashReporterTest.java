/*
 * Checks under Robolectric that the application is a CrashReporter and that handing an exception
 * to ACRA ends with a toast showing the crash message.
 */
package net.elrirex.thmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	@Test
	public void aCrashIsReportedWithTheCrashToast() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CrashReporter);
		Host host = new Host();
		ACRA.getErrorReporter().handleException(new IllegalStateException("crash"));
		// Waits, up to the host's time limit, until any toast has been shown, then checks its
		// text.
		host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Sorry, the app crashed. A report is being sent.", ShadowToast.getTextOfLatestToast());
	}
}
