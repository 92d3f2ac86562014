/*
 * Carries only the errFlag of a server reply, which stays null until set.
 */
package com.brivenia.appypie.taxi;

/** Reply of makeCardDefault and updateSlaveReview. */
public class BookAppointmentResponse {
    private String errFlag;

    public String getErrFlag() {
        return errFlag;
    }
}
