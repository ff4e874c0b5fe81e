package com.torrolix.and.keymapper.billing;

/**
 * Base64 decoding for Security; bad input is reported as an IabException.
 */
public final class Base64 {

    public static byte[] decode(String text) throws IabException {
        try {
            return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IabException(BillingHelper.BAD_RESPONSE, "Bad Base64 input: " + e.getMessage());
        }
    }
}
