/*
 * Generic callback that carries either a typed result or a Throwable.
 */
package callback;

/**
 * Result of an asynchronous call: exactly one of the two methods is called.
 */
public interface BillingCallback<T> {

    void onSuccess(T result);

    void onFailure(Throwable t);
}
