/*
 * Flags a string as profane when its lowercase form contains any entry of a fixed word list.
 */
package com.zalretra.antigen;

public class ProfanityChecker
{
    private static final String[] badWords = {"ass", "damn", "shit", "fuck", "penis", "cock", "dick",
                                      "vagina", "pussy", "cunt", "gay", "homo", "nigger",
                                      "fag", "queer", "chink", "spic", "jew", "kike", "tit",
                                      "lesbian", "dyke", "lesbo"};
    
    /**
     * Matches substrings, so "Classic" returns true through "ass". A null argument throws
     * NullPointerException.
     */
    public static boolean checkProfane(String string)
    {
        boolean isProfane = false;
        
        for (String word : badWords)
        {
            if (string.toLowerCase().contains(word))
            {
                isProfane = true;
                
                // Stops at the first hit.
                break;
            }
        }
        
        return isProfane;
    }

}
