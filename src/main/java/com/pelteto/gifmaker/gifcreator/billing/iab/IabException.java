package com.pelteto.gifmaker.gifcreator.billing.iab;

/**
 * Exception thrown when something went wrong with in-app billing.
 */
public class IabException extends Exception {

    public IabException() {
    }

    public IabException(String detailMessage) {
        super(detailMessage);
    }
}
