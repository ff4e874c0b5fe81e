package com.torrolix.and.keymapper.billing;

/**
 * A failed in-app billing operation, carrying its result.
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(int response, String message) {
        super(message);
        this.result = new IabResult(response, message);
    }
}
