/*
 * Holds the error flag, number and message of a server reply; each getter returns null while its
 * field is unset.
 */
package com.brivenia.appypie.taxi.pojo;

/** Reply of reportDispute and payForBooking. */
public class DisputeResponse {
    private String errFlag, errNum, errMsg;

    public String getErrFlag() {
        return errFlag;
    }

    public String getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
