/*
 * Value holder pairing a billing response code with its message. The fields are package-visible,
 * and only the message has a getter.
 */
package com.telleria.circlehome.billing;

/**
 * The response code and message of a billing call, as IabException carries it.
 */
public class BillingResult {
    int mResponse;
    String mMessage;

    public BillingResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
}
