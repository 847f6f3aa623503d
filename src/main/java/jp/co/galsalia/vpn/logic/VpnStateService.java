package jp.co.galsalia.vpn.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.co.galsalia.vpn.data.VpnProfile;

/**
 * Bound service that holds the one connection state shared by the extension VpnService and
 * GalsaLiaVpnService. Every change is made on the main thread and then reported to each listener.
 */
public class VpnStateService extends Service {
	public enum State {
		DISABLED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		REVOKED
	}

	public enum ErrorState {
		NO_ERROR,
		AUTH_FAILED,
		PEER_AUTH_FAILED,
		LOOKUP_FAILED,
		UNREACHABLE,
		GENERIC_ERROR,
		ESTABLISH_ERROR
	}

	public interface VpnStateListener {
		void stateChanged();
	}

	public class LocalBinder extends Binder {
		public VpnStateService getService() {
			return VpnStateService.this;
		}
	}

	private interface Change {
		/** Makes the change and tells whether anything changed. */
		boolean apply();
	}

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** A listener registered twice is held, and told, once. */
	private final Set<VpnStateListener> mListeners = new LinkedHashSet<VpnStateListener>();
	private State mState = State.DISABLED;
	private ErrorState mError = ErrorState.NO_ERROR;
	private VpnProfile mProfile;
	private long mConnectionID = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void registerListener(VpnStateListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(VpnStateListener listener) {
		mListeners.remove(listener);
	}

	public State getState() {
		return mState;
	}

	public ErrorState getErrorState() {
		return mError;
	}

	public VpnProfile getProfile() {
		return mProfile;
	}

	public long getConnectionID() {
		return mConnectionID;
	}

	/**
	 * Starts a new connection for the profile: CONNECTING with NO_ERROR under a new connection ID.
	 */
	public void startConnection(final VpnProfile profile) {
		change(new Change() {
			@Override
			public boolean apply() {
				mConnectionID++;
				mProfile = profile;
				mState = State.CONNECTING;
				mError = ErrorState.NO_ERROR;
				return true;
			}
		});
	}

	public void setState(final State state) {
		change(new Change() {
			@Override
			public boolean apply() {
				State old = mState;
				mState = state;
				return old != state;
			}
		});
	}

	public void setError(final ErrorState error) {
		change(new Change() {
			@Override
			public boolean apply() {
				ErrorState old = mError;
				mError = error;
				return old != error;
			}
		});
	}

	/**
	 * Makes the change on the main thread and reports it to every listener if it changed anything.
	 */
	private void change(final Change change) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!change.apply()) {
					return;
				}
				for (VpnStateListener listener : new ArrayList<VpnStateListener>(mListeners)) {
					listener.stateChanged();
				}
			}
		});
	}
}
