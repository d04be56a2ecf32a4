package com.tormerix.interfaces;

import com.pos.sdk.utils.PosByteArray;

/**
 * Result of a command sent to an ISO 15693 (VICC) card through CardBinder.
 */
public interface OnViccTransmitListener {

    void onSuccess(PosByteArray rsp);

    void onError();
}
