/*
 * Static helpers that clean up, check and reformat phone numbers for the contact loaders, built on
 * one shared libphonenumber instance. Raw call-log text is first reduced to dialable characters. A
 * number that already starts with '+' is kept as it is; any other number is parsed against a
 * country ISO code into E.164, or into national format for display. getDialableChars and
 * isCharDialable accept the same characters: digits, '*', '+' and 'N'. A NumberParseException is
 * caught and reported as a null result.
 */
package com.zalnomex.facecall.model;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberUtils {

    final static String TAG = "PhoneNumberUtils";

    /**
     * Singleton from PhoneNumberUtil.getInstance(), reused by the parsing and formatting methods.
     */
    private static PhoneNumberUtil util = PhoneNumberUtil.getInstance();

    public static String formatNumberToE164(String phoneNumber, String ISO) {
        String phoneNumberE164 = null;
        // Inputs under four characters are rejected before parsing, so "123" returns null without
        // calling the library.
        if (phoneNumber != null && phoneNumber.length() >= 4) {
            try {
                Phonenumber.PhoneNumber pn = util.parse(phoneNumber, ISO);
                // A number is formatted only when libphonenumber both parses it and judges it
                // valid for its region; otherwise the result stays null.
                if (pn != null && util.isValidNumber(pn))
                    phoneNumberE164 = util.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
            }
        }
        return phoneNumberE164;
    }

    public static boolean isDialable(String address) {
        boolean result = false;
        // Null, empty and whitespace-only addresses are not dialable.
        if (address != null && address.trim().length() != 0) {
            int count = address.length();
            for (int i = 0; i < count; i++) {
                // One non-dialable character, such as a space or '#', makes the whole address
                // undialable, so "+1 555" returns false.
                if (!isCharDialable(address.charAt(i))) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns the phone number in national format
     * from a raw phoneNumber string. Or null if it can't be parsed.
     */
    public static String getUnformattedPhoneNumber(String phoneNumber, String ISO) {
        String unformattedPhoneNumber = null;
        // Uses the same four-character gate as formatNumberToE164 but has no isValidNumber check,
        // so any parseable number gets a national-format string even if it is not valid for the
        // region.
        if (phoneNumber != null && phoneNumber.length() >= 4) {
            try {
                Phonenumber.PhoneNumber pn = util.parse(phoneNumber, ISO);
                unformattedPhoneNumber = util.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException e) {

            }
        }
        return unformattedPhoneNumber;
    }

    /**
     * Return the country code for specific country iso.
     * Country codes are described in the ITU-T E.164 standard.
     *
     * @param countryIso country iso.
     * @return cc country code
     */
    public static long getCountryCodeForCountryIso(String countryIso) {
        // The library returns an int, which is widened here; an unknown or unsupported region code
        // yields 0.
        return util.getCountryCodeForRegion(countryIso);
    }


    /**
     * Returns the dialable chars from a Phone
     */
    public static String getDialableChars(String rawPhone) {
        // Null and empty input give null, while input with no dialable characters gives an empty
        // string.
        if (TextUtils.isEmpty(rawPhone)) return null;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < rawPhone.length(); i++) {
            char c = rawPhone.charAt(i);
            // Keeps the characters isCharDialable accepts and drops the rest, so "(555) 12-34"
            // becomes "5551234".
            if (((c >= '0') && (c <= '9')) || c == '+' || c == 'N' || c == '*')
                stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    public static final boolean isCharDialable(char c) {
        return (c == '*') || (c >= '0' && c <= '9') || (c == '+') || (c == 'N');
    }
}
