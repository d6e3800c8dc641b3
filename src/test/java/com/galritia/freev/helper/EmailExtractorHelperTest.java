/*
 * Checks the token store's round trip on a Robolectric application context. Two inserts give a
 * count of 2, get_Token returns the later of the two, and delete() leaves a count of 0.
 */
package com.galritia.freev.helper;

import static org.junit.Assert.assertEquals;

import com.galritia.freev.pojo.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailExtractorHelperTest {

    private static Token token(String name, String value) {
        Token t = new Token();
        t.setAc_name(name);
        t.setToken(value);
        return t;
    }

    @Test
    public void storesCountsReadsLastRowAndDeletesAll() {
        EmailExtractorHelper helper = new EmailExtractorHelper(RuntimeEnvironment.getApplication());
        helper.insertToken(token("a@example.com", "token-a"));
        helper.insertToken(token("b@example.com", "token-b"));
        assertEquals(2, helper.getTokenCount());

        // The second insert comes back, so get_Token is expected to read the most recently stored
        // row.
        Token last = helper.get_Token();
        assertEquals("b@example.com", last.getAc_name());
        assertEquals("token-b", last.getToken());

        helper.delete();
        assertEquals(0, helper.getTokenCount());
    }
}
