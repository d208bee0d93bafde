/*
 * Application subclass that starts ACRA crash reporting when the app process is created, so
 * crashes are reported with a toast showing the crash_report_toast string.
 */
package net.elrirex.thmaps;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY",
mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_report_toast)
public class CrashReporter extends Application {

	@Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        super.onCreate();
    }

}
