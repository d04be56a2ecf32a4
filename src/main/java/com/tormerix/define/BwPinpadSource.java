/*
 * Names four MAC calculation modes, numbered 0 to 3, that lint accepts for int values annotated
 * @BwPinpadSource; the annotation is dropped after compilation.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({BwPinpadSource.MAC_MOD1, BwPinpadSource.MAC_MOD2, BwPinpadSource.MAC_MOD919, BwPinpadSource.MAC_ECB})
@Retention(RetentionPolicy.SOURCE)
public @interface BwPinpadSource {
    int MAC_MOD1 = 0;
    int MAC_MOD2 = 1;
    int MAC_MOD919 = 2;
    int MAC_ECB = 3;
}
