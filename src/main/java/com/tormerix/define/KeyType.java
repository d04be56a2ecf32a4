/*
 * Key-type codes in three groups whose numbers overlap: DUKPT codes, generic key codes and PED key
 * codes. Lint accepts any listed value for @KeyType, so 0x01 passes whether it means DUKPT_DES,
 * PIN_KEY or PED_TLK.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({KeyType.PIN_KEY, KeyType.TRACK_KEY, KeyType.MAC_KEY, KeyType.PROTECT_KEY, KeyType.TMP_KEY,
        KeyType.PED_TLK, KeyType.PED_TMK, KeyType.PED_TPK, KeyType.PED_TAK, KeyType.PED_TDK, KeyType.PED_TEK,
        KeyType.PED_TTK, KeyType.PED_SNKEY, KeyType.RSA_KEY_PUB, KeyType.RSA_KEY_PRI,
        KeyType.DUKPT_MAC, KeyType.DUKPT_DES})
@Retention(RetentionPolicy.SOURCE)
public @interface KeyType {
    int DUKPT_MAC = 0x00;
    int DUKPT_DES = 0x01;

    int PIN_KEY = 0x01;
    int TRACK_KEY = 0x02;
    int MAC_KEY = 0x03;
    int PROTECT_KEY = 0x04;
    int TMP_KEY = 0x05;

    int PED_TLK = 0x01;
    int PED_TMK = 0x02;		// TMK
    int PED_TPK = 0x03;		// PIN key
    int PED_TAK = 0x04;		// MAC key
    int PED_TDK = 0x05;
    int PED_TEK = 0x06;		// TRACK key
    int PED_TTK = 0x09;		// 用于加密传输所需的工作密钥。
    // From 0x10 up, the SN and RSA key codes sit clear of the PED codes, which run from 0x01 to
    // 0x09.
    int PED_SNKEY = 0x10;	// SN key
    int RSA_KEY_PUB = 0x11;
    int RSA_KEY_PRI = 0x12;
}
