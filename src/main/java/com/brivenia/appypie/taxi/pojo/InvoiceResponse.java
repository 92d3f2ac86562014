/*
 * A plain holder for a trip invoice, from cancellation state and error details to addresses, times
 * and money amounts. It has only getters, and every value is a String, amounts included.
 */
package com.brivenia.appypie.taxi.pojo;

/** The trip's invoice, as getAppointmentDetails and getLastAppointment give it. */
public class InvoiceResponse {
    /**
     * Amounts such as fare and taxAmount stay as text, so any sum or comparison must parse them
     * first; an unset field reads as null.
     */
    private String cancel_status, cancel_message, errFlag, errMsg, addr1, dropAddr1,
            pickupDt, dropDt, dis, fare, toll_amount, discount,
            avgSpeed, dur, bid, taxType, taxAmount;

    public String getCancel_status() {
        return cancel_status;
    }

    public String getCancel_message() {
        return cancel_message;
    }

    public String getErrFlag() {
        return errFlag;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getAddr1() {
        return addr1;
    }

    public String getDropAddr1() {
        return dropAddr1;
    }

    public String getPickupDt() {
        return pickupDt;
    }

    public String getDropDt() {
        return dropDt;
    }

    public String getDis() {
        return dis;
    }

    public String getFare() {
        return fare;
    }

    public String getToll_amount() {
        return toll_amount;
    }

    public String getDiscount() {
        return discount;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public String getDur() {
        return dur;
    }

    public String getBid() {
        return bid;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getTaxAmount() {
        return taxAmount;
    }
}
