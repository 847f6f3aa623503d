package jp.co.galsalia.vpn.data;

/**
 * IKEv2 authentication types: EAP alone, or EAP with a pre-shared key.
 */
public enum VpnType {
	IKEV2_EAP,
	IKEV2_PSK_EAP
}
