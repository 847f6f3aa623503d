/*
 * Runs the extension VpnService under Robolectric together with a real VpnStateService and
 * GalsaLiaVpnService, playing the Android system around them. act() starts an action. until() then
 * repeatedly idles the main looper and calls serve(), which delivers the intents started
 * meanwhile: starts for GalsaLiaVpnService are passed on, the consent activity is answered with
 * the chosen result, and each "status" intent for the SDK service becomes a line. Each test gets
 * its own instance and reads its statuses list. run() builds the extras from system properties and
 * prints each action's lines.
 */
package jp.co.galsalia.nv_vpn_sdk.extension;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import jp.co.galsalia.nv_vpn.SDK_ERROR_CODE;
import jp.co.galsalia.nv_vpn.SDK_STATUS_CODE;
import jp.co.galsalia.vpn.logic.GalsaLiaVpnService;
import jp.co.galsalia.vpn.logic.VpnStateService;

/**
 * The example: plays the SDK service class and the Android system around the extension VpnService
 * under Robolectric, and prints each "status" answer. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceExample {
	/** The tunnel that the system would give: Robolectric's establish() gives none. */
	@Implements(android.net.VpnService.Builder.class)
	public static class ShadowBuilder {
		@Implementation
		protected ParcelFileDescriptor establish() throws IOException {
			// A real descriptor on /dev/null, opened read-write, gives GalsaLiaVpnService a
			// non-null tunnel, so connect() reports CONNECTED and stop() has something to close.
			return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
		}
	}

	/**
	 * Ten seconds. After this, until() gives up and returns whatever has arrived, so an action
	 * that never ends shows up as a short answer rather than a hang.
	 */
	private static final long BOUND_MS = 10000;

	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication system = shadowOf(app);
	final VpnStateService state = Robolectric.setupService(VpnStateService.class);
	final ServiceController<VpnService> ext = Robolectric.buildService(VpnService.class);
	final GalsaLiaVpnService vpn;
	final List<String> statuses = new ArrayList<String>();
	VpnService.ExtDummyActivity activity;
	private int consentResult;

	public VpnServiceExample() {
		// Registered before GalsaLiaVpnService is set up, because its onCreate binds
		// VpnStateService. The bind then gets this same state service's binder, so tests read and
		// drive the state the VPN service reports to.
		system.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VpnStateService.class),
				new ComponentName(app, VpnStateService.class), state.onBind(null));
		vpn = Robolectric.setupService(GalsaLiaVpnService.class);
		ext.create();
		consent("held");
	}

	/** held: VpnService.prepare gives null; ok or cancel: the consent request is answered so. */
	void consent(String consent) {
		// A null prepare result means consent is already held; any intent means the consent screen
		// must be shown. Any value other than held or ok acts as cancel.
		ShadowVpnService.setPrepareResult("held".equals(consent) ? null : new Intent("consent"));
		consentResult = "ok".equals(consent) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	/** Hands the action to VpnService (revoke to GalsaLiaVpnService) and gives its answers. */
	List<String> act(String action, Bundle extras) {
		// The answer is the lines added after this index.
		final int from = statuses.size();
		if ("revoke".equals(action)) {
			vpn.onRevoke();
		} else {
			ext.withIntent(new Intent(action).putExtras(extras)).startCommand(0, from);
		}
		// The statuses that end each action's answers.
		final List<String> ends = Arrays.asList("connect".equals(action) ? new String[] {"CONNECTED", "DISCONNECTED", "PREPARE_CANCEL"}
				: "prepare".equals(action) ? new String[] {"PREPARED", "PREPARE_OK", "PREPARE_CANCEL"}
				: "revoke".equals(action) ? new String[] {"REVOKED"} : new String[] {"DISCONNECTED"});
		// Each line reads "status X error Y", so token 1 is the status. Waiting ends once the last
		// line is one of this action's end statuses; for example, connect stops at CONNECTED,
		// DISCONNECTED or PREPARE_CANCEL.
		until(() -> statuses.size() > from && ends.contains(statuses.get(statuses.size() - 1).split(" ")[1]));
		return new ArrayList<String>(statuses.subList(from, statuses.size()));
	}

	/** Idles the main looper and serves what was started until done, within a bound. */
	void until(BooleanSupplier done) {
		// Polls every 10 ms (10,000,000 ns) until done or BOUND_MS has passed. The check follows
		// the first idle and serve, so until(() -> true) makes exactly one pass.
		for (long end = System.currentTimeMillis() + BOUND_MS; ; LockSupport.parkNanos(10000000)) {
			shadowOf(Looper.getMainLooper()).idle();
			serve();
			if (done.getAsBoolean() || System.currentTimeMillis() > end) {
				return;
			}
		}
	}

	private void serve() {
		Intent intent;
		// Drains every service start since the last pass; starts of other components, or SDK
		// intents with another action, are dropped.
		while ((intent = system.getNextStartedService()) != null) {
			if (new ComponentName(app, GalsaLiaVpnService.class).equals(intent.getComponent())) {
				vpn.onStartCommand(intent, 0, 0);
			} else if (new ComponentName(app, "jp.co.galsalia.nv_vpn_sdk.VPNService").equals(intent.getComponent())
					&& "status".equals(intent.getAction())) {
				// A missing code or error extra reads as 0.
				statuses.add("status " + SDK_STATUS_CODE.valueOf(intent.getIntExtra("code", 0))
						+ " error " + SDK_ERROR_CODE.valueOf(intent.getIntExtra("error", 0)));
			}
		}
		while ((intent = system.getNextStartedActivity()) != null) {
			if (new ComponentName(app, VpnService.ExtDummyActivity.class).equals(intent.getComponent())) {
				// Setting up the activity makes it ask for consent; its pending request is
				// answered at once with consentResult.
				activity = Robolectric.buildActivity(VpnService.ExtDummyActivity.class, intent).setup().get();
				ShadowActivity shadow = shadowOf(activity);
				shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, consentResult, null);
				if (consentResult == Activity.RESULT_OK) {
					// Consent once given is held.
					consent("held");
				}
			}
		}
	}

	@Test
	public void run() {
		// The consent property picks held, ok or cancel. actions is a comma-separated list run in
		// order against the same services, for example connect,disconnect.
		consent(System.getProperty("consent", "held"));
		Bundle extras = new Bundle();
		for (String key : new String[] {"user", "pass", "secret", "server", "local", "remote", "dns_server"}) {
			if (System.getProperty(key) != null) {
				extras.putString(key, System.getProperty(key));
			}
		}
		for (String key : new String[] {"dpd", "lifetime"}) {
			if (System.getProperty(key) != null) {
				// Integer.parseInt throws NumberFormatException for a non-numeric value, which
				// fails the run.
				extras.putInt(key, Integer.parseInt(System.getProperty(key)));
			}
		}
		for (String action : System.getProperty("actions", "connect").split(",")) {
			for (String line : act(action, extras)) {
				System.out.println(line);
			}
		}
	}
}
