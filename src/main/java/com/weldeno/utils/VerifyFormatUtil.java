/*
 * Checks only the shape of a phone number: digits, nine to eleven.
 */
package com.weldeno.utils;

public class VerifyFormatUtil {

    /** 9 to 11 digits. */
    public static boolean isPhoneNum(String text) {
        return text != null && text.matches("\\d{9,11}");
    }
}
