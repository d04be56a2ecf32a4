package com.pos.sdk.security;

/**
 * The RSA public key of an IC card with which the PIN pad enciphers an offline PIN. The client
 * only names this type: it is the parameter type of the EMV core's EmvGetIccRsaPinKey, whose
 * presence the service layer probes for.
 */
public class PedRsaPinKey {
}
