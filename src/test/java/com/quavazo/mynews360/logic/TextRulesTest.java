/*
 * Checks Hasher's SHA-256 hex against the standard digest of "abc", and that HtmlEntities decodes
 * named, decimal and hex entities while leaving tags alone.
 */
package com.quavazo.mynews360.logic;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextRulesTest {
    @Test
    public void sha256DigestAsHex() {
        // The result is lower-cased because the test does not fix which case asHex uses.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Hasher.sha256("abc").asHex().toLowerCase());
        assertEquals(Hasher.sha256("1234").asHex(), Hasher.sha256("1234").asHex());
    }

    @Test
    public void htmlEntitiesAreDecodedAndTagsKept() {
        assertEquals("Tom & Jerry's <b>caf\u00e9</b> A\u2014B",
                HtmlEntities.replace("Tom &amp; Jerry&#39;s <b>caf&eacute;</b> &#x41;&mdash;B"));
    }
}
