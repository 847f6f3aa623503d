/*
 * Checks that the SDK code enums map known integer codes to their constants through valueOf(int),
 * and give null for codes they do not define.
 */
package jp.co.galsalia.nv_vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodesTest {
	@Test
	public void valueOfReadsKnownCodesAndGivesNullForUnknown() {
		assertEquals(SDK_ERROR_CODE.CONNECT_ERROR_CANCEL_PREPARE, SDK_ERROR_CODE.valueOf(-1000));
		assertNull(SDK_ERROR_CODE.valueOf(5));
		assertEquals(SDK_STATUS_CODE.REVOKED, SDK_STATUS_CODE.valueOf(-200));
		assertNull(SDK_STATUS_CODE.valueOf(4));
	}
}
