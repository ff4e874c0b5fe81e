package com.torrolix.and.keymapper.billing;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and a
 * message (String). You can inquire whether a result is a success or a
 * failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public final class IabResult {
    private static final int SUCCESS = 0;
    public int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message falls back to the description of the code alone; otherwise the
        // description is appended, giving "msg (response: desc)".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingHelper.getResponseDescription(response);
        } else {
            this.message = message + " (response: " + BillingHelper.getResponseDescription(response) + ")";
        }
    }

    /**
     * Returns whether the operation was successful.
     */
    public final boolean isSuccess() {
        // Only code 0 counts as success; every other value, negative ones included, is a failure.
        return response == SUCCESS;
    }

    /**
     * Returns whether the operation failed.
     */
    public final boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public final String toString() {
        return "IabResult: " + message;
    }
}
