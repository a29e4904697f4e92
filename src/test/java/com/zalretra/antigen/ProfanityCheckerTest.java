/*
 * Checks ProfanityChecker.checkProfane against the checker's own private badWords list, which is
 * read by reflection, so the test covers whatever words that list holds.
 */
package com.zalretra.antigen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Text holding a word of the checker's own list, in any letter case, is flagged; other text is not. */
public class ProfanityCheckerTest {
    @Test
    public void listedWordsAreFlaggedInAnyCase() throws Exception {
        Field list = ProfanityChecker.class.getDeclaredField("badWords");
        list.setAccessible(true);
        String[] words = (String[]) list.get(null);
        assertTrue(words.length > 0);
        for (String word : words) {
            // Each word is tried three ways: alone, upper-cased inside other letters, and
            // capitalised among other words. So a match must ignore case and need not stand apart
            // as a whole word.
            String mixed = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            assertTrue(word, ProfanityChecker.checkProfane(word));
            assertTrue(word, ProfanityChecker.checkProfane("Xx" + word.toUpperCase() + "xX"));
            assertTrue(word, ProfanityChecker.checkProfane("the " + mixed + " 9"));
        }
        // The empty string and these ordinary names and titles must all give false.
        for (String clean : new String[] {"", "Player", "Bob 42", "Zalretra", "Antigen Outbreak"}) {
            assertFalse(clean, ProfanityChecker.checkProfane(clean));
        }
    }
}
