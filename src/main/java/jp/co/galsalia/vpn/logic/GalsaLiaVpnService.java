package jp.co.galsalia.vpn.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.galsalia.vpn.data.VpnProfile;

/**
 * The system VPN service. It is started with the extra "profile": a profile with a name connects
 * it, one with a null name disconnects it. All progress is reported through VpnStateService.
 */
public class GalsaLiaVpnService extends android.net.VpnService {
	private VpnStateService mService;
	private VpnProfile mNextProfile;
	private final IkeEngine mEngine = new IkeEngine();
	/** Runs the engine and the tunnel off the main thread, one request after the other. */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private ParcelFileDescriptor mTunnel;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((VpnStateService.LocalBinder) service).getService();
			handleNextProfile();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, VpnStateService.class), mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("profile")) {
			mNextProfile = intent.getParcelableExtra("profile");
			handleNextProfile();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Handles the profile last started with, once the state service is bound.
	 */
	private void handleNextProfile() {
		final VpnProfile profile = mNextProfile;
		if (mService == null || profile == null) {
			return;
		}
		mNextProfile = null;
		if (profile.getName() == null) {
			mService.setState(VpnStateService.State.DISCONNECTING);
			stop(VpnStateService.State.DISABLED);
		} else {
			mService.startConnection(profile);
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					connect(profile);
				}
			});
		}
	}

	private void connect(VpnProfile profile) {
		InetAddress address;
		try {
			address = mEngine.initiate(profile.getGateway());
		} catch (UnknownHostException e) {
			mService.setError(VpnStateService.ErrorState.LOOKUP_FAILED);
			return;
		}
		try {
			// The InetAddress overloads: the String ones need an InetAddress method only Android has.
			Builder builder = new Builder()
					.setSession(profile.getName())
					.addAddress(address, 32)
					.addRoute(InetAddress.getByAddress(new byte[4]), 0);
			String dns = profile.getDnsServers();
			if (!TextUtils.isEmpty(dns)) {
				for (String server : dns.trim().split("[\\s,]+")) {
					builder.addDnsServer(InetAddress.getByName(server));
				}
			}
			mTunnel = builder.establish();
		} catch (Exception e) {
			mTunnel = null;
		}
		if (mTunnel == null) {
			mEngine.terminate();
			mService.setError(VpnStateService.ErrorState.ESTABLISH_ERROR);
		} else {
			mService.setState(VpnStateService.State.CONNECTED);
		}
	}

	/**
	 * Stops the engine and closes the tunnel on the worker thread, then sets the state to end.
	 */
	private void stop(final VpnStateService.State end) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mEngine.terminate();
				if (mTunnel != null) {
					try {
						mTunnel.close();
					} catch (IOException e) {
						// Closed already.
					}
					mTunnel = null;
				}
				mService.setState(end);
			}
		});
	}

	@Override
	public void onRevoke() {
		stop(VpnStateService.State.REVOKED);
		super.onRevoke();
	}

	@Override
	public void onDestroy() {
		mExecutor.shutdown();
		if (mService != null) {
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}
}
