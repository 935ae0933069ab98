package com.torneto.spiderinphone.gdpr;

/**
 * Words for the stored consent answers.
 */
public class ConsentAnswer {

    public static String describe(int answer) {
        switch (answer) {
            case -1:
                return "not answered";
            case 0:
                return "agreed";
            case 1:
                return "declined";
            case 2:
                return "GDPR doesn't apply";
            default:
                return "unknown answer " + answer;
        }
    }
}
