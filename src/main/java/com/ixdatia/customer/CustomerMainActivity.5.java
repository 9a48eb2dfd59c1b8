package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.Constant;
import com.ixdatia.utility.JsonPostRequestServices;
import com.ixdatia.utility.LocationHelper;
import com.ixdatia.utility.PayTmUtility;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity {

    JSONObject receivedObject = null;

    Handler driversAroundMeHandler = null;
    Handler getDriverLocationHandler = null;
    Handler getMyCurrentStatusHandler = null;
    Handler relocatePickupLocationPinHandler = null;
    TextView txtRemainingTimeUnit;
    TextView txtTimeremaied;
    com.pubnub.api.Pubnub pubnub = null;


    protected double distance = 0;
    boolean driverArrived = false;
    Dialog rideCompleteDialog = null;
    boolean isDriverLocationTimerStarted = false;
    /**
     * 5 * 60 * 1000 = 300000 ms, so the pickup pin is relocated 5 minutes after the timer is
     * switched on.
     */
    int relocatePickupToCurrentLocationTime = 5 * 60 * 1000;
    ImageButton btnRateDriver = null;
    ImageButton btnCancelDriverRating = null;
    RatingBar driverRatingBar = null;
    Button payByCashButton = null;
    Button payByPayTmButton = null;
    String payTmRideId = null;
    String payTmOrderId = null;


    Boolean isPaymentSuccessful = false;
    Boolean testPaytm = false;
    TextView payByTextView = null;
    TextView paidMessageLbl = null;

    Boolean isGetAutoCabWebserviceRunning = false;

    /**
     * Returns null when offline, when there is no ride, when the server gives no response, on
     * those error codes, or on any exception.
     */
    public JSONObject getDriverLocation() {
        JSONObject jsonObject = null;
        try {
            if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
                return null;
            }

            ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
            String strRideInfo = CommonUtility.getApplicationPreferences(getApplicationContext(), "rideInfo");
            // A null or "0" rideInfo means there is no active ride, so there is no driver to
            // locate.
            if (strRideInfo == null || strRideInfo.equals("0")) {
                return null;
            }
            JSONObject rideInfoObj = new JSONObject(strRideInfo);

            paramList.add(new BasicNameValuePair("driverId", rideInfoObj.getString("driverId")));
            jsonObject = JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this, paramList,
                    "ACB_getDriverLocation_new");
            if (jsonObject == null)
                return null;

            // Error codes 9999 and 999 make the method return null. Other error codes are returned
            // to the caller unchanged.
            if (jsonObject.has("errorcode")) {
                String strErrorCode = jsonObject.getString("errorcode");
                if (strErrorCode.equals("9999") || strErrorCode.equals("999")) {
                    return null;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * The result of getDistance is not used here; the ETA views are updated from inside
     * getDistance.
     */
    private class CalculateDistanceAsync extends AsyncTask<String, Void, String> {
        String srcLat;
        String srcLong;
        String destLat;
        String destLong;

        public CalculateDistanceAsync(String srcLat, String srcLong,
                                      String destLat, String destLong) {
            this.srcLat = srcLat;
            this.srcLong = srcLong;
            this.destLat = destLat;
            this.destLong = destLong;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            getDistance(srcLat, srcLong, destLat, destLong);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    public void calculatedistance(String srclat, String srclong,
                                  String destlat, String destlong) {

        // Precondition: all four coordinates are non-null, since equals is called on them. Empty
        // coordinates or no connection skip the request.
        if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)
                || srclat.equals("") || srclong.equals("") || destlat.equals("")
                || destlong.equals("")) {
            return;
        }
        new CalculateDistanceAsync(srclat, srclong, destlat, destlong).execute();
    }

    // Function to calculate distance between source and Destination
    public String getDistance(String srcLat, String srcLong, String destLat,
                              String destLong) {

        StringBuffer contentBuffer = new StringBuffer();
        HttpResponse response = null;
        boolean isNetSlow = false;
        JSONObject outputjsonObject = null;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            // 20 s connect timeout and 19 s read timeout. Hitting either counts as a slow network
            // below.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 19000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            HttpClient httpcl = new DefaultHttpClient(httpParameters);
            String url;
            String params = "origins=" + srcLat + "," + srcLong
                    + "&destinations=" + destLat + "," + destLong
                    + "&mode=driving&language=en-EN&sensor=false";

            url = "http://maps.googleapis.com/maps/api/distancematrix/json?" + params;
            HttpGet httpget = new HttpGet(url);
            response = httpcl.execute(httpget);
            HttpEntity result = response.getEntity();
            InputStream content = result.getContent();
            byte buf[] = new byte[5069];
            while (true) {
                int count = content.read(buf);
                if (count == -1) {
                    break;
                }
                contentBuffer.append(new String(buf, 0, count));
            }

            JSONObject jsonObject = new JSONObject(contentBuffer.toString());
            outputjsonObject = new JSONObject();

            if (jsonObject != null) {
                String status = jsonObject.getString("status");
                // REQUEST_DENIED and a failed element both give distance 0.0 and duration -1.0, so
                // callers can tell "no result" from a real zero. Any other top-level status leaves
                // the output as "{}".
                if (status.equals("REQUEST_DENIED")) {
                    outputjsonObject.put("distance", 0.0);
                    outputjsonObject.put("duration", -1.0);
                } else if (status.equals("OK")) {
                    JSONArray rows = jsonObject.getJSONArray("rows");
                    JSONObject individualRecord = rows.getJSONObject(0);
                    JSONArray jsonarrElements = individualRecord.getJSONArray("elements");
                    JSONObject distObj = jsonarrElements.getJSONObject(0);
                    String distCalStatus = distObj.getString("status");
                    // Example: an element with distance.value 5200 and duration.value 780 gives
                    // {"distance":5200,"duration":780,...}. In the Distance Matrix API these
                    // values are metres and seconds.
                    if (distCalStatus.equals("OK")) {
                        JSONObject totalDistance = distObj.getJSONObject("distance");
                        JSONObject totalDuration = distObj.getJSONObject("duration");
                        outputjsonObject.put("duration_text", totalDistance.get("text"));
                        outputjsonObject.put("distance", totalDistance.get("value"));
                        outputjsonObject.put("duration", totalDuration.get("value"));
                        outputjsonObject.put("duration_text", totalDuration.get("text"));

                        final String textDuration = totalDuration.getString("value");
                        // getDistance runs on the AsyncTask worker thread, so the views are
                        // updated through post on the UI thread.
                        txtTimeremaied.post(new Runnable() {
                            @Override
                            public void run() {
                                float time = Float.parseFloat(textDuration);
                                String durationMinutes = LocationHelper.getDurationMinutes(CustomerMainActivity.this,
                                        time);
                                // Once the driver has arrived, the ETA is shown as "0" whatever
                                // the computed duration.
                                if (driverArrived) {
                                    setEtaAfterRideAccept("0");
                                } else {
                                    setEtaAfterRideAccept(durationMinutes);
                                }

                                // Only exactly "1" takes the singular unit; "0" and larger values
                                // show "Minutes".
                                if (durationMinutes.equals("1")) {
                                    txtRemainingTimeUnit.setText("Minute");
                                } else {
                                    txtRemainingTimeUnit.setText("Minutes");
                                }

                            }
                        });

                    } else {
                        outputjsonObject.put("distance", 0.0);
                        outputjsonObject.put("duration", -1.0);
                    }
                }
            }
        } catch (ConnectTimeoutException ce) {
            ce.printStackTrace();
            isNetSlow = true;
        } catch (SocketTimeoutException se) {
            se.printStackTrace();
            isNetSlow = true;
        } catch (UnknownHostException ue) {
            ue.printStackTrace();
            isNetSlow = true;
        } catch (SocketException se) {
            se.printStackTrace();
            isNetSlow = true;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        JsonPostRequestServices.updateNetPerformance(isNetSlow);
        // Callers get "" on any failure and a JSON string otherwise.
        if (isNetSlow) {
            return "";
        } else {
            return outputjsonObject.toString();
        }
    }

    public void showCompletionAlert(String message, String title,
                                    final String rideid, final String fare, final String distance,
                                    final JSONObject receivedObject) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the rating and payment dialog is reached only through OK.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                createCompletionRatingAlert(rideid, fare, distance,
                        receivedObject);
                dialog.cancel();

            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    public void createCompletionRatingAlert(final String rideid,
                                            String fare, String distance, JSONObject receivedObject) {

        rideCompleteDialog = new Dialog(CustomerMainActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar);
        rideCompleteDialog.setContentView(R.layout.new_completeride_alert_layout);
        TextView fromStreetlbl = (TextView) rideCompleteDialog
                .findViewById(R.id.textView_fromstreet);
        TextView fromCitylbl = (TextView) rideCompleteDialog
                .findViewById(R.id.textView_fromcitystate);
        RelativeLayout generatedIdLayout = (RelativeLayout) rideCompleteDialog.findViewById(R.id.generatedIdLayout);
        generatedIdLayout.setVisibility(View.VISIBLE);

        if (receivedObject != null && receivedObject.has("generatedRideId")) {

            generatedIdLayout.setVisibility(View.VISIBLE);
            TextView txtGeneratedId = (TextView) rideCompleteDialog.findViewById(R.id.txtGeneratedId);
            try {
                txtGeneratedId.setText(getResources().getString(R.string.ride_id) + " " + receivedObject.getString("generatedRideId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            generatedIdLayout.setVisibility(View.GONE);
        }

        TextView toStreetlbl = (TextView) rideCompleteDialog
                .findViewById(R.id.textView_tostreet);
        TextView toCitylbl = (TextView) rideCompleteDialog
                .findViewById(R.id.textView_tocitystate);
        TextView timelbl = (TextView) rideCompleteDialog
                .findViewById(R.id.txtTime);
        TextView distancelbl = (TextView) rideCompleteDialog
                .findViewById(R.id.txtDistance);
        TextView farelbl = (TextView) rideCompleteDialog
                .findViewById(R.id.txtFare);
        payByTextView = (TextView) rideCompleteDialog.findViewById(R.id.payByTextView);
        paidMessageLbl = (TextView) rideCompleteDialog.findViewById(R.id.paidMessageLbl);

        farelbl.setText(Html.fromHtml(fare));
        distancelbl.setText(distance);

        btnRateDriver = (ImageButton) rideCompleteDialog.findViewById(R.id.btnRateDrive);
        btnCancelDriverRating = (ImageButton) rideCompleteDialog.findViewById(R.id.btnCancel);
        driverRatingBar = (RatingBar) rideCompleteDialog.findViewById(R.id.ratingBar1);
        payByCashButton = (Button) rideCompleteDialog.findViewById(R.id.payByCashButton);
        payByPayTmButton = (Button) rideCompleteDialog.findViewById(R.id.payByPayTmButton);

        // Rating stays disabled at alpha 0.6 until the bar is above 0, so a zero rating cannot be
        // posted.
        btnRateDriver.setEnabled(false);
        CommonUtility.setButtonAlpha(btnRateDriver, 0.6f);
        driverRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                if (rating > 0) {
                    btnRateDriver.setEnabled(true);
                    CommonUtility.setButtonAlpha(btnRateDriver, 1.0f);
                } else {
                    btnRateDriver.setEnabled(false);
                    CommonUtility.setButtonAlpha(btnRateDriver, 0.6f);
                }
            }
        });
        // set custom fonts
        CommonUtility.setFont(rideCompleteDialog.findViewById(R.id.textView_from), CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(rideCompleteDialog.findViewById(R.id.textView_to), CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(fromStreetlbl, CustomerMainActivity.this, "HelveticaNeue.ttf");
        CommonUtility.setFont(fromCitylbl, CustomerMainActivity.this, "HelveticaNeue.ttf");
        CommonUtility.setFont(toStreetlbl, CustomerMainActivity.this, "HelveticaNeue.ttf");
        CommonUtility.setFont(toCitylbl, CustomerMainActivity.this, "HelveticaNeue.ttf");
        CommonUtility.setFont(timelbl, CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(distancelbl, CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(farelbl, CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(rideCompleteDialog.findViewById(R.id.thank_textView), CustomerMainActivity.this, "Helvetica Bold.ttf");
        CommonUtility.setFont(payByTextView, CustomerMainActivity.this, "Helvetica Bold.ttf");

        String srcStreetStr = CommonUtility.getStringFromJsonObject(receivedObject, "srcStreet");
        String srcCityStr = CommonUtility.getStringFromJsonObject(receivedObject, "srcCity");
        // Address parts that were null show up as "null" text; both forms are removed before
        // display.
        srcStreetStr = srcStreetStr.replace(", null", "");
        srcStreetStr = srcStreetStr.replace(" null", "");

        fromStreetlbl.setText(srcStreetStr);

        String destStreetStr = CommonUtility.getStringFromJsonObject(receivedObject, "destStreet");
        String destCityStr = CommonUtility.getStringFromJsonObject(receivedObject, "destCity");
        String destStateStr = CommonUtility.getStringFromJsonObject(receivedObject, "destState");
        destStreetStr = destStreetStr.replace(", null", "");
        destStreetStr = destStreetStr.replace(" null", "");
        toStreetlbl.setText(destStreetStr);
        toCitylbl.setText(destCityStr + ", " + destStateStr);

        fromCitylbl.setText(srcCityStr + ", " + destStateStr);

        // The time shown is when the dialog is built, not a time taken from the ride data.
        Date date = new Date();
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
        String rideTime = sdfTime.format(date);

        timelbl.setText(rideTime);

        btnRateDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating float is sent as text, e.g. 4.0 becomes "4.0".
                postDriverRating(rideid, "" + driverRatingBar.getRating());
                CommonUtility.dismissDialog(rideCompleteDialog);
                // The field is cleared after dismissing so other code can see that no completion
                // dialog is open.
                rideCompleteDialog = null;
            }
        });
        btnCancelDriverRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtility.dismissDialog(rideCompleteDialog);
                rideCompleteDialog = null;
            }
        });

        payByCashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
                    return;
                }
                // Hidden buttons are ignored so a stale click cannot record a payment.
                if (payByCashButton.getVisibility() == View.GONE) {
                    return;
                }
                // The payment is marked completed locally before the server call; the server entry
                // is still sent as "Pending".
                CommonUtility.setApplicationPreferences(CustomerMainActivity.this.getApplicationContext(),
                        "isPaymentCompleted", "true");
                isPaymentSuccessful = false;
                // Any PayTm transaction pending for this ride is dropped once cash is chosen, and
                // the order id is cleared with it.
                PayTmUtility.removeCurrentPendingTransactions(payTmRideId);
                paidMessageLbl.setText("You have paid by Cash");
                enableRatingButtons(true);
                payTmOrderId = null;

                JSONObject paymentInfoObj = new JSONObject();
                try {
                    paymentInfoObj.put("rideId", payTmRideId);
                    paymentInfoObj.put("paymentMode", "Cash");
                    paymentInfoObj.put("paymentStatus", "Pending");
                    PayTmUtility.updateCashObjectByRideId(payTmRideId, paymentInfoObj);

                    new UpdatePaymentStatusAsync(true, payTmRideId,
                            null, "Cash").execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        payByPayTmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtility.isConnectingToInternet(CustomerMainActivity.this)) {
                    return;
                }
                if (payByPayTmButton.getVisibility() == View.GONE) {
                    return;
                }
                // PayTm proceeds only while both payment choices are still visible.
                if (payByCashButton.getVisibility() == View.GONE) {
                    return;
                }
                isPaymentSuccessful = false;
                PayTmUtility.removeCurrentPendingTransactions(payTmRideId);
                // Payment buttons are disabled so a second tap cannot start another request.
                enablePaymentButtons(false);
                payTmOrderId = null;

                new UpdatePaymentStatusAsync(true, payTmRideId,
                        null, "PayTm").execute();
            }
        });


        rideCompleteDialog.setCancelable(false);
        rideCompleteDialog.show();

        // The order id is cleared for each new completion dialog, so no earlier order carries
        // over.
        payTmOrderId = null;

        String amount = CommonUtility.getStringFromJsonObject(receivedObject, "amount");
        // The test flag forces the fare to 2 and shows that value in the fare label.
        if (testPaytm) {
            amount = "2";
            farelbl.setText("" + amount);
        }
        paidMessageLbl.setText("");
        // A zero fare needs no payment, so rating is enabled at once. Any other amount keeps
        // rating disabled until a payment choice enables it. A non-numeric amount makes parseFloat
        // throw.
        if (amount != null && Float.parseFloat(amount) == 0) {
            enableRatingButtons(true);
        } else {
            enableRatingButtons(false);
        }
        // Kept on the activity so later payment handling can read this ride's data.
        this.receivedObject = receivedObject;
    }

    public void postDriverRating(final String rideid, final String rating) {

        // The rating is posted on a separate thread so the network call does not block the UI; its
        // response is not read.
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
                        "ui_action", "button_press", "Driver Rating");
                ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("rating", rating));
                paramList.add(new BasicNameValuePair("reasonForCancel", ""));
                paramList.add(new BasicNameValuePair("rideId", rideid));
                paramList.add(new BasicNameValuePair("userType", "1"));
                paramList.add(new BasicNameValuePair("email", CommonUtility.getApplicationPreferences(getApplicationContext(),
                        "email")));

                JsonPostRequestServices.getDataWithURL(CustomerMainActivity.this,
                        paramList, "ACB_setCustRating");
            }
        });
        thr.start();

    }

    public void onOffDriversTimer(boolean isTimerOn) {
        if (isTimerOn) {
            // Clearing the shared marker makes the next trace draw a new driver marker.
            AutocabUtility.driverMarker = null;
            // Removing before postDelayed keeps at most one pending copy of each runnable, however
            // often the timer is switched on.
            getDriverLocationHandler
                    .removeCallbacks(runnableDriverLocationTracing);
            driversAroundMeHandler.removeCallbacks(runnableDriversArroundMe);
            isGetAutoCabWebserviceRunning = false;
            driversAroundMeHandler.postDelayed(runnableDriversArroundMe,
                    30000L);
            return;
        }
        driversAroundMeHandler.removeCallbacks(runnableDriversArroundMe);
        // Tracing starts only once. The flag stays true until other code resets it, so later calls
        // only stop the drivers-around poll.
        if (!isDriverLocationTimerStarted) {
            getDriverLocationHandler
                    .removeCallbacks(runnableDriverLocationTracing);

            String etaRideIdStr = CommonUtility.getApplicationPreferences(CustomerMainActivity.this,
                    "etaRideId");
            // Precondition: the "etaRideId" preference must hold an integer, or parseInt throws
            // here.
            int etaRideId = Integer.parseInt(etaRideIdStr);

            String strRideId = AutocabUtility.getValueFromRideInfo(CustomerMainActivity.this, "rideId");
            // With no rideId in rideInfo, rId stays 0 and is compared against the stored ETA ride
            // id as is.
            int rId = 0;
            if (strRideId != null) {
                rId = Integer.parseInt(strRideId);
            }
            // A ride whose id differs from the stored ETA ride waits 30 s before the first trace;
            // the matching ride is traced at once.
            if (rId != etaRideId) {
                getDriverLocationHandler.postDelayed(
                        runnableDriverLocationTracing,
                        30000L);
            } else {
                Log.d("paytm_test", "called runnableDriverLocationTracing, rId " + rId +
                        ", etaRideId " + etaRideId + ", strRideId " + strRideId);
                isDriverLocationTimerStarted = true;
                getDriverLocationHandler.post(runnableDriverLocationTracing);
            }
            isDriverLocationTimerStarted = true;
        }
    }

    public void onOffGetCurrentStatusTimer(boolean isTimerOn, boolean checkIsRunningRide) {
        // Read before the branches. When checkIsRunningRide is true, polling continues only while
        // this preference equals "true"; a null value would throw on equals.
        String strCurrentStatusEnable = CommonUtility.getApplicationPreferences(getApplicationContext(), "isRideRunning");
        if (!isTimerOn) {
            getMyCurrentStatusHandler.removeCallbacks(runnableGetCurrentStatus);
            return;
        }

        // Without the running-ride check, the ride is marked running first, so later checked calls
        // keep polling every 20 s.
        if (!checkIsRunningRide) {
            CommonUtility.setApplicationPreferences(
                    getApplicationContext(),
                    "isRideRunning", "true");
            getMyCurrentStatusHandler.removeCallbacks(runnableGetCurrentStatus);
            getMyCurrentStatusHandler.postDelayed(runnableGetCurrentStatus,
                    20000L);
            return;
        }
        if (strCurrentStatusEnable.equals("true")) {
            getMyCurrentStatusHandler
                    .removeCallbacks(runnableGetCurrentStatus);
            getMyCurrentStatusHandler.postDelayed(runnableGetCurrentStatus,
                    20000L);
        } else {
            getMyCurrentStatusHandler
                    .removeCallbacks(runnableGetCurrentStatus);
        }
    }

    public void onOffRelocatePickupLocationTimer(boolean isTimerOn) {
        if (isTimerOn) {
            relocatePickupLocationPinHandler
                    .removeCallbacks(runnableRelocatePickupLocation);
            // Removed before posting so switching on twice leaves a single pending relocation.
            relocatePickupLocationPinHandler.postDelayed(
                    runnableRelocatePickupLocation,
                    relocatePickupToCurrentLocationTime);
            return;
        }

        relocatePickupLocationPinHandler
                .removeCallbacks(runnableRelocatePickupLocation);
    }

    private void startPubnubService() {
        // The existing Pubnub instance is kept across calls; only the alarm is rescheduled each
        // time.
        if (pubnub == null) {
            pubnub = new com.pubnub.api.Pubnub(Constant.PUBNUB_PUB_KEY, Constant.PUBNUB_SUB_KEY, "", false);
        }
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, PubnubAlarm.class);
        // Request code 4565 with FLAG_CANCEL_CURRENT replaces any earlier alarm intent for
        // PubnubAlarm, so repeated calls reschedule one alarm instead of stacking several.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 4565, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first broadcast fires immediately, then repeats every 1000 * 60 * 5 = 300000 ms (5
        // minutes). RTC_WAKEUP wakes the device for it.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60 * 5, pendingIntent);
    }
}
