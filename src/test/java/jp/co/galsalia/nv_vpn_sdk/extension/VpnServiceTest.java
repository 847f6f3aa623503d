/*
 * Checks the status lines the extension VpnService sends back for each action, using a fresh
 * VpnServiceExample per test as the system and the bound services. Each test feeds intents through
 * host.act() or drives VpnStateService directly, then compares the exact line sequence, so any
 * added, dropped or reordered status fails it. The helpers build connect extras and expected lines
 * in the "status X error Y" form that serve() records.
 */
package jp.co.galsalia.nv_vpn_sdk.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.galsalia.vpn.logic.TrustedCertificateManager;
import jp.co.galsalia.vpn.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
	private final VpnServiceExample host = new VpnServiceExample();

	/**
	 * Sets user, pass and secret to user1, pass1 and secret1, then removes the keys named in
	 * leftOut. The server and a DNS server are always set.
	 */
	private static Bundle connect(String server, String... leftOut) {
		Bundle extras = new Bundle();
		for (String key : new String[] {"user", "pass", "secret"}) {
			extras.putString(key, key + "1");
		}
		for (String key : leftOut) {
			extras.remove(key);
		}
		extras.putString("server", server);
		extras.putString("dns_server", "192.0.2.53");
		return extras;
	}

	/** The lines for these statuses, each with CONNECT_ERROR_NONE. */
	private static List<String> ok(String... statuses) {
		List<String> lines = new ArrayList<String>();
		for (String status : statuses) {
			lines.add(line(status, "CONNECT_ERROR_NONE"));
		}
		return lines;
	}

	private static String line(String status, String error) {
		return "status " + status + " error " + error;
	}

	/**
	 * Appends to the given list and returns it, so plus(ok(...), line(...)) gives the whole
	 * expected sequence.
	 */
	private static List<String> plus(List<String> lines, String... more) {
		lines.addAll(Arrays.asList(more));
		return lines;
	}

	@Test
	public void connectWithConsentHeldReportsConnected() {
		assertEquals(ok("PREPARED", "CONNECTING", "CONNECTED"), host.act("connect", connect("localhost")));
	}

	@Test
	public void connectToUnresolvableGatewayReportsNetworkError() {
		// The .invalid domain is reserved and does not resolve, so the gateway lookup fails with
		// LOOKUP_FAILED, which is reported as CONNECT_ERROR_NETWORK after DISCONNECTING.
		assertEquals(plus(ok("PREPARED", "CONNECTING", "DISCONNECTING"), line("DISCONNECTED", "CONNECT_ERROR_NETWORK")),
				host.act("connect", connect("gateway.invalid")));
	}

	@Test
	public void tunnelRefusedByTheSystemReportsVpnError() {
		Bundle extras = connect("localhost");
		// Only the DNS server differs from the connected case. The tunnel builder rejects a
		// loopback DNS address, GalsaLiaVpnService reports ESTABLISH_ERROR, and that reads as
		// CONNECT_ERROR_VPN.
		extras.putString("dns_server", "127.0.0.1");
		assertEquals(plus(ok("PREPARED", "CONNECTING", "DISCONNECTING"), line("DISCONNECTED", "CONNECT_ERROR_VPN")),
				host.act("connect", extras));
	}

	@Test
	public void connectWithoutUserPassOrSecretReportsParamError() {
		for (String missing : new String[] {"user", "pass", "secret"}) {
			// The missing key is the assertion message, so a failure names it. Without that key
			// only PREPARED comes before the error, with no CONNECTING.
			assertEquals(missing, plus(ok("PREPARED"), line("DISCONNECTED", "CONNECT_ERROR_PARAM")),
					host.act("connect", connect("localhost", missing)));
		}
	}

	@Test
	public void approvedConsentGoesOnToConnect() {
		host.consent("ok");
		// Consent is asked for (PREPARE) and granted (PREPARE_OK), and the same connect then goes
		// on without a second request.
		assertEquals(ok("PREPARE", "PREPARE_OK", "CONNECTING", "CONNECTED"), host.act("connect", connect("localhost")));
	}

	@Test
	public void refusedConsentReportsCancel() {
		host.consent("cancel");
		assertEquals(plus(ok("PREPARE"), line("PREPARE_CANCEL", "CONNECT_ERROR_CANCEL_PREPARE")),
				host.act("prepare", new Bundle()));
	}

	@Test
	public void prepareWithConsentHeldReportsPreparedOnly() {
		assertEquals(ok("PREPARED"), host.act("prepare", new Bundle()));
	}

	@Test
	public void disconnectAfterConnectedReportsDisconnected() {
		host.act("connect", connect("localhost"));
		// After a connect, disconnect is answered with DISCONNECTING and DISCONNECTED; with
		// nothing connected, the next test expects DISCONNECTED alone.
		assertEquals(ok("DISCONNECTING", "DISCONNECTED"), host.act("disconnect", new Bundle()));
	}

	@Test
	public void disconnectWithoutStateServiceReportsDisconnected() {
		assertEquals(ok("DISCONNECTED"), host.act("disconnect", new Bundle()));
	}

	@Test
	public void destroyWhileConnectedDisconnects() {
		host.act("connect", connect("localhost"));
		host.ext.destroy();
		// The destroy takes effect through posted state changes, so the test waits up to BOUND_MS
		// for DISABLED before asserting.
		host.until(() -> host.state.getState() == VpnStateService.State.DISABLED);
		assertEquals(VpnStateService.State.DISABLED, host.state.getState());
	}

	@Test
	public void stateChangedMapsEachErrorAndRevoke() {
		host.act("connect", connect("localhost"));
		String[][] cases = {
				{"AUTH_FAILED", "CONNECT_ERROR_AUTH"}, {"PEER_AUTH_FAILED", "CONNECT_ERROR_SERVER"},
				{"LOOKUP_FAILED", "CONNECT_ERROR_NETWORK"}, {"UNREACHABLE", "CONNECT_ERROR_SERVER"},
				{"GENERIC_ERROR", "CONNECT_ERROR_SYSTEM"}, {"ESTABLISH_ERROR", "CONNECT_ERROR_VPN"}};
		for (String[] c : cases) {
			int from = host.statuses.size();
			// startConnection resets the error to NO_ERROR, so each setError below is a real
			// change and gets reported; the null profile is only stored.
			host.state.startConnection(null);
			host.state.setError(VpnStateService.ErrorState.valueOf(c[0]));
			// A single pass runs both posted changes and delivers the status intents they cause.
			host.until(() -> true);
			assertEquals(c[0], plus(ok("CONNECTING", "DISCONNECTING"), line("DISCONNECTED", c[1])),
					host.statuses.subList(from, host.statuses.size()));
		}
		// onRevoke on GalsaLiaVpnService stops it with REVOKED, which is reported as status
		// REVOKED.
		assertEquals(ok("REVOKED"), host.act("revoke", new Bundle()));
	}

	@Test
	public void onCreatePreloadsTrustedCertificates() {
		TrustedCertificateManager manager = TrustedCertificateManager.getInstance(host.app);
		// The test never calls load() itself, so it polls until the list is non-null and then
		// expects at least one certificate.
		host.until(() -> manager.getCACertificates() != null);
		assertFalse(manager.getCACertificates().isEmpty());
	}

	@Test
	public void resourcesComeFromExtPackageWhenPresent() throws Exception {
		host.consent("ok");
		host.act("prepare", new Bundle());
		// Without an ext package, the consent activity and the service both use the application's
		// own assets.
		assertSame(host.app.getAssets(), host.activity.getAssets());
		assertSame(host.app.getAssets(), host.ext.get().getAssets());

		File ext = new File(host.app.getDir("exts", Context.MODE_PRIVATE), "ext");
		// Copies the built resource package to exts/ext in the app's private directory. A
		// VpnService set up after this gets different assets, yet the layout ID still resolves to
		// its name.
		Files.copy(Paths.get("target/nv_vpn_sdk.ap_"), ext.toPath());
		VpnService service = Robolectric.setupService(VpnService.class);
		assertNotSame(host.app.getAssets(), service.getAssets());
		assertEquals("ext_dummy_layout", service.getResources().getResourceEntryName(R.layout.ext_dummy_layout));
		host.consent("ok");
		host.act("prepare", new Bundle());
		assertNotSame(host.app.getAssets(), host.activity.getAssets());
	}
}
