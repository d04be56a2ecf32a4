/*
 * Names the PBOC transaction option codes that lint checks for int values annotated @PBOCOption.
 * The listed set takes the base codes plus FUN_CASH but none of the other FUN_ codes, and SOURCE
 * retention drops the annotation from compiled code. Every value is OFFSET 0x100 plus a small
 * offset, with the same numbers as TransactionType.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({PBOCOption.MSC_PAY,
        PBOCOption.ONLINE_PAY,
        PBOCOption.ONLINE_INQUIRY,
        PBOCOption.ONLINE_CREDIT_FOR_LOAD,
        PBOCOption.OFFLINE_INQUIRY,
        PBOCOption.ONLINE_CANCEL,
        PBOCOption.GET_TRACK2,
        PBOCOption.PRE_AUTH,
        PBOCOption.PRE_AUTH_COMPLETE_REQUEST,
        PBOCOption.PRE_AUTH_CANCEL,
        PBOCOption.PRE_AUTH_COMPLETE_NOTIFIATION,
        PBOCOption.PRE_AUTH_COMPLETE_CANCEL,
        PBOCOption.NO_PBOC,
        PBOCOption.READ_IC_CARD_OFFLINE_INFO,
        PBOCOption.ONLINE_CREDIT_FOR_CIRCLE,
        PBOCOption.FUN_CASH

})
@Retention(RetentionPolicy.SOURCE)
public @interface PBOCOption {
    // Codes start at TYPEBEGIN, 0x101. The base codes run without gaps from 0x101 to 0x10F, though
    // 0x107, 0x10A and 0x10B are declared out of order below.
    int OFFSET = 0x0100;
    int TYPEBEGIN = OFFSET + 0x01;

    int MSC_PAY = TYPEBEGIN;
    int ONLINE_PAY = OFFSET + 0x02;
    int ONLINE_INQUIRY = OFFSET + 0x03;
    int ONLINE_CREDIT_FOR_LOAD = OFFSET + 0x04;
    int OFFLINE_INQUIRY = OFFSET + 0x05;
    int ONLINE_CANCEL = OFFSET + 0x06;
    int PRE_AUTH = OFFSET + 0x08;
    int PRE_AUTH_COMPLETE_REQUEST = OFFSET + 0x09;
    int PRE_AUTH_COMPLETE_CANCEL = OFFSET + 0x0C;

    int GET_TRACK2 = OFFSET + 0x7;
    int PRE_AUTH_CANCEL = OFFSET + 0xA;
    int PRE_AUTH_COMPLETE_NOTIFIATION = OFFSET + 0xB;

    int NO_PBOC = OFFSET + 0x0D;

    int READ_IC_CARD_OFFLINE_INFO = OFFSET + 0x0E;
    int ONLINE_CREDIT_FOR_CIRCLE = OFFSET + 0x0F;
    // FUN_STAGE_SALE repeats 0x10E from READ_IC_CARD_OFFLINE_INFO, and several later FUN_ codes
    // reuse base values the same way, so one number can stand for two names.
    int FUN_STAGE_SALE = OFFSET + 0x0E;
    int FUN_STAGE_REFUND = OFFSET + 0x10;
    int FUN_FIND_SIGN = OFFSET + 0x11;
    int FUN_FIND_SIGN_REQUEST = OFFSET + 0x12;
    int FUN_FIND_CHECK = OFFSET + 0x13;
    int FUN_FIND_COLLECTION = OFFSET + 0x14;
    int FUN_CASH_COLLECTION = OFFSET + 0x15;
    int FUN_UPCASH_SALE_CL = OFFSET + 0x16;
    int FUN_UPCASH_SALE = OFFSET + 0x17;
    int FUN_UPCASH_QUERY_BALANCE = OFFSET + 0x18;
    int FUN_UPCASH_QUERY_DETAIL = OFFSET + 0x19;
    int FUN_UPCASH_OFFLINE_REFUND = OFFSET + 0x1A;
    int FUN_SALE = ONLINE_PAY;
    int FUN_SALEVOID = ONLINE_INQUIRY;
    int FUN_QUERYBALANCE = OFFSET + 0x1B;
    int FUN_REFUND = ONLINE_CREDIT_FOR_LOAD;
    int FUN_PREAUTH_VOID = ONLINE_CANCEL;
    int FUN_PREAUTH = OFFLINE_INQUIRY;
    int FUN_HAND_PREAUTHVOID = OFFSET + 0x0B;
    int FUN_PREAUTH_COMPLETE_NOTIFY = GET_TRACK2;
    int FUN_PREAUTH_COMPLETE_REQUEST = PRE_AUTH;
    int FUN_PREAUTH_COMPLETE_REQUEST_VOID = OFFSET + 0x09;
    int FUN_PREAUTH_QUERY = OFFSET + 0x0A;
    int FUN_HAND_PREAUTHCOMPLETE = OFFSET + 0x0C;
    int FUN_HAND_PREAUTHCOMPLETE_VOID = OFFSET + 0x0D;
    int FUN_STAGE_SALEVOID = OFFSET + 0x0F;
    int FUN_EC_TRANSFER_CASH = OFFSET + 0x1F;
    // Counted from FUN_EC_TRANSFER_CASH, which is 0x100 + 0x1F = 0x11F, these give 0x120 to 0x122,
    // and FUN_CASH at 0x123 comes right after.
    int FUN_EC_TRANSFER_FROM = FUN_EC_TRANSFER_CASH + 1;
    int FUN_EC_TRANSFER_NOFROM = FUN_EC_TRANSFER_CASH + 2;
    int FUN_EC_TRANSDER_CASH_VOID = FUN_EC_TRANSFER_CASH + 3;
    int FUN_CASH = OFFSET + 0x23;

}
