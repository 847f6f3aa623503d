/*
 * Background service that accepts connect, disconnect and prepare commands, obtains VPN consent
 * from the user when needed, starts the VPN with a profile built from intent extras, and reports
 * progress. Commands arrive in onStartCommand. prepareAndConnectVPN either passes the system
 * consent intent to ExtDummyActivity, which calls back through the static self reference, or goes
 * straight to connectVPN. connectVPN binds to VpnStateService so stateChanged receives its state
 * and error changes, and then starts GalsaLiaVpnService with the profile. Every outcome is sent as
 * a status and error integer pair to a component named by class, and a DISCONNECTED report stops
 * this service.
 */
package jp.co.galsalia.nv_vpn_sdk.extension;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import jp.co.galsalia.nv_vpn.SDK_ERROR_CODE;
import jp.co.galsalia.nv_vpn.SDK_STATUS_CODE;
import jp.co.galsalia.vpn.data.VpnProfile;
import jp.co.galsalia.vpn.data.VpnType;
import jp.co.galsalia.vpn.logic.GalsaLiaVpnService;
import jp.co.galsalia.vpn.logic.TrustedCertificateManager;
import jp.co.galsalia.vpn.logic.VpnStateService;

public class VpnService extends ExtServiceBase implements VpnStateService.VpnStateListener {
	private static final String TAG = "VpnService";

	private static final String PROFILE_NAME = "vpn profile";
	/**
	 * Set to true when the user accepts the consent dialog, and reset to false each time the dummy
	 * activity starts a consent request. A non-OK result reports a cancel only while this is still
	 * false.
	 */
	private static boolean prepared = false;
	/**
	 * Static handle to the running instance, set in onCreate, so ExtDummyActivity can report
	 * results and start the connection without a binding.
	 */
	private static VpnService self = null;

	/**
	 * Extra keys for ExtDummyActivity: one carries the system consent intent and the other the
	 * original connect intent.
	 */
	private static final String PARAM_PREPARE = "param_prepare";
	private static final String PARAM_INTENT = "param_intent";

	private VpnStateService mService = null;
	private final Object mServiceLock = new Object();
	/**
	 * True after a CONNECTING or CONNECTED report and false after DISCONNECTED. onDestroy checks
	 * it to decide whether to tear down the tunnel.
	 */
	private boolean connecting_or_connected = false;

	private static final int PREPARE_VPN_SERVICE = 1;
	private static final int RESULT_ALREADY_PREPARED = 10;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; every command arrives as a start intent.
		return null;
	}

	private void connectVPN(Intent intent) {
		// The bind is made before the profile is sent so stateChanged can follow this connection.
		// BIND_AUTO_CREATE creates VpnStateService if it is not already running.
		Intent vpnServiceIntent = new Intent(this, VpnStateService.class);
		bindService(vpnServiceIntent, mServiceConnection, Service.BIND_AUTO_CREATE);

		String username = intent.getStringExtra("user");
		String password = intent.getStringExtra("pass");
		String psk = intent.getStringExtra("secret");
		String vpnServerAddr = intent.getStringExtra("server");
		String local = intent.getStringExtra("local");
		String remote = intent.getStringExtra("remote");
		int dpd = intent.getIntExtra("dpd", 0);
		int lifetime = intent.getIntExtra("lifetime", 0);
		String dns = intent.getStringExtra("dns_server");

		connectVPNInternal(username, password, dns, psk, vpnServerAddr, local, remote, dpd, lifetime);
	}

	private void connectVPNInternal(String username, String password, String dns, String psk, String vpnServerAddr, String local, String remote, int dpd, int lifetime) {
		// Username, password and pre-shared key are all required. A missing one reports
		// CONNECT_ERROR_PARAM (-3) with DISCONNECTED (11), which also stops this service.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(psk)) {
			sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_PARAM, SDK_STATUS_CODE.DISCONNECTED);
			return;
		}

		VpnProfile profile = new VpnProfile();
		profile.setUsername(username);
		profile.setPassword(password);
		profile.setGateway(vpnServerAddr);
		profile.setLocalId(local);
		profile.setRemoteId(remote);

		profile.setSplitTunneling(3);
		if (!TextUtils.isEmpty(psk)) {
			profile.setSecret(psk);
			profile.setVpnType(VpnType.IKEV2_PSK_EAP);
		} else {
			profile.setVpnType(VpnType.IKEV2_EAP);
		}

		// IKE and ESP both use the same fixed proposal: AES-256 encryption, SHA-256 integrity and
		// the 2048-bit MODP Diffie-Hellman group.
		profile.setIkeProposal("aes256-sha256-modp2048");
		profile.setEspProposal("aes256-sha256-modp2048");
		// dpd defaults to 0 when the extra is absent and sets both the NAT keep-alive and the
		// dead-peer-detection values.
		profile.setNATKeepAlive(dpd);
		profile.setDPD(dpd);
		profile.setLifeTime(lifetime);
		profile.setDnsServers(dns);
		profile.setName(PROFILE_NAME);

		requestToVPN(profile);
	}

	private Intent createSendIntent(String action) {
		Intent sendIntent = new Intent();
		// Status reports go to a component named by a class string in this package, with the
		// action status.
		sendIntent.setClassName(this, "jp.co.galsalia.nv_vpn_sdk.VPNService");
		sendIntent.setAction(action);
		return sendIntent;
	}

	/**
	 * Activity that launches the system VPN consent intent and passes its result to the running
	 * service through self. The service starts it in a new task that is excluded from recents.
	 */
	public static class ExtDummyActivity extends ExtActivityBase {
		// VPNサービス許可ダイアログ表示用
		@Override
		public void finish() {
			super.finish();
			// Passing zero for both animations closes the activity without a visible transition.
			overridePendingTransition(0, 0);
		}

		Intent param_intent = null;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// With no running service, nothing can receive the result, so the activity only
			// closes.
			if(self == null) {
				finish();
				return;
			}

			if (requestCode == PREPARE_VPN_SERVICE) {
				if (resultCode == Activity.RESULT_OK) {
					self.sendStatusCode(SDK_STATUS_CODE.PREPARE_OK);
					prepared = true;
					// For a prepare-only command, param_intent is null, so consent is recorded but
					// no connection follows.
					if(param_intent != null) {
						self.connectVPN(param_intent);
					}
				}
				else {
					if(!prepared) {
						// PREPARE_CANCEL is not DISCONNECTED, so this report leaves the service
						// running.
						self.sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_CANCEL_PREPARE, SDK_STATUS_CODE.PREPARE_CANCEL);
					}
				}
				finish();
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.ext_dummy_layout);

			Intent intent = getIntent();
			if(intent == null) {
				// A missing intent or consent intent reports CONNECT_ERROR_INTERNAL with
				// DISCONNECTED, which stops the service.
				self.sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_INTERNAL, SDK_STATUS_CODE.DISCONNECTED);
				finish();
				return;
			}

			param_intent = intent.getParcelableExtra(PARAM_INTENT);
			Intent prepareIntent = intent.getParcelableExtra(PARAM_PREPARE);
			if(prepareIntent == null) {
				self.sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_INTERNAL, SDK_STATUS_CODE.DISCONNECTED);
				finish();
				return;
			}

			prepared = false;
			// The result comes back to onActivityResult with request code PREPARE_VPN_SERVICE.
			startActivityForResult(prepareIntent, PREPARE_VPN_SERVICE);
		}
	}

	private void disconnectVPN() {
		// When not bound, DISCONNECTED is reported directly. When bound and the state is not
		// DISABLED, a profile whose only field is a null name is sent to GalsaLiaVpnService. When
		// bound and already DISABLED, nothing is sent.
		if (mService != null) {
			if (mService.getState() != VpnStateService.State.DISABLED) {
				VpnProfile profile = new VpnProfile();
				profile.setName(null);
				requestToVPN(profile);
			}
		} else {
			sendStatusCode(SDK_STATUS_CODE.DISCONNECTED);
		}
	}

	private void prepareAndConnectVPN(Intent profile) {
		Intent prepare;
		try {
			// prepare returns null when this app already holds VPN consent, and otherwise returns
			// the system dialog intent. An IllegalStateException is reported as CONNECT_ERROR_LOCK
			// with DISCONNECTED.
			prepare = android.net.VpnService.prepare(this);
		} catch (IllegalStateException e) {
			sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_LOCK, SDK_STATUS_CODE.DISCONNECTED);
			return;
		}

		// Consent is needed, so PREPARE is reported and the dummy activity is launched.
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service.
		if (prepare != null) {
			sendStatusCode(SDK_STATUS_CODE.PREPARE);
			Intent intent = new Intent(this, ExtDummyActivity.class);
			intent.putExtra(PARAM_PREPARE, prepare);
			if(profile != null) {
				intent.putExtra(PARAM_INTENT, profile);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
		} else {
			// Consent is already held, so PREPARED is reported and the connection starts at once
			// for a connect command. A prepare command ends here.
			sendStatusCode(SDK_STATUS_CODE.PREPARED);
			if(profile != null) {
				connectVPN(profile);
			}
		}
	}

	private void requestToVPN(VpnProfile profile) {
		Intent intent = new Intent(this, GalsaLiaVpnService.class);
		intent.putExtra("profile", profile);
		if (mService != null) {
			// The shared error state is reset before the request so the next state change is not
			// read together with a previous failure.
			mService.setError(VpnStateService.ErrorState.NO_ERROR);
		}
		startService(intent);
	}

	/**
	 * Sends the status and error as integers through startService. For example, CONNECT_ERROR_AUTH
	 * with DISCONNECTED sends code 11 and error -10, clears connecting_or_connected and stops this
	 * service.
	 */
	private void sendErrorCode(SDK_ERROR_CODE errorCode, SDK_STATUS_CODE statusCode) {
		Intent send = createSendIntent("status");
		send.putExtra("code", statusCode.intValue());
		send.putExtra("error", errorCode.intValue());
		startService(send);
		if(statusCode == SDK_STATUS_CODE.DISCONNECTED) {
			connecting_or_connected = false;
			stopSelf();
		} else if(statusCode == SDK_STATUS_CODE.CONNECTING || statusCode == SDK_STATUS_CODE.CONNECTED) {
			connecting_or_connected = true;
		}
	}

	private void sendStatusCode(SDK_STATUS_CODE statusCode) {
		// The error extra is always CONNECT_ERROR_NONE (0) for a plain status report.
		sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_NONE, statusCode);
	}

	/**
	 * Loads the trusted certificate store off the main thread. The manager instance is first
	 * obtained on the main thread in onPreExecute, and the context is held only weakly so the task
	 * does not keep the service reachable.
	 */
	public static class LoadCertificatesTask extends AsyncTask<Void, Void, TrustedCertificateManager> {
		private final WeakReference<Context> mContextRef;

		public LoadCertificatesTask(Context context) {
			mContextRef = new WeakReference<Context>(context);
		}

		@Override
		public void onPreExecute() {
			Context context = mContextRef.get();
			if (context != null) {
				TrustedCertificateManager.getInstance(context);
			}
		}

		@Override
		public TrustedCertificateManager doInBackground(Void... params) {
			Context context = mContextRef.get();
			if (context != null) {
				TrustedCertificateManager.getInstance(context);
			}
			return TrustedCertificateManager.getInstance(context).load();
		}

		@Override
		public void onPostExecute(TrustedCertificateManager result) {
			// Do nothing.
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
		// THREAD_POOL_EXECUTOR lets the load run alongside other AsyncTasks instead of waiting on
		// the default serial executor.
		new LoadCertificatesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// disconnectVPN runs before mService is cleared because it needs the binding to send its
		// request. If mService were null, it would only report DISCONNECTED.
		synchronized (mServiceLock) {
			if (mService != null) {
				mService.unregisterListener(this);
				unbindService(mServiceConnection);
				if(connecting_or_connected) {
					disconnectVPN();
				}
				mService = null;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and unknown actions are ignored. START_NOT_STICKY keeps the system from
		// restarting the service after it is killed.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if ("connect".equals(action)) {
					// A connect command passes the whole intent so its extras become the profile.
					// A prepare command passes null so that only consent is obtained.
					prepareAndConnectVPN(intent);
				} else if ("disconnect".equals(action)) {
					disconnectVPN();
				} else if ("prepare".equals(action)) {
					prepareAndConnectVPN(null);
				}
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void stateChanged() {
		if (mService != null) {
			mService.getConnectionID();
			mService.getProfile();
			VpnStateService.State state = mService.getState();
			VpnStateService.ErrorState error = mService.getErrorState();

			switch (state) {
			case CONNECTING:
				// While connecting, the error state decides the report. NO_ERROR gives CONNECTING.
				// Each failure gives DISCONNECTING and then DISCONNECTED with a mapped error; for
				// example, LOOKUP_FAILED gives CONNECT_ERROR_NETWORK (-20), and both
				// PEER_AUTH_FAILED and UNREACHABLE give CONNECT_ERROR_SERVER (-30).
				switch (error) {
				case NO_ERROR:
					sendStatusCode(SDK_STATUS_CODE.CONNECTING);
					break;
				case AUTH_FAILED:
					sendStatusCode(SDK_STATUS_CODE.DISCONNECTING);
					sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_AUTH, SDK_STATUS_CODE.DISCONNECTED);
					break;
				case PEER_AUTH_FAILED:
					sendStatusCode(SDK_STATUS_CODE.DISCONNECTING);
					sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_SERVER, SDK_STATUS_CODE.DISCONNECTED);
					break;
				case LOOKUP_FAILED:
					sendStatusCode(SDK_STATUS_CODE.DISCONNECTING);
					sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_NETWORK, SDK_STATUS_CODE.DISCONNECTED);
					break;
				case UNREACHABLE:
					sendStatusCode(SDK_STATUS_CODE.DISCONNECTING);
					sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_SERVER, SDK_STATUS_CODE.DISCONNECTED);
					break;
				case GENERIC_ERROR:
					sendStatusCode(SDK_STATUS_CODE.DISCONNECTING);
					sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_SYSTEM, SDK_STATUS_CODE.DISCONNECTED);
					break;
				case ESTABLISH_ERROR:
					sendStatusCode(SDK_STATUS_CODE.DISCONNECTING);
					sendErrorCode(SDK_ERROR_CODE.CONNECT_ERROR_VPN, SDK_STATUS_CODE.DISCONNECTED);
					break;
				}
				break;
			case CONNECTED:
				sendStatusCode(SDK_STATUS_CODE.CONNECTED);
				break;
			case DISABLED:
				// A DISCONNECTED report stops this service, which leads to onDestroy.
				sendStatusCode(SDK_STATUS_CODE.DISCONNECTED);
				break;
			case REVOKED:
				sendStatusCode(SDK_STATUS_CODE.REVOKED);
				break;
			case DISCONNECTING:
				sendStatusCode(SDK_STATUS_CODE.DISCONNECTING);
				break;
			default:
				break;
			}
		}else{
			sendStatusCode(SDK_STATUS_CODE.DISCONNECTED);
		}
	}

	/**
	 * mService is assigned under mServiceLock before the listener is registered, so stateChanged
	 * only runs once mService is set.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (mServiceLock) {
				mService = ((VpnStateService.LocalBinder)service).getService();
			}
			mService.registerListener(VpnService.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			synchronized (mServiceLock) {
				mService = null;
				// Losing the state service is reported as DISCONNECTED, which also stops this
				// service.
				sendStatusCode(SDK_STATUS_CODE.DISCONNECTED);
			}
		}
	};
}
