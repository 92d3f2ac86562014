/*
 * Shows the invoice for a finished taxi trip, collects the rider's tip, rating and review, takes
 * payment, and then clears the booking state in the session. onCreate binds the views and loads
 * the rider profile with Volley. onResume fills the invoice either from a "ValueStr" intent extra
 * or from getAppointmentDetails through BackgroundGetInvoiceDetails; setInfo parses that reply and
 * initPayment stores the pay mode in the session. payToDriver and the review button branch on that
 * mode: card and cash go to payForBooking, while PayPal and PayU open payment activities whose
 * results return through onActivityResult, and when tips are on a tip is posted to updateApptFinal
 * first. The inner AsyncTasks share the fare totals, tipAmt, response, the progressDialog field
 * and the Singleton flags, so they rely on setInfo having run before any pay or card-change step.
 */
package com.brivenia.appypie.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.brivenia.appypie.HomeActivity;
import com.brivenia.appypie.R;
import com.brivenia.appypie.payment.AppypiePayUActivity;
import com.brivenia.appypie.payment.PaypalActivity;
import com.brivenia.appypie.taxi.pojo.DisputeResponse;
import com.brivenia.appypie.taxi.pojo.InvoiceResponse;
import com.brivenia.appypie.taxi.utilities.PaymentMethodInfo;
import com.brivenia.appypie.taxi.utilities.SessionManager;
import com.brivenia.appypie.taxi.utilities.Singleton;
import com.brivenia.appypie.taxi.utilities.Utility;
import com.brivenia.appypie.taxi.utilities.VariableConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so one onClick handles the pay, review and dispute views. Back
 * navigation stays blocked until Singleton's isPaymentDone is true.
 */
public class InvoiceVehicleActivity extends Activity implements View.OnClickListener {
	private TextView Pickup, Dropoff, Pickup_Date, Drop_Date, Distance,
			Duration, discount_fare, total_fare, booking_id, Avg_Speed;
	private EditText review;
	private RelativeLayout RL_Invoice, ratinglayout;
	private RatingBar ratingBar;
	public SessionManager session;
	private Button paymentdone;
	private ProgressBar progressBar;
	private Context context;
	public ProgressDialog progressDialog;
	/**
	 * Transaction id sent as transaction_id by BackgroundPayForBooking. It stays empty for cash
	 * and card. PaymentPayU sets it to its generated order id, and a successful PayPal result
	 * replaces it with the returned "TxnId" extra.
	 */
	String txanId = "";
	private TextView tvInvoice, tvDispute;
	private TextView tvTollFare;
	private TextView tv_tax_name, txt_fare_tax;
	private LinearLayout rl_tip_layout;
	EditText etTipAmt;
	/**
	 * tipAmt is set only in AddTipAmtInvoice.onPreExecute and stays 0 while tips are off.
	 * totalAmountForSendToServer is fare plus toll after setInfo, and the PayPal and PayU paths
	 * add the tip to it. For example, fare 10, toll 2 and tip 3 give 12.0 after setInfo and 15.0
	 * once PaymentPaypal runs.
	 */
	double tipAmt, totalAmountForSendToServer;
	private SharedPreferences sharedpreferences;
	/**
	 * These preference file and key strings are what any reader of the pending-payment values must
	 * use. The constant names, not the key strings, describe what is stored; StorePendingAmount
	 * writes all three keys together.
	 */
	public static final String MyPREFERENCES = "Payment_Pref";
	public static final String PAYMENTYPE = "nameKey";
	public static final String PAYMENTAMOUNT = "phoneKey";
	public static final String CURRENCY = "emailKey";
	String reason;
	AlertDialog.Builder timeBuilder;
	private String firstName, secondName, email, phone;
	/**
	 * Starts true in intialize and becomes false once the user accepts the error dialog. While it
	 * is true, a cancel_status of "9" disables the pay button and shows the change-card dialog.
	 * After that, a later setInfo makes the button clickable again instead of showing the dialog
	 * again.
	 */
	private boolean change_card_flag;
	AlertDialog alertDialogCardChange;
	/**
	 * Invoice parsed by setInfo. PayWithNewCard reads its pickup date and booking id, so it must
	 * be filled before a card change can finish.
	 */
	InvoiceResponse response;
	String  Default_Card_Id;
	/**
	 * totalFareFromDriver is fare plus toll. It is the amount shown as the total and sent as
	 * ent_actual_amount. The discount value is only displayed.
	 */
	double totalFareFromDriver,actualAmount,discountFareFromDriver;
	 /**
	  * The last pay task started through this field, kept so onDestroy can cancel it. The cash
	  * branch of payToDriver starts its own task without storing it here.
	  */
	 BackgroundPayForBooking backgroundPayForBooking;
	/**
	 * Request code for ChangeCardActivity. PayPal uses 12012 and PayU uses
	 * VariableConstants.REQUEST_CODE_FOR_PAYU, and onActivityResult tells the flows apart only by
	 * these three values.
	 */
	static final int CHANGE_CARD_REQUEST = 1102;
	private Button reviewdone;		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.taxi_invoice_screennew);
		context = this;
		session = new SessionManager(this);
		// The preferences must be open before any StorePendingAmount call, which writes through
		// this field.
		sharedpreferences = getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);
		intialize();
		// Loads the first name, last name, email and phone that only the PayU path sends. The
		// request is asynchronous, so these fields stay null until the reply is parsed.
		getUserProfile();
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("resume");
		// onResume also runs when the user comes back from the PayPal, PayU and change-card
		// activities, so the invoice is rebuilt every time. A caller can pass the invoice JSON as
		// "ValueStr" to skip the network fetch.
		String valueStr=getIntent().getStringExtra("ValueStr");
		if(valueStr!=null){
			setInfo(valueStr);
		}else{
			// The task receives this activity, but its methods use the outer class's fields
			// directly.
			new BackgroundGetInvoiceDetails(this).execute();

		}
	}

	private void intialize() {
		progressDialog =  new ProgressDialog(this);
		rl_tip_layout = (LinearLayout) findViewById(R.id.rl_tip);
		// With the tip option "Off" the tip row is hidden and AddTipAmtInvoice never runs, so
		// tipAmt stays 0 in every amount sent.
		if (SessionManager.getTipOption().equalsIgnoreCase("Off")) {
			rl_tip_layout.setVisibility(View.GONE);
		}
		progressBar = (ProgressBar)findViewById(R.id.pgb_invoice);
		// The bar stays visible until setInfo hides it on every outcome, including a null reply.
		progressBar.setVisibility(View.VISIBLE);

		RL_Invoice = (RelativeLayout) findViewById(R.id.rl_invoice);
		ratinglayout = (RelativeLayout) findViewById(R.id.ratinglayout);
		paymentdone = (Button) findViewById(R.id.paymentdone);
		reviewdone = (Button) findViewById(R.id.reviewdone);
		Pickup = (TextView) findViewById(R.id.invoice_pickup_location);
		Dropoff = (TextView) findViewById(R.id.invoice_dropoff_location);
		Pickup_Date = (TextView) findViewById(R.id.pickup_date);
		Drop_Date = (TextView) findViewById(R.id.dropoff_date);
		Distance = (TextView) findViewById(R.id.invoice_distance);
		Duration = (TextView) findViewById(R.id.invoice_duration);
		discount_fare = (TextView) findViewById(R.id.discount_fare);
		review = (EditText) findViewById(R.id.invoice_review);
		ratingBar = (RatingBar) findViewById(R.id.invoice_driver_rating);
		Avg_Speed = (TextView) findViewById(R.id.invoice_avg_speed);
		total_fare = (TextView) findViewById(R.id.txt_fare);
		tvTollFare = (TextView) findViewById(R.id.toll_fare);
		tv_tax_name= (TextView) findViewById(R.id.tv_tax_name);
		txt_fare_tax=(TextView) findViewById(R.id.txt_fare_tax);
		booking_id = (TextView) findViewById(R.id.invoice_booking_id);
		tvInvoice = (TextView) findViewById(R.id.tvInvoice);
		tvDispute = (TextView) findViewById(R.id.tvDispute);
		etTipAmt = (EditText) findViewById(R.id.etTipAmt);
		etTipAmt.setFocusableInTouchMode(true);
		// Pressing Enter in the tip field starts payToDriver, the same as the pay button. Checking
		// for ACTION_DOWN makes one key press fire once instead of once on down and again on up.
		etTipAmt.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					payToDriver();
					return true;
				} else {
					return false;
				}
			}
		});
		change_card_flag=true;
		RL_Invoice.setOnClickListener(this);
		paymentdone.setOnClickListener(this);
		reviewdone.setOnClickListener(this);
		tvDispute.setOnClickListener(this);

		timeBuilder = new AlertDialog.Builder(this);
		Log.e("InvoiceVehicleActivity","Payment Mode : "+session.getPaymentMode());
	}
	/**
	 * A null jsonResponse means the fetch got no body, so a timeout toast is shown and nothing
	 * else runs. Otherwise the reply is parsed into response, the invoice fields are filled when
	 * errFlag is "0", and initPayment then reads payType from the same raw JSON.
	 */
	public void setInfo(String jsonResponse) {
		progressBar.setVisibility(View.GONE);
		if (jsonResponse != null) {
			System.out.println("Invoice Detail : " + jsonResponse);
			Log.i("InvoiceVehicleActivity", "getAppointmentDetails jsonResponse "+jsonResponse);

			Gson gson = new Gson();
			// Gson maps the JSON fields onto InvoiceResponse. JSON that cannot be parsed makes
			// fromJson throw, and BackgroundGetInvoiceDetails.onPostExecute catches and logs that
			// exception.
			response = gson.fromJson(jsonResponse, InvoiceResponse.class);
			Log.i("InvoiceVehicleActivity", "getAppointmentDetails response : " + response);

			if (response != null) {
				// A cancel_status of "9" disables payment until the card is changed. The empty
				// catch swallows any exception here, for example when the reply has no
				// cancel_status, so the invoice still renders.
				try{
					if(response.getCancel_status().equals("9")){
						if (change_card_flag) {
							paymentdone.setClickable(false);
							alertDialog("Error", response.getCancel_message());
						} else {
							paymentdone.setClickable(true);
						}

					}
				}catch(Exception e){

				}
				// An errFlag of "0" means success. Any other value shows the server's errMsg and
				// leaves the invoice fields empty.
				if(response.getErrFlag().equals("0")){
					Pickup.setText(response.getAddr1());
					Pickup_Date.setText(response.getPickupDt());
					Dropoff.setText(response.getDropAddr1());
					Drop_Date.setText(response.getDropDt());
					// round always gives two decimals, so a distance of "3.456" appears as "3.46"
					// followed by the session's distance unit.
					Distance.setText(round(Double.parseDouble(response.getDis()))
							+ session.getDistanceUnit());

					// Fare plus toll, skipping the toll when it is null or empty. A fare of "12.5"
					// and a toll of "1.75" give 14.25.
					totalAmountForSendToServer =  Double.parseDouble(response.getFare());
					if(!TextUtils.isEmpty(response.getToll_amount())){
						totalAmountForSendToServer=totalAmountForSendToServer + Double.parseDouble(response.getToll_amount());
					}
					Avg_Speed.setText(round(Double.parseDouble(response
							.getAvgSpeed()))
							+ session.getDistanceUnit() 
							+ "/h");
					booking_id.setText(": " + response.getBid());
					// The same sum is computed again into totalFareFromDriver. The displayed total
					// is therefore fare plus toll, with discount and tax shown on their own lines.
					totalFareFromDriver=Double.parseDouble(response.getFare());
					if(!TextUtils.isEmpty(response.getToll_amount())){
						totalFareFromDriver=totalFareFromDriver + Double.parseDouble(response.getToll_amount());
					}					
					discountFareFromDriver=Double.parseDouble(response.getDiscount());
					total_fare.setText(": "+ session.getCurrencySymbol() +" " + round(totalFareFromDriver));
					// Toll and tax are shown exactly as the server sent them, without round.
					tvTollFare.setText(": "+ session.getCurrencySymbol()+" " + response.getToll_amount());
					discount_fare.setText(": " + session.getCurrencySymbol() +" "+ round(discountFareFromDriver));	
					tv_tax_name.setText(response.getTaxType());
					txt_fare_tax.setText(": "+ session.getCurrencySymbol() +" " + response.getTaxAmount());
					
					// Both dates are expected as "date HH:mm:ss". Whatever the split and parse do,
					// Duration ends up showing response.getDur(). The catch covers a date with no
					// time part or non-numeric fields by showing the same text.
					try{
						String dropDate=response.getDropDt();
						System.out.println("Driver Started getDropDt="+dropDate);			
						String StartTime=response.getPickupDt();
						System.out.println("Driver Started StartTime="+StartTime);
						String[] separated = StartTime.split(" ");
						StartTime=separated[1];
						String[] separatedStartTime= StartTime.split(":");
						String[] separateddrop=dropDate.split(" ");
						String endTime=separateddrop[1];
						String[]separatedEndTime=endTime.split(":");
						int drophrs=Integer.parseInt(separatedEndTime[0]);
						int dropmin=Integer.parseInt(separatedEndTime[1]);
						int dropsec=Integer.parseInt(separatedEndTime[2]);
						int pickuphr=Integer.parseInt(separatedStartTime[0]);
						int pickupmin=Integer.parseInt(separatedStartTime[1]);
						int pickupsec=Integer.parseInt(separatedStartTime[2]);
						int reshr=drophrs-pickuphr;
						int resmin=dropmin-pickupmin;
						int ressec=dropsec-pickupsec;
						if(reshr<0){
							reshr=-reshr;
						}
						if(resmin<0){
							resmin=-resmin;
						}
						if(ressec<0){
							ressec=-ressec;
						}
						Duration.setText(response.getDur());
					}catch (Exception e) {
						Duration.setText(response.getDur());	
					}
		
				}else{
					Toast.makeText(context, ""+response.getErrMsg(), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, ""+getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();
			}
			// This runs whenever the JSON is non-null, even if response is null or errFlag is not
			// "0", because it reads payType from the raw JSON.
			initPayment(jsonResponse);

		} else {
			Toast.makeText(context,""+getResources().getString(R.string.requestTimeout), Toast.LENGTH_SHORT).show();

		}
	}
	/**
	 * Maps payType to the session pay mode: "1" card, "2" cash, "3" paypal, "4" payu. Other codes
	 * leave the stored mode unchanged. The button ends as "Pay Now" only for "3" and "4", and
	 * tvInvoice always ends as "Receipt". payToDriver compares modes case-insensitively, so "card"
	 * matches "Card".
	 */
	void initPayment(String val){
		SessionManager session=new SessionManager(this);
		Log.i("Payment string", val);
		try{
			JSONObject jsonObject=new JSONObject(val);
			Log.i("paymentcod22", jsonObject.optString("payType"));
			String modecode=jsonObject.optString("payType");
			tvInvoice.setText("Invoice");
			if(modecode.equalsIgnoreCase("1")){
				session.setPaymentMode("card");
			}
			paymentdone.setText("Submit Review");
			tvInvoice.setText("Receipt");
			if(modecode.equalsIgnoreCase("2")){
				session.setPaymentMode("cash");
				paymentdone.setText("Submit Review");
			}
			if(modecode.equalsIgnoreCase("3")){
				session.setPaymentMode("paypal");
				paymentdone.setText("Pay Now");
			}
			if(modecode.equalsIgnoreCase("4")){
				session.setPaymentMode("payu");
				paymentdone.setText("Pay Now");
			}
		}catch(JSONException e){
			// On invalid JSON the pay mode is not changed and the button keeps its layout text.
			e.printStackTrace();
			Log.i("ravi payment cod", ""+e);
		}

	}
	/**
	 * Sends a Volley POST to getProfile with the session token, device id and current GMT time.
	 * The queue is created only for this call and is stopped in both the success and error
	 * callbacks.
	 */
	private void getUserProfile() {

		final RequestQueue volleyRequest = Volley.newRequestQueue(context);
		StringRequest myReq = new StringRequest(Method.POST,
				VariableConstants.BASE_URL + "getProfile",
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				System.out.println("Success of getting user Info" + response);
				getUserInfo(response);
				volleyRequest.stop();
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context,
						"System error in getting user Info please retry",
						Toast.LENGTH_LONG).show();
				System.out.println("Error for volley");
				volleyRequest.stop();
			}
		}) {
			@Override
			protected HashMap<String, String> getParams()
					throws AuthFailureError {

				HashMap<String, String> kvPair = new HashMap<String, String>();
				SessionManager session = new SessionManager(context);
				Utility utility = new Utility();

				String curenttime = utility.getCurrentGmtTime();
				kvPair.put("ent_sess_token", session.getSessionToken());
				kvPair.put("ent_dev_id", session.getDeviceId());
				kvPair.put("ent_date_time", curenttime);

				System.out.println("getprofile request" + kvPair);
				return kvPair;
			}
		};
		volleyRequest.add(myReq);
	}
	/**
	 * optString returns "" for a missing key, so absent fields become empty strings rather than
	 * null. Invalid JSON leaves all four fields as they were.
	 */
	private void getUserInfo(String value) {
		JSONObject JObj;
		try {

			JObj = new JSONObject(value);
			firstName = JObj.optString("fName");
			secondName = JObj.optString("lName");
			email = JObj.optString("email");
			phone = JObj.optString("phone");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.paymentdone) {
			payToDriver();
		} else if (v.getId() == R.id.reviewdone) {
			// Replaces the shared progressDialog. Whichever task runs next
			// (BackgroundPayForBooking or BackgroundSubmitReview) dismisses it in onPostExecute.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			
			// With tips on, AddTipAmtInvoice posts the tip and then picks pay or review by mode.
			// With tips off, cash goes straight to payForBooking and every other mode submits the
			// review.
			if (SessionManager.getTipOption().equalsIgnoreCase("On")) {
				new AddTipAmtInvoice().execute();
			}else{
			if (this.session.getPaymentMode().equalsIgnoreCase("Cash")) {
				 backgroundPayForBooking = new BackgroundPayForBooking();
				backgroundPayForBooking.execute();
			}else{
			new BackgroundSubmitReview().execute();
			}
			}
			// These resets run right after the task starts, not after it finishes, so the trip
			// flags are cleared and back is allowed even if the request later fails.
			SessionManager session1 = new SessionManager(this);
			session1.setInvoiceRaised(false);
			session1.setDriverArrived(false);
			session1.setTripBegin(false);
			session1.setDriverOnWay(false);
			Singleton.getInstance().isPaymentDone = true;
			session1.storeBookingId("0");
		}else if(v.getId()==R.id.tvDispute){
			getDisputeAlertDialog();
		}
	}
	/**
	 * Reuses the cancel_request layout with a new hint. The dialog is 80% of the display width, so
	 * a 1080-pixel-wide display gives 864.
	 */
	public void getDisputeAlertDialog() {

		final Dialog disputeDialog = new Dialog(this);
		disputeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Display mDisplay = getWindowManager().getDefaultDisplay();

		int width = (mDisplay.getWidth() * 80) / 100;

		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.cancel_request, null);
		disputeDialog.setContentView(view);
		view.setLayoutParams(param);
		final EditText etReason = (EditText) view
				.findViewById(R.id.etCancelRide);
		etReason.setHint("Dispute message");
		Button btncancel = (Button) view.findViewById(R.id.btnCancelRide);
		disputeDialog.show();
		btncancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				reason = etReason.getText().toString();

				// An empty reason only shows a toast. The dialog is cancelled either way, so the
				// user reopens it from tvDispute.
				if (!TextUtils.isEmpty(reason)) {

					requestDispute(reason);
				} else {
					Toast.makeText(InvoiceVehicleActivity.this,
							"Please give reason for dispute",
							Toast.LENGTH_SHORT).show();
				}
				disputeDialog.cancel();
			}

		});

	}
	/**
	 * Posts reportDispute with the appointment date from Singleton. If there is no reply or the
	 * message lacks "reported", nothing is shown and the user stays on the invoice.
	 */
	private void requestDispute(final String reason) {
		new AsyncTask<Void, Void, Void>() {
			private String jsonResponse;
			DisputeResponse response;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected Void doInBackground(Void... voids) {
				Utility utility = new Utility();
				String curenttime = utility.getCurrentGmtTime();

				String url = VariableConstants.getBaseUrl() + "reportDispute";
				Map<String, String> kvPairs = new HashMap<String, String>();
				kvPairs.put("ent_sess_token",
						InvoiceVehicleActivity.this.session.getSessionToken());
				kvPairs.put("ent_dev_id",
						InvoiceVehicleActivity.this.session.getDeviceId());
				kvPairs.put("ent_appnt_dt", Singleton.getInstance().appoint_date);
				kvPairs.put("ent_date_time", curenttime);
				kvPairs.put("ent_report_msg", reason);

				System.out.println("kvpair Dispute review" + kvPairs);
				HttpResponse httpResponse = null;
				try {
					httpResponse = Utility.doPost(url, kvPairs);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				if (httpResponse != null) {
					try {
						this.jsonResponse = EntityUtils.toString(httpResponse.getEntity());
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				System.out.println("Dispute CancelInvoiceResponse: " + jsonResponse);
				if (jsonResponse != null) {
					Gson gson = new Gson();
					response = gson.fromJson(jsonResponse, DisputeResponse.class);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);	
				System.out.println("Dispute CancelInvoiceResponse: "+this.jsonResponse);
				// Success is detected by a substring of errMsg, not by errFlag. On success,
				// pending payment values and booking state are cleared before going to
				// ResideMenuActivity.
				if (response != null && response.getErrMsg().contains("reported")) {
					StorePendingAmount("","","");
					SessionManager session = new SessionManager(InvoiceVehicleActivity.this);
					session.storeAptDate(null);
					session.storeBookingId("0");
					session.setInvoiceRaised(false);
					Singleton.getInstance().isPaymentDone = true;
					Singleton.getInstance().payment_type = "";
					Intent i = new Intent(InvoiceVehicleActivity.this, ResideMenuActivity.class);
					// setFlags followed by addFlags leaves NEW_TASK, CLEAR_TASK and CLEAR_TOP all
					// set, so the invoice leaves the back stack.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					overridePendingTransition(
							R.anim.taxi_activity_open_scale,
							R.anim.taxi_activity_close_translate);
				}
			}

		}.execute();
	}
	// ///////////////////////////////////////////Paypal Payment//////////////////////////////////////

	private void PaymentPaypal() {	

		// Builds an HTML page whose body onload clicks the hidden form's submit button. This posts
		// a Buy Now (_xclick) request to PayPal with the business id, app name, amount and
		// currency. PaypalActivity shows the page and reports back under request code 12012.
		PaymentMethodInfo paymentMethodInfo = PaymentMethodInfo.getPaymentMethodInfo();
		// Adds the tip to fare plus toll. payToDriver starts AddTipAmtInvoice first, and its
		// onPreExecute runs synchronously inside execute, so tipAmt is already set here.
		// String.valueOf writes the double as is, so 10 + 2 + 3 becomes "15.0".
		totalAmountForSendToServer=totalFareFromDriver+tipAmt;
		// The sandbox business account posts to the PayPal sandbox
		if (paymentMethodInfo.getPaypalBusinessId().equalsIgnoreCase("sandbox_biz@merchant.example")) {
			// The sandbox account sends the form to PayPal's sandbox endpoint; any other id uses
			// the live endpoint in the else branch. The two pages differ only in the form action.
			String HtmlData = "<!DOCTYPE HTML><html><body onload=\"ClickButtonPaypal();\"><form action=\"https://www.sandbox.paypal.com/cgi-bin/webscr\" method=\"post\"><input type=\"hidden\" name=\"business\" value=\"" + paymentMethodInfo.getPaypalBusinessId()
					+ "\"><!-- Specify a Buy Now button. --><input type=\"hidden\" name=\"cmd\" value=\"_xclick\"><!-- Specify details about the item that buyers will purchase. --><input type=\"hidden\" name=\"item_name\" value=\"" + getResources().getString(R.string.app_name)
					+ "\"><input type=\"hidden\" name=\"amount\" value=\""+ String.valueOf(totalAmountForSendToServer)+ "\"><input type=\"hidden\" name=\"a3\" value=\"1\">"
					+ "<input type=\"hidden\" name=\"p3\" value=\"1\"><input type=\"hidden\" name=\"t3\" value=\"\"><input type=\"hidden\" name=\"src\" value=\"1\">"
					+ "<input type=\"hidden\" name=\"currency_code\" value=\"" + VariableConstants.getCurrency() + "\"><input type=\"hidden\" name=\"quantity\" value=\"1\">"
					+ "<input type=\"hidden\" name=\"custom\" value=\"\"><!-- URL --><input type=\"hidden\" name=\"return\" value=\"http://payments.example/payusuccess.php\" />"
					+ "<input type=\"hidden\" name=\"notify_url\" value=\"\" /><!-- Display the payment button. --><input type=\"image\" src=\"{URL}/images/subscribe_btn.png\" name=\"submit\" id=\"submit\" "
					+ "alt=\"PayPal - The safer, easier way to pay online!\"><img alt=\"\" border=\"0\" src=\"https://www.sandbox.paypalobjects.com/en_US/i/scr/pixel.gif\" "
					+ "width=\"1\" height=\"1\"></form><script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.1/jquery.min.js\"></script><script>function ClickButtonPaypal()"
					+ "{$('#submit').trigger('click');}</script></body></html>";

			Log.i("TaxiPayment", HtmlData);
			Intent in = new Intent(InvoiceVehicleActivity.this, PaypalActivity.class);
			in.putExtra("htmldata", HtmlData);
			in.putExtra("pageTitle", getString(R.string.app_name));
			in.putExtra("bashUrl", VariableConstants.BASE_URL);
			in.putExtra("pageType", "Taxi_payment");
			startActivityForResult(in, 12012);

		} else {
			String HtmlData = "<!DOCTYPE HTML><html><body onload=\"ClickButtonPaypal();\"><form action=\"https://www.paypal.com/cgi-bin/webscr\" method=\"post\"><input type=\"hidden\" name=\"business\" value=\"" + paymentMethodInfo.getPaypalBusinessId()
					+ "\"><!-- Specify a Buy Now button. --><input type=\"hidden\" name=\"cmd\" value=\"_xclick\"><!-- Specify details about the item that buyers will purchase. --><input type=\"hidden\" name=\"item_name\" value=\"" + getResources().getString(R.string.app_name)
					+ "\"><input type=\"hidden\" name=\"amount\" value=\""+ String.valueOf(totalAmountForSendToServer)+ "\"><input type=\"hidden\" name=\"a3\" value=\"1\">"
					+ "<input type=\"hidden\" name=\"p3\" value=\"1\"><input type=\"hidden\" name=\"t3\" value=\"\"><input type=\"hidden\" name=\"src\" value=\"1\">"
					+ "<input type=\"hidden\" name=\"currency_code\" value=\""
					+ VariableConstants.getCurrency()
					+ "\"><input type=\"hidden\" name=\"quantity\" value=\"1\">"
					+ "<input type=\"hidden\" name=\"custom\" value=\"\"><!-- URL --><input type=\"hidden\" name=\"return\" value=\"http://payments.example/payusuccess.php\" />"
					+ "<input type=\"hidden\" name=\"notify_url\" value=\"\" /><!-- Display the payment button. --><input type=\"image\" src=\"{URL}/images/subscribe_btn.png\" name=\"submit\" id=\"submit\" "
					+ "alt=\"PayPal - The safer, easier way to pay online!\"><img alt=\"\" border=\"0\" src=\"https://www.sandbox.paypalobjects.com/en_US/i/scr/pixel.gif\" "
					+ "width=\"1\" height=\"1\"></form><script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.1/jquery.min.js\"></script><script>function ClickButtonPaypal()"
					+ "{$('#submit').trigger('click');}</script></body></html>";
			Log.i("TaxiPayment", HtmlData);

			Intent in = new Intent(InvoiceVehicleActivity.this, PaypalActivity.class);
			in.putExtra("htmldata", HtmlData);
			in.putExtra("pageTitle", getString(R.string.app_name));
			in.putExtra("bashUrl", VariableConstants.BASE_URL);
			in.putExtra("pageType", "Taxi_payment");
			startActivityForResult(in, 12012);

		}

	}
	/**
	 * commit writes the three values synchronously. Every caller here passes empty strings, which
	 * clears any stored pending payment.
	 */
	private void StorePendingAmount(String PaymentType, String PaymentAmount,
            String Currency) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(PAYMENTYPE, PaymentType);
        editor.putString(PAYMENTAMOUNT, PaymentAmount);
        editor.putString(CURRENCY, Currency);
        editor.commit();
    }
	// ////////////////////////////////////////Payu Payment//////////////////////////////
	private void PaymentPayU() {

		// Logs the amount, booking id and payer name before the order is built.
		Log.i("TaxiPayment", "Total Amount " + totalAmountForSendToServer + "Booking id "+session.getBookingId()+ HomeActivity.appId);
		Log.i("TaxiPayment", "firstName " + firstName + "secondName "+secondName);
		PaymentMethodInfo paymentMethodInfo = PaymentMethodInfo
				.getPaymentMethodInfo();
		// The order id is the app id followed by the current time in milliseconds, so app id "A1"
		// at millis 123456 gives "A1123456". It is copied to txanId so the later payForBooking
		// call reports it.
		String Bookid = HomeActivity.appId + System.currentTimeMillis();
		txanId = Bookid;
		// The amount is recomputed with the tip, the same way as PaymentPaypal.
		totalAmountForSendToServer=totalFareFromDriver+tipAmt;
		payuPayment(String.valueOf(totalAmountForSendToServer),
				Bookid, HomeActivity.appId,
				firstName, secondName,
				email, phone,
				paymentMethodInfo.getPayuMarchentKey(),
				paymentMethodInfo.getPaySalKey(), "taxi");
	}
	@Override
	protected void onStart() {
		super.onStart();

	}
	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results are told apart by request code: PayU, PayPal (12012) and card change
		// (CHANGE_CARD_REQUEST).
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == VariableConstants.REQUEST_CODE_FOR_PAYU) {

			// A failed or cancelled PayU payment only shows a toast. Session and button state stay
			// as they were, so the user can try again.
			if (resultCode == RESULT_OK) {

				StorePendingAmount("","","");

				// Records the payment on the server with txanId, which still holds the order id
				// generated in PaymentPayU.
				backgroundPayForBooking =  new BackgroundPayForBooking();
				backgroundPayForBooking.execute();

				session.storeAptDate(null);
				session.storeBookingId("0");
				session.setInvoiceRaised(false);
				paymentdone.setVisibility(View.VISIBLE);
				reviewdone.setVisibility(View.GONE);
				ratinglayout.setVisibility(View.VISIBLE);
				Singleton.getInstance().isPaymentDone = true;
				Singleton.getInstance().payment_type = "";

			} else {
				Toast.makeText(this, "Payment Failed.", Toast.LENGTH_LONG)
				.show();
			}
		} else if (requestCode == 12012) {
			// A successful PayPal payment replaces txanId with the returned TxnId before
			// payForBooking is called.
			if (resultCode == RESULT_OK) {
				StorePendingAmount("","","");
				String result = data.getStringExtra("result"); 
				txanId = data.getStringExtra("TxnId");
				Toast.makeText(this, "Payment successful " + result,
						Toast.LENGTH_LONG).show();
				backgroundPayForBooking =  new BackgroundPayForBooking();
				backgroundPayForBooking.execute();
				session.storeAptDate(null);
				session.storeBookingId("0");
				session.setInvoiceRaised(false);
				paymentdone.setVisibility(View.VISIBLE);
				reviewdone.setVisibility(View.GONE);
				ratinglayout.setVisibility(View.VISIBLE);	
				Singleton.getInstance().isPaymentDone = true;
				Singleton.getInstance().payment_type = "";

			}

			// A cancelled PayPal payment puts back the state that payToDriver set, so back stays
			// blocked and the invoice stays marked as raised.
			if (resultCode == RESULT_CANCELED) {
				Singleton.getInstance().isPaymentDone = false;
				session.setInvoiceRaised(true);
				session.setBookingCancelled(false);
				Toast.makeText(this, "Payment Failed", Toast.LENGTH_LONG).show();

			}
		}
		// New Card Payment
		else if (requestCode == CHANGE_CARD_REQUEST) {
			// Re-enables payment and stores the chosen card id. BackGroundChangeDefault makes that
			// card the default and then chains PayWithNewCard.
			if (resultCode == Activity.RESULT_OK) {
				paymentdone.setClickable(true);
				Default_Card_Id = data.getStringExtra("ID");
				new BackGroundChangeDefault().execute();
			}

		}

	}
	/**
	 * The dialog cannot be cancelled, and its only button opens ChangeCardActivity. Every caller,
	 * including pay and tip failures, therefore sends the user to change card.
	 */
	private void alertDialog(String Title, String Val) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// set title
		alertDialogBuilder.setTitle(getResources().getString(R.string.error));

		// set dialog message
		alertDialogBuilder
		.setMessage(Val)
		.setCancelable(false)

		.setNegativeButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Clearing the flag means the setInfo that follows when onResume runs again makes
				// the pay button clickable instead of showing this dialog again.
				change_card_flag = false;
				dialog.cancel();
				Intent ii = new Intent(InvoiceVehicleActivity.this,
						ChangeCardActivity.class);
				startActivityForResult(ii, CHANGE_CARD_REQUEST);
			}
		});

		// create alert dialog
		alertDialogCardChange = alertDialogBuilder
				.create();

		// show it
		alertDialogCardChange.show();
	}
	/**
	 * Formats with the default locale, so 14.256 becomes "14.26" and 3.0 becomes "3.00". In
	 * locales that use a comma as the decimal separator, the output uses a comma.
	 */
	private String round(double value) {

		return String.format("%.2f", value);

	}
	/**
	 * Packs the order into extras for AppypiePayUActivity, which answers under
	 * REQUEST_CODE_FOR_PAYU. The appId and pageType extras come from HomeActivity.appId and the
	 * literal "taxi", not from the parameters.
	 */
	public void payuPayment(String amount, String orderId, String appId,
	        String firstName, String lastName, String email, String mobile,
	        String marchentKey, String saltKey, String pageType) 
	{
	    Log.i("TaxiPayment", " amount:" + amount + " orderId:" + orderId + " appid:" + appId + " firstName" + firstName + " lastname" + lastName + " email" + email + " mobile" + mobile + " marchentKey" + marchentKey + " pageType" + pageType);
	    Intent intent = new Intent(this, AppypiePayUActivity.class);

	    intent.putExtra("amount", amount);
	    intent.putExtra("pageTitle", getString(R.string.app_name));
	    intent.putExtra("orderid", orderId);
        intent.putExtra("appId", HomeActivity.appId);
        intent.putExtra("firstName", firstName);
	    intent.putExtra("lastName", lastName);
	    intent.putExtra("email", email);
	    intent.putExtra("mobile", mobile);
	    intent.putExtra("key", marchentKey);
	    intent.putExtra("salt", saltKey);
	    intent.putExtra("baseUrl", HomeActivity.baseUrl);
	    intent.putExtra("pageType", "taxi");
	    startActivityForResult(intent,
	            VariableConstants.REQUEST_CODE_FOR_PAYU);
	}


	@Override
	public void onBackPressed() {
		// Back stays blocked until a pay or review path, or a successful dispute, sets
		// isPaymentDone.
		if (!Singleton.getInstance().isPaymentDone) {
			Toast.makeText(this, "Please pay before leaving this page.", Toast.LENGTH_SHORT).show();

			return;
		}
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The try covers the case where no pay task was ever stored in the field.
		try{
			backgroundPayForBooking.cancel(true);
			backgroundPayForBooking=null;
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * With tips on, AddTipAmtInvoice starts first. For card and cash, its onPostExecute then makes
	 * the pay call, which is why those branches start payForBooking only when tips are off. PayU
	 * and PayPal open their payment screens right away. Stripe only resets local state, and a mode
	 * matching no branch does nothing beyond the tip.
	 */
	private void payToDriver() {
		Log.i("paymentMethod", "Payment button selected");		
		if (SessionManager.getTipOption().equalsIgnoreCase("On")) {
			new AddTipAmtInvoice().execute();
		}
		SessionManager session1=new SessionManager(context);
		Log.i("TaxiPayment", "Payment Mode "+session1.getPaymentMode());
		if (session1.getPaymentMode().equalsIgnoreCase("Payu")) {
			session1.setInvoiceRaised(false);
			session1.setDriverArrived(false);
			session1.setTripBegin(false);
			session1.setDriverOnWay(false);
			PaymentPayU();				
		} else if (session1.getPaymentMode().equalsIgnoreCase("Paypal")) {	
			// The payment is marked as not done and the invoice as raised until the PayPal result
			// comes back in onActivityResult.
			Singleton.getInstance().isPaymentDone = false;
			session1.setInvoiceRaised(true);
			PaymentPaypal();
		} else if (session1.getPaymentMode().equalsIgnoreCase("Stripe")) {
			session1.storeAptDate(null);
			session1.storeBookingId("0");
			session1.setInvoiceRaised(false);
			session1.setDriverArrived(false);
			session1.setTripBegin(false);
			session1.setDriverOnWay(false);
			paymentdone.setVisibility(View.VISIBLE);
			reviewdone.setVisibility(View.GONE);
			ratinglayout.setVisibility(View.VISIBLE);
			Singleton.getInstance().isPaymentDone = true;
			session1.setPromoCodeId("0");
		} else if (session1.getPaymentMode().equalsIgnoreCase("Card")) {
			if(!SessionManager.getTipOption().equalsIgnoreCase("On")){
			backgroundPayForBooking = new BackgroundPayForBooking();
			backgroundPayForBooking.execute();			
			}
			session1.storeAptDate(null);
			session1.storeBookingId("0");
			session1.setInvoiceRaised(false);
			session1.setDriverArrived(false);
			session1.setTripBegin(false);
			session1.setDriverOnWay(false);
			paymentdone.setVisibility(View.VISIBLE);
			reviewdone.setVisibility(View.GONE);
			ratinglayout.setVisibility(View.VISIBLE);
			Singleton.getInstance().isPaymentDone = true;
			session1.setPromoCodeId("0");
		} else if (session1.getPaymentMode().equalsIgnoreCase("Cash")) {
			Singleton.getInstance().isPaymentDone = true;
			session1.storeBookingId("0");
			session1.setInvoiceRaised(false);
			session1.setDriverArrived(false);
			session1.setTripBegin(false);
			session1.setDriverOnWay(false);
			if(!SessionManager.getTipOption().equalsIgnoreCase("On")){
			new BackgroundPayForBooking().execute();
			}
		}
	}

	/**
	 * Posts makeCardDefault with Default_Card_Id. onPostExecute ignores the reply and always
	 * chains PayWithNewCard, even after a timeout.
	 */
	@SuppressWarnings("deprecation")
	class BackGroundChangeDefault extends
			AsyncTask<String, Void, String> {
		ProgressDialog dialogL;

		private String TAG = null;
		BookAppointmentResponse response;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialogL = Utility.GetProcessDialog(InvoiceVehicleActivity.this);
			dialogL.setCancelable(true);
			if (dialogL != null) {
				dialogL.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String url = VariableConstants.BASE_URL + "makeCardDefault";

			Utility utility = new Utility();
			String curenttime = utility.getCurrentGmtTime();
			System.out.println("dataandTime=" + curenttime);
			session = new SessionManager(InvoiceVehicleActivity.this);

			Map<String, String> kvPairs = new HashMap<String, String>();
			kvPairs.put("ent_sess_token", session.getSessionToken());
			kvPairs.put("ent_dev_id", session.getDeviceId());
			kvPairs.put("ent_cc_id",
					Default_Card_Id);
			kvPairs.put("ent_date_time", curenttime);
			HttpResponse httpResponse = null;

			try {
				httpResponse = Utility.doPost(url, kvPairs);

			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
				System.out.println("doPost Exception......." + e1);
			} catch (IOException e1) {
				e1.printStackTrace();
				System.out.println("doPost Exception......." + e1);
			}

			
			String jsonResponse = null;
			if (httpResponse != null) {
				try {
					jsonResponse = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
					System.out.println("doPost Exception......." + e);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("doPost Exception......." + e);
				}
			}

			System.out.println("Default card: " + jsonResponse);
			System.out.println("Getdriveraround Response: " + jsonResponse);
			if (jsonResponse != null) {
				Gson gson = new Gson();
				response = gson.fromJson(jsonResponse,
						BookAppointmentResponse.class);
				System.out.println("DONE WITH GSON");
			} else {
				// Toasts must be shown on the UI thread, so the timeout message is posted from
				// doInBackground this way.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(InvoiceVehicleActivity.this,
								getResources().getString(R.string.requestTimeout),
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialogL != null) {
				dialogL.dismiss();
			}
			// The charge is retried only after the default-card call has finished, because each
			// task starts the next from onPostExecute.
			new PayWithNewCard().execute();


		}

	}
	/**
	 * Charges the booking again with the newly set default card. It needs response from setInfo
	 * for the booking id and pickup date.
	 */
	class PayWithNewCard extends AsyncTask<Void, Void, Void> {

		String errNum, errFlag, errMsg;
		ProgressDialog dialogL;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialogL = Utility.GetProcessDialog(InvoiceVehicleActivity.this);
			dialogL.setCancelable(true);
			if (dialogL != null) {
				dialogL.show();
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			String url = VariableConstants.BASE_URL + "payWithNewCard";
			Map<String, String> kvPairs = new HashMap<String, String>();
			kvPairs.put("ent_sess_token",
					InvoiceVehicleActivity.this.session.getSessionToken());
			kvPairs.put("ent_dev_id", InvoiceVehicleActivity.this.session.getDeviceId());
			kvPairs.put("ent_date_time", response.getPickupDt());
			kvPairs.put("appointmentId", response.getBid());

			Log.i("InvoiceVehicleActivity","PayWithNewCard Param : "+kvPairs.toString());

			HttpResponse httpResponse = null;
			try {
				httpResponse = Utility.doPost(url, kvPairs);

			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
				System.out.println("doPost Exception......." + e1);
			} catch (IOException e1) {
				e1.printStackTrace();
				System.out.println("doPost Exception......." + e1);
			}

			
			String jsonResponse = null;
			if (httpResponse != null) {
				try {
					jsonResponse = EntityUtils.toString(httpResponse.getEntity());

					Log.i("InvoiceVehicleActivity","PayWithNewCard Response JSON : " + jsonResponse.toString());

					JSONObject jsonObject = new JSONObject(jsonResponse.toString());

					errNum = jsonObject.optString("errNum");
					errFlag = jsonObject.optString("errFlag");
					errMsg = jsonObject.optString("errMsg");

				} catch (ParseException e) {
					e.printStackTrace();
					System.out.println("doPost Exception......." + e);
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("doPost Exception......." + e);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);

			try {
				if (dialogL != null) {
					dialogL.dismiss();
				}
				// Success needs errNum "84", errFlag "0" and a message containing "Payment done".
				// With no reply, errNum stays null, so the else branch shows the change-card
				// dialog with an empty message.
				if ("84".equalsIgnoreCase(errNum) && errFlag.equalsIgnoreCase("0") && errMsg.contains("Payment done")) {
					rl_tip_layout.setVisibility(View.GONE);
					paymentdone.setClickable(true);
				} else {
					alertDialog("", errMsg);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * onPreExecute reads the tip on the UI thread. Text that is not a number is logged, and tipAmt
	 * keeps its previous value. The tip is then posted to updateApptFinal, and onPostExecute picks
	 * the next step by pay mode.
	 */
	class AddTipAmtInvoice extends AsyncTask<Void, Void, Void> {
		String jsonResponse;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				String amt = etTipAmt.getText().toString();
				if (!TextUtils.isEmpty(amt)) {
					tipAmt = Double.parseDouble(amt);
				} else {
					tipAmt = 0;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			String url = VariableConstants.BASE_URL + "updateApptFinal";

			Utility utility = new Utility();
			String curenttime = utility.getCurrentGmtTime();

			Map<String, String> kvPairs = new HashMap<String, String>();
			kvPairs.put("ent_pas_email", session.getLoginId());
			kvPairs.put("ent_appnt_dt", Singleton.getInstance().appoint_date);
			kvPairs.put("ent_sess_token", session.getSessionToken());
			kvPairs.put("ent_dev_id", session.getDeviceId());
			kvPairs.put("ent_driver_email", session.getDriverEmail());
			kvPairs.put("ent_tip", "" + tipAmt);
			// If the GMT time is empty, the appointment date is sent in its place.
			// BackgroundPayForBooking does the same.
			if(TextUtils.isEmpty(curenttime)){
			kvPairs.put("ent_date_time", Singleton.getInstance().appoint_date);
			}else{
			kvPairs.put("ent_date_time", curenttime);
			}
			Log.i("InvoiceVehicleActivity", "Add Tip amt kvpair : "+ kvPairs);
			HttpResponse httpResponse = null;
			try {
				httpResponse = Utility.doPost(url, kvPairs);

			} catch (ClientProtocolException e1) {
				Log.e("InvoiceVehicleActivity", "Add Tip amt ERROR : " + e1.toString());
			} catch (IOException e1) {
				Log.e("InvoiceVehicleActivity", "Add Tip amt ERROR : " + e1.toString());
			}

			if (httpResponse != null) {
				try {
					jsonResponse = EntityUtils.toString(httpResponse.getEntity());
					Log.i("InvoiceVehicleActivity","Add Tip amt Response : " + jsonResponse);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Cash always goes on to payForBooking. Card first checks the tip reply for a decline.
			// Every other mode submits the review.
			if (session.getPaymentMode().equalsIgnoreCase("Cash")) {
				backgroundPayForBooking = new BackgroundPayForBooking();
				backgroundPayForBooking.execute();

			}else if (session.getPaymentMode().equalsIgnoreCase("Card")) {
				try {
					JSONObject jsonObject=new JSONObject(jsonResponse);
					// A paymentType of "2" with a message2 containing "decline" shows the
					// change-card dialog, and payForBooking is not called.
					if (jsonObject.optString("paymentType").equalsIgnoreCase("2") && jsonObject.optString("message2").contains("decline")) {
						
						alertDialog("Error", jsonObject.optString("message2"));
					} else {
						backgroundPayForBooking = new BackgroundPayForBooking();
						backgroundPayForBooking.execute();

					}
				} catch(Exception e){
					// No readable reply to the tip: the booking is paid, as when no decline came back.
					e.printStackTrace();
					backgroundPayForBooking = new BackgroundPayForBooking();
					backgroundPayForBooking.execute();
				}
			}
			else {
				new BackgroundSubmitReview().execute();
			}
		}
	}
	/**
	 * Posts payForBooking with the actual amount (fare plus toll), the tip, the total and txanId.
	 * For cash and card the total is still the setInfo value: fare 10, toll 2 and tip 3 send 12.0,
	 * 3.0 and 12.0.
	 */
	class BackgroundPayForBooking extends AsyncTask<String, Void, String> {
		BackgroundPayForBooking() {
		}
		private String jsonResponse;
		DisputeResponse response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Uses the shared progressDialog created in intialize or by the review click, so
				// this task and the review task show and dismiss the same dialog.
				if (progressDialog != null) {
					progressDialog.setMessage("Loading...");
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			SessionManager session = new SessionManager(InvoiceVehicleActivity.this);
			String url = VariableConstants.BASE_URL + "payForBooking";

			Utility utility = new Utility();
			String curenttime = utility.getCurrentGmtTime();

			Map<String, String> kvPairs = new HashMap<String, String>();
			kvPairs.put("ent_sess_token", session.getSessionToken());
			kvPairs.put("ent_dev_id", session.getDeviceId());
			kvPairs.put("ent_appnt_dt",Singleton.getInstance().appoint_date);
			kvPairs.put("ent_actual_amount", "" + totalFareFromDriver);
			kvPairs.put("ent_tip_amount", "" + tipAmt);
			kvPairs.put("ent_total_amount", "" + totalAmountForSendToServer);
			if(TextUtils.isEmpty(curenttime)){
			kvPairs.put("ent_date_time", Singleton.getInstance().appoint_date);
			}else{
			kvPairs.put("ent_date_time", curenttime);
			}
			kvPairs.put("transaction_id", txanId);
			Log.e("InvoiceVehicleActivity","payForBooking kvpair : "+kvPairs);

			HttpResponse httpResponse = null;
			try {
				httpResponse = Utility.doPost(url, kvPairs);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (httpResponse != null) {
				try {
					jsonResponse = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.e("InvoiceVehicleActivity","payForBooking Response : "+jsonResponse);

			if (jsonResponse != null) {
				Gson gson = new Gson();
				response = gson.fromJson(jsonResponse,
						DisputeResponse.class);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// With no response, only the dialog is dismissed and the user stays on the invoice.
			// errFlag "0" resets state and goes home. errFlag "1" with errNum "102" opens the
			// change-card dialog. Any other error resets state, shows a toast and goes home
			// anyway.
			if (response != null) {
				if (response.getErrFlag().equals("0")) {
					session.storeAptDate(null);
					// The views are switched before finish so the rating layout shows during the
					// closing transition.
					paymentdone.setVisibility(View.VISIBLE);
					reviewdone.setVisibility(View.GONE);
					ratinglayout.setVisibility(View.VISIBLE);
					session.setPromoCodeId("0");
					session.storeBookingId("0");
					session.setInvoiceRaised(false);
					Singleton.getInstance().isPaymentDone = true;
					Singleton.getInstance().payment_type = "";
					Intent i = new Intent(InvoiceVehicleActivity.this,
							ResideMenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
					overridePendingTransition(
							R.anim.taxi_activity_open_scale,
							R.anim.taxi_activity_close_translate);
				} else {
					if (response.getErrFlag().equals("1") && response.getErrNum().equals("102")) {
						alertDialog("Error", response.getErrMsg());

					}else{
					session.storeAptDate(null);
					session.storeBookingId("0");
					session.setInvoiceRaised(false);
					Singleton.getInstance().isPaymentDone = true;
					Singleton.getInstance().payment_type = "";
					Log.e("InvoiceVehicleActivity","BackgroundPayForBooking payForBooking ERROR: "+response.getErrMsg());
					Toast.makeText(InvoiceVehicleActivity.this, "Error: "+response.getErrMsg(),Toast.LENGTH_SHORT).show();
					Intent i = new Intent(InvoiceVehicleActivity.this, ResideMenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
					overridePendingTransition(R.anim.taxi_activity_open_scale,R.anim.taxi_activity_close_translate);
					}
				}
			}
		}
	}
	/**
	 * onPreExecute copies the rating and review text on the UI thread. doInBackground casts the
	 * rating to int, so 4.5 stars are sent as 4.
	 */
	class BackgroundSubmitReview extends AsyncTask<String, Void, String> {
		private String TAG = null;
		BookAppointmentResponse response;
		float rating = 0.0f;
		String revi;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			rating = ratingBar.getRating();
			revi = review.getText().toString();

		}

		@Override
		protected String doInBackground(String... params) {
			SessionManager session = new SessionManager(context);

			String url = VariableConstants.BASE_URL + "updateSlaveReview";

			Utility utility = new Utility();
			String curenttime = utility.getCurrentGmtTime();

			Map<String, String> kvPairs = new HashMap<String, String>();
			kvPairs.put("ent_sess_token", session.getSessionToken());
			kvPairs.put("ent_dev_id", session.getDeviceId());
			// pass_email is the driver email that BackgroundGetInvoiceDetails copied into
			// Singleton from the session.
			kvPairs.put("ent_dri_email", Singleton.getInstance().pass_email);
			kvPairs.put("ent_appnt_dt", Singleton.getInstance().appoint_date);
			kvPairs.put("ent_rating_num", "" + (int) rating);
			if (revi != null) {
				kvPairs.put("ent_review_msg", revi);
			}
			kvPairs.put("ent_date_time", curenttime);
			Log.e("InvoiceVehicleActivity","kv pairs BackgroundSubmitReview" + kvPairs);
			HttpResponse httpResponse = null;
			try {
				httpResponse = Utility.doPost(url, kvPairs);

			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
				System.out.println("doPost Exception......." + e1);
			} catch (IOException e1) {
				e1.printStackTrace();
				System.out.println("doPost Exception......." + e1);
			}

			
			String jsonResponse = null;
			if (httpResponse != null) {
				try {
					jsonResponse = EntityUtils.toString(httpResponse.getEntity());
				} catch (ParseException e1) {
					e1.printStackTrace();
					System.out.println("doPost Exception......." + e1);
				} catch (IOException e1) {
					e1.printStackTrace();
					System.out.println("doPost Exception......." + e1);
				}
			}

			Log.e("InvoiceVehicleActivity","BackgroundSubmitReview Response : " + jsonResponse);
			if (jsonResponse != null) {
				Gson gson = new Gson();
				response = gson.fromJson(jsonResponse, BookAppointmentResponse.class);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(response!= null){
				// On success, modes other than PayU and PayPal clear the trip flags and go home.
				// For PayU and PayPal the activity stays open, and the payment result handles the
				// exit.
				if(response.getErrFlag().equals("0")){
					session.setPromoCodeId("0");
					if(!session.getPaymentMode().equalsIgnoreCase("Payu") && !session.getPaymentMode().equalsIgnoreCase("Paypal")){
						session.setDriverArrived(false);
						session.setTripBegin(false);
						session.setDriverOnWay(false);
						session.storeBookingId("0");
						Intent i = new Intent(context, ResideMenuActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						overridePendingTransition(R.anim.taxi_activity_open_scale, R.anim.taxi_activity_close_translate);
						finish();
					}
				}else{
					// On a failed review, cash and card fall back to payForBooking and PayU and
					// PayPal stay put. Any other mode simply finishes the activity.
					session.storeAptDate(null);
					Log.i("InvoiceVehicleActivity", "Payment Mode : " + session.getPaymentMode());
					if(session.getPaymentMode().equalsIgnoreCase("Cash") || session.getPaymentMode().equalsIgnoreCase("Card")){
						session.storeBookingId("0");
						session.setInvoiceRaised(false);
						backgroundPayForBooking = new BackgroundPayForBooking();
						backgroundPayForBooking.execute();
					}else if(session.getPaymentMode().equalsIgnoreCase("Payu") || session.getPaymentMode().equalsIgnoreCase("Paypal")){

					}else{
						finish();
					}

				}
			}
		}
	}
	/**
	 * Fetches the invoice from getAppointmentDetails and hands the raw JSON to setInfo, which also
	 * handles a null reply.
	 */
	class BackgroundGetInvoiceDetails extends
			AsyncTask<String, Void, String> {
		public InvoiceVehicleActivity activity;



		private String TAG = null;
		InvoiceResponse response;
		private String jsonResponse;
		String url;

		public BackgroundGetInvoiceDetails(InvoiceVehicleActivity activity) {
			this.activity = activity;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// An empty base URL cancels the task before it runs, so neither doInBackground nor
				// onPostExecute is called, and the activity finishes.
				if(TextUtils.isEmpty(VariableConstants.BASE_URL)){
					cancel(true);
					finish();
				}

				url = VariableConstants.BASE_URL + "getAppointmentDetails";

				// intialize always creates progressDialog, so this branch runs only if the field
				// is null. Otherwise the progress bar is the only loading indicator.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage("Loading...");
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			Utility utility = new Utility();
			String curenttime = utility.getCurrentGmtTime();

			// Copies the session's driver email and appointment date into Singleton. The review,
			// tip, pay and dispute requests all read these same values later.
			if (session.getDriverEmail() != null) {
				Singleton.getInstance().pass_email = session.getDriverEmail();
			}
			if (session.getAptDate() != null) {
				Singleton.getInstance().appoint_date = session.getAptDate();
			}

			Map<String, String> kvPairs = new HashMap<String, String>();
			kvPairs.put("ent_sess_token", session.getSessionToken());
			kvPairs.put("ent_dev_id", session.getDeviceId());
			kvPairs.put("ent_email", Singleton.getInstance().pass_email);
			kvPairs.put("ent_appnt_dt", Singleton.getInstance().appoint_date);
			kvPairs.put("ent_user_type", "2");
			kvPairs.put("ent_date_time", curenttime);
			System.out.println("Invoice getAppointmentDetails request : " + kvPairs.toString());

			HttpResponse httpResponse = null;
			try {
				httpResponse = Utility.doPost(url, kvPairs);

			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (httpResponse != null) {
				try {
					jsonResponse = EntityUtils.toString(httpResponse.getEntity());
					Log.i("InvoiceVehicleActivity","getAppointmentDetails response : " + jsonResponse.toString());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Returns the raw JSON, or null when the request or body read failed.
			return jsonResponse;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				// setInfo runs even for a null reply, so the progress bar is hidden and the
				// timeout toast is shown. Any exception from parsing is only logged.
				setInfo(jsonResponse);
			} catch (Exception ex) {
				Log.e("InvoiceVehicleActivity","getAppointmentDetails Response ERROR : "+ex.toString());
			}

		}
	}


}
