/*
 * Base class for the taxi Robolectric tests: before each test it starts the TaxiBackend and
 * GoogleWebServices stubs and signs in against the backend, and after each test it stops both.
 */
package com.brivenia.appypie;

import com.brivenia.appypie.taxi.utilities.Singleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GoogleWebServices;
import stubs.StartApp;
import stubs.TaxiBackend;

/** Each test: fresh stand-ins, a signed-in rider, no payment in progress. */
@RunWith(RobolectricTestRunner.class)
public abstract class TaxiTestSupport {
    protected TaxiBackend backend;
    protected GoogleWebServices google;

    @Before
    public void startStandIns() throws Exception {
        backend = TaxiBackend.start();
        google = GoogleWebServices.start();
        StartApp.signIn(backend);
        // Fields that earlier tests set on Singleton.getInstance() are reset here, so each test
        // starts with no payment done and no stored email or appointment date.
        Singleton.getInstance().isPaymentDone = false;
        Singleton.getInstance().payment_type = "";
        Singleton.getInstance().pass_email = null;
        Singleton.getInstance().appoint_date = null;
    }

    @After
    public void stopStandIns() {
        google.stop();
        backend.stop();
    }
}
