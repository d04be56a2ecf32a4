/*
 * Lists the transaction codes that lint accepts for int values annotated @TransactionType. With
 * SOURCE retention the annotation is gone after compilation, so nothing checks the values at run
 * time. Every code is OFFSET 0x100 plus a small number, and each constant here has the same value
 * as its namesake in PBOCOption. Many FUN_ names reuse the value of an earlier constant, so a
 * switch over these codes cannot hold both names as separate cases.
 */
package com.tormerix.define;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({TransactionType.MSC_PAY,
        TransactionType.ONLINE_PAY,
        TransactionType.ONLINE_INQUIRY,
        TransactionType.ONLINE_CREDIT_FOR_LOAD,
        TransactionType.OFFLINE_INQUIRY,
        TransactionType.ONLINE_CANCEL,
        TransactionType.GET_TRACK2,
        TransactionType.PRE_AUTH,
        TransactionType.PRE_AUTH_COMPLETE_REQUEST,
        TransactionType.PRE_AUTH_CANCEL,
        TransactionType.PRE_AUTH_COMPLETE_NOTIFIATION,
        TransactionType.PRE_AUTH_COMPLETE_CANCEL,
        TransactionType.NO_PBOC,
        TransactionType.READ_IC_CARD_OFFLINE_INFO,
        TransactionType.ONLINE_CREDIT_FOR_CIRCLE,


        TransactionType.FUN_SALE,
        TransactionType.FUN_SALEVOID,
        TransactionType.FUN_REFUND,
        TransactionType.FUN_PREAUTH,
        TransactionType.FUN_PREAUTH_VOID,
        TransactionType.FUN_PREAUTH_COMPLETE_NOTIFY,
        TransactionType.FUN_PREAUTH_COMPLETE_REQUEST,
        TransactionType.FUN_PREAUTH_COMPLETE_REQUEST_VOID,
        TransactionType.FUN_PREAUTH_QUERY,
        TransactionType.FUN_HAND_PREAUTHVOID,
        TransactionType.FUN_HAND_PREAUTHCOMPLETE,
        TransactionType.FUN_HAND_PREAUTHCOMPLETE_VOID,
        TransactionType.FUN_STAGE_SALE,
        TransactionType.FUN_STAGE_SALEVOID,
        TransactionType.FUN_STAGE_REFUND,
        TransactionType.FUN_FIND_SIGN,
        TransactionType.FUN_FIND_SIGN_REQUEST,
        TransactionType.FUN_FIND_CHECK,
        TransactionType.FUN_FIND_COLLECTION,
        TransactionType.FUN_CASH_COLLECTION,
        TransactionType.FUN_UPCASH_SALE_CL,
        TransactionType.FUN_UPCASH_SALE,
        TransactionType.FUN_UPCASH_QUERY_BALANCE,
        TransactionType.FUN_UPCASH_QUERY_DETAIL,
        TransactionType.FUN_UPCASH_OFFLINE_REFUND,
        TransactionType.FUN_QUERYBALANCE,
        TransactionType.FUN_EC_TRANSFER_CASH,
        TransactionType.FUN_EC_TRANSFER_FROM,
        TransactionType.FUN_EC_TRANSFER_NOFROM,
        TransactionType.FUN_EC_TRANSDER_CASH_VOID,
})
@Retention(RetentionPolicy.SOURCE)
public @interface TransactionType {
    // Adding 0x100 keeps every transaction code above the single-byte range; for example
    // ONLINE_PAY is 0x100 + 0x02 = 0x102.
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

    // Declared out of order: 0x107 fills the gap between ONLINE_CANCEL (0x106) and PRE_AUTH
    // (0x108), and 0x10A and 0x10B follow PRE_AUTH_COMPLETE_REQUEST (0x109).
    int GET_TRACK2 = OFFSET + 0x7;
    int PRE_AUTH_CANCEL = OFFSET + 0xA;
    int PRE_AUTH_COMPLETE_NOTIFIATION = OFFSET + 0xB;

    int NO_PBOC = OFFSET + 0x0D;

    int READ_IC_CARD_OFFLINE_INFO = OFFSET + 0x0E;
    int ONLINE_CREDIT_FOR_CIRCLE = OFFSET + 0x0F;
    // FUN_STAGE_SALE is 0x10E, the same value as READ_IC_CARD_OFFLINE_INFO just above, and
    // FUN_STAGE_SALEVOID below equals ONLINE_CREDIT_FOR_CIRCLE at 0x10F.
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
    // These aliases take their value from base codes: FUN_SALE is ONLINE_PAY (0x102) and
    // FUN_PREAUTH is OFFLINE_INQUIRY (0x105). Renumbering a base code therefore moves its alias
    // too.
    int FUN_SALE = ONLINE_PAY;
    int FUN_SALEVOID = ONLINE_INQUIRY;
    int FUN_QUERYBALANCE = OFFSET + 0x1B;
    int FUN_REFUND = ONLINE_CREDIT_FOR_LOAD;
    int FUN_PREAUTH_VOID = ONLINE_CANCEL;
    int FUN_PREAUTH = OFFLINE_INQUIRY;
    // The literal-offset codes here also match base codes. FUN_HAND_PREAUTHVOID 0x10B equals
    // PRE_AUTH_COMPLETE_NOTIFIATION, FUN_PREAUTH_COMPLETE_REQUEST_VOID 0x109 equals
    // PRE_AUTH_COMPLETE_REQUEST, FUN_PREAUTH_QUERY 0x10A equals PRE_AUTH_CANCEL, and
    // FUN_HAND_PREAUTHCOMPLETE_VOID 0x10D equals NO_PBOC.
    int FUN_HAND_PREAUTHVOID = OFFSET + 0x0B;
    int FUN_PREAUTH_COMPLETE_NOTIFY = GET_TRACK2;
    int FUN_PREAUTH_COMPLETE_REQUEST = PRE_AUTH;
    int FUN_PREAUTH_COMPLETE_REQUEST_VOID = OFFSET + 0x09;
    int FUN_PREAUTH_QUERY = OFFSET + 0x0A;
    int FUN_HAND_PREAUTHCOMPLETE = OFFSET + 0x0C;
    int FUN_HAND_PREAUTHCOMPLETE_VOID = OFFSET + 0x0D;
    int FUN_STAGE_SALEVOID = OFFSET + 0x0F;
    // 0x100 + 0x1F = 0x11F. The next three codes count up from it to 0x120, 0x121 and 0x122, and
    // FUN_CASH takes 0x123. No constant here uses 0x11C to 0x11E.
    int FUN_EC_TRANSFER_CASH = OFFSET + 0x1F;
    int FUN_EC_TRANSFER_FROM = FUN_EC_TRANSFER_CASH + 1;
    int FUN_EC_TRANSFER_NOFROM = FUN_EC_TRANSFER_CASH + 2;
    int FUN_EC_TRANSDER_CASH_VOID = FUN_EC_TRANSFER_CASH + 3;
    int FUN_CASH = OFFSET + 0x23;


}
