package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/**
 * Result of a command sent to a card through CardBinder.
 */
public interface OnApduCmdListener {

    /**
     * @param rep the card's reply
     * @param sw  the status word, or null where the card kind has none apart from the reply
     */
    void onSuccess(PosByteArray rep, byte[] sw);

    void onError();
}
