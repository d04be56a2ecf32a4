package com.tormerix.interfaces;

/**
 * Result of an asynchronous card detection started through CardBinder.
 */
public interface OnDetectListener {

    /**
     * @param cardType the kind of card found, as PosCardManager numbers the modules it opens
     */
    void onSuccess(int cardType);

    void onError(int code, String message);
}
