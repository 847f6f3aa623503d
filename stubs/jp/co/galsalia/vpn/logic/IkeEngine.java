package jp.co.galsalia.vpn.logic;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the native IKEv2 engine, the daemon that negotiates the IKE and CHILD SAs with the
 * VPN gateway. It speaks no IKE: it only looks the gateway up, as the engine does first, and then
 * reports the SA up with an inner address for the tunnel, as a gateway's address pool would give.
 */
public class IkeEngine {
	private static final byte[] INNER_ADDRESS = {10, 8, 0, 2};

	private InetAddress mGateway;

	/**
	 * Brings the SA with the gateway up and returns the inner address of the tunnel.
	 *
	 * @throws UnknownHostException when the gateway's name does not resolve
	 */
	public synchronized InetAddress initiate(String gateway) throws UnknownHostException {
		if (gateway == null || gateway.isEmpty()) {
			// InetAddress would give the loopback address for no name at all.
			throw new UnknownHostException("no gateway");
		}
		mGateway = InetAddress.getByName(gateway);
		return InetAddress.getByAddress(INNER_ADDRESS);
	}

	/**
	 * Takes the SA down, if one is up.
	 */
	public synchronized void terminate() {
		mGateway = null;
	}
}
