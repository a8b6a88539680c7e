/*
 * Checked exception that carries a BillingResult; every constructor ends in the (BillingResult,
 * Exception) one, which takes the exception message from the result and keeps the result for
 * getResult.
 */
package com.telleria.circlehome.billing;

public class IabException extends Exception {
    BillingResult mResult;

    public IabException(BillingResult r) {
        this(r, (Exception)null);
    }

    public IabException(int response, String message) {
        this((new BillingResult(response, message)));
    }

    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this((new BillingResult(response, message)), cause);
    }

    /** Returns the result that describes the error. */
    public BillingResult getResult() { return mResult; }
}
