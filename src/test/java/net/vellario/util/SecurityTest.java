/*
 * Checks that Security.verifyPurchase returns false for an empty key, empty data, a null
 * signature, two key strings that cannot be read as an RSA key, and a signature that does not
 * match.
 */
package net.vellario.util;

import static net.vellario.unity.SakuraWarsExample.PUBLIC_KEY;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest
{
	@Test
	public void refusesEmptyArgumentsBadKeysAndBadSignatures()
	{
		String data = "{\"productId\":\"g101\"}";
		assertFalse(Security.verifyPurchase("", data, "c2ln"));
		assertFalse(Security.verifyPurchase(PUBLIC_KEY, "", "c2ln"));
		assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, null));
		assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, "c2ln"));
		assertFalse(Security.verifyPurchase("not base64 !", data, "c2ln"));
		assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, "c2ln"));
	}
}
