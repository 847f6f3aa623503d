/*
 * Round-trips VpnProfile through a Parcel and checks that the copy writes exactly the same bytes,
 * which shows every field was read back in the order it was written. It also checks that an unset
 * name stays null.
 */
package jp.co.galsalia.vpn.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnProfileTest {
	/**
	 * Gives the marshalled bytes of one write. Comparing them for the original and its copy covers
	 * every field, including those without getters.
	 */
	private static byte[] marshall(VpnProfile profile) {
		Parcel parcel = Parcel.obtain();
		profile.writeToParcel(parcel, 0);
		return parcel.marshall();
	}

	private static VpnProfile readBack(VpnProfile profile) {
		Parcel parcel = Parcel.obtain();
		profile.writeToParcel(parcel, 0);
		// Rewinds to the start, since writing leaves the position at the end.
		parcel.setDataPosition(0);
		return VpnProfile.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void everyFieldSurvivesAParcelAndSoDoesANullName() {
		VpnProfile profile = new VpnProfile();
		profile.setName("name");
		profile.setGateway("gateway");
		profile.setUsername("user");
		profile.setPassword("pass");
		profile.setSecret("secret");
		profile.setLocalId("local");
		profile.setRemoteId("remote");
		profile.setVpnType(VpnType.IKEV2_PSK_EAP);
		profile.setSplitTunneling(3);
		profile.setIkeProposal("ike");
		profile.setEspProposal("esp");
		profile.setNATKeepAlive(20);
		profile.setDPD(30);
		profile.setLifeTime(3600);
		profile.setDnsServers("dns");
		assertArrayEquals(marshall(profile), marshall(readBack(profile)));

		// A default profile has every string null, the case GalsaLiaVpnService treats as a
		// disconnect request.
		assertNull(readBack(new VpnProfile()).getName());
	}
}
