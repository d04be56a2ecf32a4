package com.pos.sdk.card;

/**
 * The state of one card module that {@link PosCardManager} has open.
 */
public class PosCardInfo {

    /**
     * The module, one of PosCardManager's CARD_TYPE_* bits.
     */
    public int cardType;

    /**
     * PosCardReaderInfo.CARD_EVENT_NONE or CARD_EVENT_PRESENT.
     */
    public int cardEvent;

    /**
     * The card's ATR (contact cards) or UID (contactless cards), null when there is none.
     */
    public byte[] attribute;
}
