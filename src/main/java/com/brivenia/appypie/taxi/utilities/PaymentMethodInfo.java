/*
 * Holds the payment account settings in one shared instance, created the first time it is asked
 * for. Its fields are public and can be changed at runtime, and the getters return their current
 * values.
 */
package com.brivenia.appypie.taxi.utilities;

/** The app's payment settings: PayPal business account and PayU merchant key and salt. */
public class PaymentMethodInfo {
    private static PaymentMethodInfo paymentMethodInfo;
    public String paypalBusinessId = "sandbox_biz@merchant.example";
    public String payuMarchentKey = "payu-merchant-key";
    public String paySalKey = "payu-salt";

    /**
     * Synchronized, so two threads can't each create an instance.
     */
    public static synchronized PaymentMethodInfo getPaymentMethodInfo() {
        if (paymentMethodInfo == null) {
            paymentMethodInfo = new PaymentMethodInfo();
        }
        return paymentMethodInfo;
    }

    public String getPaypalBusinessId() {
        return paypalBusinessId;
    }

    public String getPayuMarchentKey() {
        return payuMarchentKey;
    }

    public String getPaySalKey() {
        return paySalKey;
    }
}
