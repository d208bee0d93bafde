package net.elrirex.thmaps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.elrirex.thmaps.activities.MapActivity;
import net.elrirex.thmaps.billing.Consts;
import net.elrirex.thmaps.stubs.MarketBillingStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of what the app starts, as Android does it: external storage mounted, each
 * service the app starts handed to one real instance of it, and the market's billing bind answered
 * by the stand-in in stubs/.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final MarketBillingStub market = new MarketBillingStub();
	private final HashMap<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	private int startId = 0;

	public Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(Consts.MARKET_PACKAGE, Consts.MARKET_BILLING_SERVICE_ACTION), market.getBinder());
	}

	/** Starts the map screen as the launcher does, and accepts the license agreement it shows. */
	public ActivityController<MapActivity> startMap(Intent intent) {
		final ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		run();
		final AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		if (eula != null && eula.isShowing())
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		return controller;
	}

	/** Lets the main thread and the started services run until nothing is left to do. */
	public void run() {
		boolean started;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			started = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				deliver(intent);
				started = true;
			}
		} while (started);
	}

	/** Runs until the condition holds, for work the app does on its own threads or later. */
	public void runUntil(BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20000;
		run();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			run();
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		final ServiceController<?> controller = services.get(serviceClass.getName());
		return controller == null ? null : (T) controller.get();
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		if (intent.getComponent() == null)
			return; // the market's bind, answered by the stand-in
		final String name = intent.getComponent().getClassName();
		ServiceController<?> controller = services.get(name);
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, controller);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}
}
