/*
 * Keeps the payment in progress in one instance for the whole process; nothing is saved, so the
 * values are lost when the process ends.
 */
package com.brivenia.appypie.taxi.utilities;

/** State of the payment in progress, shared by the taxi screens. */
public class Singleton {
    private static Singleton instance;
    public boolean isPaymentDone;
    public String payment_type = "";
    public String pass_email;
    public String appoint_date;

    public static synchronized Singleton getInstance() {
        if (instance == null) {
            instance = new Singleton();
        }
        return instance;
    }
}
