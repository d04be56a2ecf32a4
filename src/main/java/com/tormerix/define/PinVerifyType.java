/*
 * Chooses plain (0) or enciphered (1) PIN verification for @PinVerifyType ints, checked only by
 * lint at compile time.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({PinVerifyType.PLAIN_PIN_VERIFY, PinVerifyType.ENC_PIN_VERIFY})
@Retention(RetentionPolicy.SOURCE)
public @interface PinVerifyType {
    int PLAIN_PIN_VERIFY = 0;
    int ENC_PIN_VERIFY = 1;
}
