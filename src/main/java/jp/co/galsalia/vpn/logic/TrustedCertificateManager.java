/*
 * Keeps one process-wide list of the platform's trusted CA certificates. getInstance hands out the
 * single object, load() fills the list on its first call, and getCACertificates() returns it, or
 * null until a load() has succeeded. All three methods lock, so concurrent first calls still
 * create one object and load it once.
 */
package jp.co.galsalia.vpn.logic;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the platform's trusted CA certificates, loaded once.
 */
public class TrustedCertificateManager {
	private static TrustedCertificateManager sInstance;

	private List<X509Certificate> mCACerts;

	private TrustedCertificateManager() {
	}

	/**
	 * The context is not used.
	 */
	public static synchronized TrustedCertificateManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TrustedCertificateManager();
		}
		return sInstance;
	}

	/**
	 * Loads the trusted CA certificates of the default TrustManagerFactory, unless loaded already.
	 */
	public synchronized TrustedCertificateManager load() {
		if (mCACerts == null) {
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						certs.addAll(Arrays.asList(((X509TrustManager) manager).getAcceptedIssuers()));
					}
				}
			} catch (GeneralSecurityException e) {
				// On failure mCACerts stays null, so a later load() tries again.
				throw new IllegalStateException(e);
			}
			mCACerts = certs;
		}
		return this;
	}

	public synchronized List<X509Certificate> getCACertificates() {
		// This is the stored list itself, not a copy.
		return mCACerts;
	}
}
