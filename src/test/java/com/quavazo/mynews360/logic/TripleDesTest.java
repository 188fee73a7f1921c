/*
 * Checks that Base64 Triple-DES output decrypts back to the query only with the key that made it,
 * and that a key of the wrong length gives null.
 */
package com.quavazo.mynews360.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripleDesTest {
    /**
     * These are 24 ASCII characters, so 24 bytes: three 8-byte DES keys.
     */
    private static final String KEY = "0123456789abcdefGHIJKLMN";

    @Test
    public void encryptedQueryDecryptsWithTheSameKeyOnly() {
        String query = "portal_id=12&q=high school&ts=638700000000000000";
        String b64 = TripleDes.encryptToBase64(query, KEY);
        assertNotEquals(query, b64);
        assertEquals(query, TripleDes.decryptFromBase64(b64, KEY));
        assertNotEquals(query, TripleDes.decryptFromBase64(b64, "NMLKJIHGfedcba9876543210"));
    }

    @Test
    public void keyThatIsNotTwentyFourBytesGivesNoCiphertext() {
        // This key is 23 characters, one short of 24.
        assertNull(TripleDes.encryptToBase64("portal_id=12", "YOUR_360_ENCRYPTION_KEY"));
    }
}
