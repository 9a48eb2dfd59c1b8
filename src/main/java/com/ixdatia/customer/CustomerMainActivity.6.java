package com.ixdatia.customer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ixdatia.model.Vehicle;
import com.ixdatia.utility.AutocabUtility;
import com.ixdatia.utility.CommonUtility;
import com.ixdatia.utility.LocationHelper;
import com.ixdatia.utility.PromoNFareUtility;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.socialize.ShareUtils;
import com.socialize.api.action.ShareType;
import com.socialize.api.action.share.SocialNetworkDialogListener;
import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;
import com.socialize.networks.PostData;
import com.socialize.networks.SocialNetwork;
import com.socialize.ui.share.DialogFlowController;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CustomerMainActivity extends FragmentActivity {
    public static Handler netPerformanceHandler;

    public static Marker pickupMarker = null;
    public static ArrayList<Vehicle> vehicleArrayList = null;

    private int rideType = 1;
    private RelativeLayout rLayout_confirm = null;
    private RelativeLayout rLayout_waiting = null;
    private ImageButton btnCancelRide_confirm = null;
    public static PopupAdapter popupAdapter;
    ImageView img_netupdate;
    TextView txtRewards;
    CountDownTimer rideWaitingCountDownTimer;
    ProgressBar rideWaitingProgressBar;
    Boolean isRideWaitingProgressStarted;
    ImageButton autocompleteCancelButton;
    SimpleSideDrawer slide_me;
    Handler getDriverLocationHandler = null;
    ImageButton btnSetting = null;
    com.pubnub.api.Pubnub pubnub = null;

    String vehicleName;
    private GoogleMap mMap;
    TextView txtTimeremaied;
    InstantAutoComplete autoCompView = null;
    boolean isCurrentLocationSamePickupLocation = true;
    TextView rideStatusTextView = null;
    AlertDialog overrideAddressAlertDialog = null;
    Dialog rideCompleteDialog = null;
    Boolean isRetryRidePopupDisplayed = false;
    ProgressDialog updateLocationProgressDialog = null;
    Dialog driver_rejected_alert = null;
    String payTmRideId = null;
    Boolean isPushMessageDisplayed = true;

    private void stopPubnubService() {
        stopService(new Intent(this, PubnubService.class));
        killService();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, PubnubAlarm.class);
        // Request code 4565 and the PubnubAlarm intent must match those used when the alarm was
        // set, or neither cancel call finds it; FLAG_UPDATE_CURRENT returns the existing
        // PendingIntent when one matches.
        PendingIntent pi = PendingIntent.getActivity(this, 4565, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancels both the PendingIntent itself and any alarm still holding it, so the alarm
        // cannot fire the activity again.
        pi.cancel();
        am.cancel(pi);

        // Unsubscribes from the channel name kept in preferences, then drops the client so a
        // second call does nothing here.
        if (pubnub != null) {
            String channel_name = CommonUtility.getApplicationPreferences(
                    getApplicationContext(), "channel_name");
            pubnub.unsubscribe(channel_name);
            pubnub = null;
        }

    }

    private void showRideForRequestProgress() {
        // Starts at most one timer; hideRideForRequestProgress cancels any earlier one before the
        // bar is reset to 0.
        if (isRideWaitingProgressStarted == false) {
            hideRideForRequestProgress();
            rideWaitingProgressBar.setProgress(0);
            isRideWaitingProgressStarted = true;
            // Runs for 60 s with one tick per second, so the bar runs from 0 to 60 to match
            // seconds waited.
            rideWaitingCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The cast applies before the division; with 45000 ms left this gives 60 - 45
                    // = 15.
                    rideWaitingProgressBar
                            .setProgress(60 - (int) millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    rideWaitingProgressBar.setProgress(60);
                    // Restarting on finish makes the bar loop every 60 s until
                    // hideRideForRequestProgress cancels the timer.
                    rideWaitingCountDownTimer.start();
                }
            }.start();
        }
    }

    private void hideRideForRequestProgress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Clearing the flag lets the next showRideForRequestProgress create a fresh timer.
                isRideWaitingProgressStarted = false;
                if (rideWaitingCountDownTimer != null) {
                    rideWaitingCountDownTimer.cancel();
                }
            }
        });
    }

    public void showSettingImageOnSettingButton() {
        btnSetting.setBackgroundResource(R.drawable.setting_btn);
    }

    public void showForwardImageOnSettingButton() {
        btnSetting.setBackgroundResource(R.drawable.forward_btn);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        logFlurryEvent();

    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean isFinishing() {
        return super.isFinishing();
    }

    public void playAlertSound() {
        AutocabUtility.playAlertSound(getApplicationContext());
    }

    /**
     * Only zooms when the map is zoomed out below level 12, and then sets level 15. When "srcLong"
     * is stored as anything other than "0", it centres on the current location; otherwise it keeps
     * the current camera target.
     */
    public void setDefaultMapZoom() {
        if (!CommonUtility.getApplicationPreferences(getApplicationContext(),
                "srcLong").equals("0")) {

            LatLng currentLatLng = AutocabUtility
                    .getCurrentLocationLatLong(getApplicationContext());

            if (mMap != null && mMap.getCameraPosition().zoom < 12) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng,
                        15));
            }
        } else {
            if (mMap != null && mMap.getCameraPosition().zoom < 12) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        mMap.getCameraPosition().target, 15));
            }
        }
    }


    private void initNetPerformanceHandler() {
        // Assigned to a static field so other classes can post to it. msg.what 1 shows the green
        // bulb, 2 shows the red bulb, and any other value is ignored. The no-argument Handler
        // binds to the looper of the thread that calls this method.
        netPerformanceHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        img_netupdate.setImageResource(R.drawable.green_bulb);
                        break;

                    case 2:
                        img_netupdate.setImageResource(R.drawable.red_bulb);
                        break;

                    default:
                        break;
                }

            }

        };

    }


    /**
     * Handles a ride-complete message. The full completion flow runs at most once per ride, and
     * the payment flag is only re-read from the message while the stored flag is still false.
     */
    public void rideCompletePubnub(JSONObject receivedObject) {
        Boolean isPaymentCompleted = false;

        try {
            String rideid = receivedObject.getString("rideId");
            isPaymentCompleted = CommonUtility.getBoolValueFromPreference(this,
                    "isPaymentCompleted");

            String paymentStatus = CommonUtility.getStringFromJsonObject(
                    receivedObject, "paymentStatus");
            String paymentMethod = CommonUtility.getStringFromJsonObject(
                    receivedObject, "paymentMethod");

            Log.e("paytm_test", "receivedObject " + receivedObject.toString());

            // A missing or empty status counts as "Pending", so it is stored as not paid.
            if (paymentStatus.equals("")) {
                paymentStatus = "Pending";
            }
            if (paymentMethod.equals("")) {
            }

            if (isPaymentCompleted == false) {
                // Only "Success" or "TXN_SUCCESS", in any case, mark the payment as completed.
                if (paymentStatus.equalsIgnoreCase("Success")
                        || paymentStatus.equalsIgnoreCase("TXN_SUCCESS")) {
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "isPaymentCompleted",
                            "true");
                    isPaymentCompleted = true;
                } else {
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "isPaymentCompleted",
                            "false");
                    isPaymentCompleted = false;

                }
            }
            // && binds tighter than ||. This branch runs when the rating dialog is already
            // showing, or when evaluatePubnubData returns true and payment is completed. It only
            // resets the timers and the confirm panel.
            if ((rideCompleteDialog != null && rideCompleteDialog.isShowing())
                    || AutocabUtility.evaluatePubnubData(
                    getApplicationContext(), "rideComplete", rideid)
                    && isPaymentCompleted == true) {
                if (!AutocabUtility.isRideRunning(getApplicationContext())) {
                    onOffDriversTimer(true);
                    onOffGetCurrentStatusTimer(false, false);
                    rLayout_confirm.setVisibility(RelativeLayout.GONE);

                }
            } else {
                AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
                        "ride", "ride_event", "Ride Completed");

                onOffDriversTimer(true);
                onOffGetCurrentStatusTimer(false, false);
                // set ride status
                rideStatusTextView.setText("RS:0,"
                        + AutocabUtility
                        .getCurrentMinuteSecond(getApplicationContext()));

                CommonUtility.setApplicationPreferences(
                        getApplicationContext(), "isRideStarted", "false");
                CommonUtility.setApplicationPreferences(
                        getApplicationContext(), "isRideRunning", "false");
                playAlertSound();
                hideRideForRequestProgress();
                autoCompView
                        .setEnabled(true);
                enablePickBtns(true);
                btnCancelRide_confirm.setEnabled(true);

                // clear all waiting, confirm entries
                rLayout_confirm.setVisibility(RelativeLayout.GONE);
                rLayout_waiting.setVisibility(RelativeLayout.GONE);
                autoCompView
                        .setEnabled(true);

                // Both keys are read with getString, so a missing key throws here. The outer catch
                // then skips everything below, including the rating dialog and stopPubnubService.
                String strDisntace = receivedObject.getString("distanceOfRide");
                String strFare = receivedObject.getString("fare");

                createCompletionRatingAlert(rideid, strFare, strDisntace,
                        receivedObject);

                btnCancelRide_confirm.setEnabled(true);

                btnCancelRide_confirm
                        .setBackgroundResource(R.drawable.cancelride_active);

                LocationHelper.savelastPickuplocationOnLocal(getApplicationContext(),
                        receivedObject);

                moveToCurrentLocation_new();

                // Resets the stored ride info to "0" after the last-pickup location has been saved
                // from the message.
                CommonUtility.setApplicationPreferences(CustomerMainActivity.this, "rideInfo","0");

                payTmRideId = rideid;

                CallPayTmStatusApiAsync asyncTask = new CallPayTmStatusApiAsync(
                        true);
                asyncTask.execute(new String[0]);

                // Clears the reward before the delayed refresh, so the old value is not shown in
                // the meantime.
                PromoNFareUtility.setReward(null);
                txtRewards.setText("");

                // The reward lookup starts 3000 ms after completion, not at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GetCustomerRewardAsync rewardAsync = new GetCustomerRewardAsync(
                                false);
                        rewardAsync.execute(new String[0]);

                    }
                }, 3000);

                // The subscription is stopped only after all completion work above has been done.
                stopPubnubService();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the message sent when every driver rejected the request. When evaluatePubnubData
     * returns true, it only marks the ride as not running and stops the status timer.
     */
    public void allDriverRejectedPubnub(JSONObject receivedObject) {
        try {

            String rideid = receivedObject.getString("rideId");
            if (AutocabUtility.evaluatePubnubData(getApplicationContext(),
                    "allDriverRrejected", rideid)) {
                CommonUtility.setApplicationPreferences(
                        getApplicationContext(), "isRideRunning", "false");

                onOffGetCurrentStatusTimer(false, false);
            } else {
                AutocabUtility.sendEventToGoogleAnalytics(CustomerMainActivity.this, "Map View",
                        "ride", "ride_event", "Ride Rejected");

                playAlertSound();
                hideRideForRequestProgress();
                createDriverRejectedAlert();

                // Falls back to the stored ride info when the message carries no pickup
                // coordinates.
                if (receivedObject == null
                        || receivedObject != null
                        && !receivedObject.has("srcLat")) {
                    receivedObject = AutocabUtility
                            .getRideInfoJsonObject(getApplicationContext());

                }
                // Restores the rejected ride's pickup, meaning the address text and the pickUpLat
                // and pickUpLong preferences. It then moves the camera there and keeps the current
                // zoom.
                if (receivedObject != null && receivedObject.has("srcLat")) {
                    // Stops driver tracking so it does not move the map away from the restored
                    // pickup.
                    getDriverLocationHandler
                            .removeCallbacks(runnableDriverLocationTracing);
                    CommonUtility.setAutoCompleteText(CustomerMainActivity.this,
                            autoCompView, CommonUtility
                                    .getStringFromJsonObject(receivedObject,
                                            "srcStreet"));

                    isCurrentLocationSamePickupLocation = false;
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "pickUpLat",
                            CommonUtility.getStringFromJsonObject(
                                    receivedObject, "srcLat"));
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "pickUpLong",
                            CommonUtility.getStringFromJsonObject(
                                    receivedObject, "srcLong"));

                    AutocabUtility.setDriverPositionOnMap(
                            getApplicationContext(), mMap, "", "", null,
                            vehicleArrayList);
                    Log.d("setDriverPositionOnMap",
                            "setDriverPositionOnMap "
                                    + Thread.currentThread().getStackTrace()[2]
                                    .getLineNumber());

                    Log.d("animateCamera",
                            "animateCamera "
                                    + CommonUtility.getStringFromJsonObject(
                                    receivedObject, "srcLat")
                                    + ","
                                    + CommonUtility.getStringFromJsonObject(
                                    receivedObject, "srcLong")
                                    + "  "
                                    + Thread.currentThread().getStackTrace()[2]
                                    .getLineNumber());

                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            AutocabUtility
                                    .getPickupLocationLatLong(getApplicationContext()),
                            mMap.getCameraPosition().zoom));

                }
                rideStatusTextView.setText("RS:PRRejected,"
                        + AutocabUtility
                        .getCurrentMinuteSecond(getApplicationContext()));

                stopPubnubService();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process, not just this activity, which also drops every static
        // field.
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
    }

    /**
     * Builds the dialog that offers to retry a rejected ride. It cannot be dismissed by back or
     * outside taps, so the user must retry or close.
     */
    public void createDriverRejectedAlert() {
        driver_rejected_alert = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        driver_rejected_alert.setContentView(R.layout.driver_rejected_alert_layout);
        ImageButton btnRetryRideRequest = (ImageButton) driver_rejected_alert
                .findViewById(R.id.btnRetryRideRequest);
        ImageButton closeImageButton = (ImageButton) driver_rejected_alert
                .findViewById(R.id.closeImageButton);

        btnRetryRideRequest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CommonUtility.dismissDialog(driver_rejected_alert);

                // get ride type and vehicle object based on ridetype set
                // in pick location button
                String rideTypeStr = CommonUtility
                        .getApplicationPreferences(getApplicationContext(),
                                "int_requestType");

                // A stored "int_requestType" of "0" means there is no ride type to retry, so the
                // ride is cancelled.
                if (rideTypeStr.equals("0") == false) {

                    // Throws NumberFormatException if the stored value is not an integer.
                    rideType = Integer.parseInt(rideTypeStr);
                    CommonUtility.setApplicationPreferences(
                            getApplicationContext(), "isRideRunning", "false");

                    Log.d("push", "rideType " + rideType + ", vehicleArrayList "
                            + vehicleArrayList);

                    for (Vehicle vehicle : vehicleArrayList) {
                        Log.d("push", "vehicleInfo " + vehicle.getVehicleType()
                                + ", vehicleid " + vehicle.getVehicleID());
                    }

                    Vehicle vehicle = AutocabUtility
                            .getVehicleObjectByVehicleId(vehicleArrayList, ""
                                    + rideType);

                    // When no vehicle matches the ride type, the dialog is already gone and no
                    // request is sent.
                    if (vehicle != null) {
                        vehicleName = vehicle.getVehicleType();
                        requestForRideByRideType(vehicle);
                    }

                } else {
                    cancelRide();

                }

            }
        });

        closeImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the close path resets this flag; retry leaves it true.
                isRetryRidePopupDisplayed = false;
                CommonUtility.dismissDialog(driver_rejected_alert);
                cancelRide();

            }
        });

        driver_rejected_alert.setCancelable(false);
        driver_rejected_alert.show();
        isRetryRidePopupDisplayed = true;

    }

    void hideRideWaitingScreen() {
        hideRideForRequestProgress();
        enablePickBtns(true);
    }

    void sendContactEmail(String currentAddress) {


        // Construct an intent as normal
        Intent email = new Intent(Intent.ACTION_SEND);

        if (email != null && Intent.EXTRA_EMAIL != null) {

            AutocabUtility.sendEventToGoogleAnalytics(
                    CustomerMainActivity.this, "Map View",
                    "ui_action", "button_press",
                    "Contact Us");
            // Then set the content /recipient etc.
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@rides.example"});
            email.setType("message/rfc822");

            startActivity(Intent.createChooser(email,
                    "Choose an Email client :"));
        } else {
            CommonUtility.ShowAlertWithMessageInUI(CustomerMainActivity.this,
                    "Alert", "Email is not working.");
        }
    }


    /**
     * Google Maps renders an info window once as an image. Hiding and re-showing it makes it
     * redraw with the emptied address.
     */
    void emptyPickupAddress() {
        if (autoCompView != null) {
            autoCompView.setText("");
        }

        if (pickupMarker != null) {
            pickupMarker.hideInfoWindow();
            if (popupAdapter != null) {
                popupAdapter.addressStr = "";
            }

            pickupMarker.showInfoWindow();
        }
    }

    void movePinToPickupLocation() {
        if (pickupMarker != null && mMap != null) {
            LatLng pickupLatLng = AutocabUtility
                    .getPickupLocationLatLong(this);

            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLatLng,
                    mMap.getCameraPosition().zoom));
            // Hidden and re-shown so the info window redraws at the new marker position.
            pickupMarker.hideInfoWindow();
            pickupMarker.setPosition(pickupLatLng);
            pickupMarker.showInfoWindow();
        }

    }

    void showCurrentLocationProgressDialog() {
        // Creates a dialog only when push messages are allowed and none is showing, so dialogs
        // never stack.
        if (isPushMessageDisplayed) {
            if (updateLocationProgressDialog == null
                    || (updateLocationProgressDialog != null && !updateLocationProgressDialog
                    .isShowing())) {

                updateLocationProgressDialog = CommonUtility
                        .createProgressDialog(this);
            }
        }
    }

    void dismissCurrentLocationProgressDialog() {
        CommonUtility.dismissDialog(updateLocationProgressDialog);
        // Set to null so the next show call creates a new dialog.
        updateLocationProgressDialog = null;
    }

    void processSearchText(String searchText) {
        // Text that is null or only whitespace is ignored, and the keyboard stays open.
        if (searchText != null && !searchText.trim().equals("")) {
            autocompleteCancelButton.setVisibility(View.GONE);
            btnSetting.setEnabled(true);

            InputMethodManager imm = (InputMethodManager) autoCompView
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
            try {
                // Wrapped so a failure while closing the dropdown does not stop the address lookup
                // below.
                autoCompView.dismissDropDown();
            } catch (Exception e) {
                e.printStackTrace();
            }

            GetLatLongByAddressAsync asyncTask = new GetLatLongByAddressAsync(
                    true, autoCompView.getText().toString());
            asyncTask.execute(new String[0]);
        }
    }

    void askAddressToOverride(final String strString) {

        // When location updates are not allowed, the address is applied straight away without
        // asking.
        if (!AutocabUtility
                .allowLocationUpdate(CustomerMainActivity.this)) {
            popupAdapter.addressStr = strString;
            LatLng latlng = AutocabUtility
                    .getPickupLocationLatLong(getApplicationContext());
            addPickupMarkerInGoogleMap(latlng);

            CommonUtility.setAutoCompleteText(CustomerMainActivity.this,
                    autoCompView, strString);

        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    CustomerMainActivity.this);
            alertDialogBuilder.setTitle("");
            // The popup address is set before the user answers; Continue only updates the search
            // field.
            popupAdapter.addressStr = strString;

            // Re-shows the window only if it was already open, to refresh its text.
            if (pickupMarker != null && pickupMarker.isInfoWindowShown()) {
                pickupMarker.showInfoWindow();
            }

            // set dialog message
            alertDialogBuilder
                    .setMessage(
                            "Do you want to set following address as pickup address?"
                                    + "\n" + "'" + strString + "'")
                    .setCancelable(false)
                    .setPositiveButton("Continue",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    CommonUtility.setAutoCompleteText(
                                            CustomerMainActivity.this,
                                            autoCompView, strString);

                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            }).setTitle("Address");

            overrideAddressAlertDialog = alertDialogBuilder.create();
            // show alert
            overrideAddressAlertDialog.show();

            // Starts right after the dialog is shown and does not wait for the user's answer.
            GetAutoCabAsync asyncTask = new GetAutoCabAsync(false,0);
            asyncTask.execute(new String[0]);
        }

    }

    void shareApp(final String promoText) {
        slide_me.closeRightSide();
        enableDisbaleSettingButtons(false);
        String titleTextTemp = "I recommend using CityRide for hailing autorickshaws.";

        // A non-empty promo replaces the default title and is followed by two newlines.
        if (!promoText.equals("")) {
            titleTextTemp = promoText + "\n" + "\n";
        }

        final String titleText = titleTextTemp;

        Log.d("dragdemo", "titleText " + titleText);
        Entity entity = Entity.newInstance("http://rides.example", titleText);

        entity.setType("text");

        JSONObject metaData = new JSONObject();
        try {
            // set the title and description to override facebook action values
            metaData.put("szsd_title", "I recommend using CityRide for hailing autorickshaws.");
            metaData.put("szsd_description", promoText);

            // Set meta data string
            entity.setMetaData(metaData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Show the dialog, entity will be propagated to post data
        ShareUtils.showShareDialog(this, entity, new SocialNetworkDialogListener(){

            @Override
            public void onCancel(Dialog dialog) {
                Log.d("dragdemo", "onCancel ");
            }

            @Override
            public void onSimpleShare(ShareType type) {
                Log.d("dragdemo", "onSimpleShare ");
            }


            @Override
            public void onError(SocializeException error) {
                Log.d("dragdemo", "onError " + error);
            }

            @Override
            public void onFlowInterrupted(final DialogFlowController controller) {
                Log.d("dragdemo", "onFlowInterrupted ");

                final String text=promoText;
                controller.onContinue(text);

            }

            @Override
            public void onNetworkError(Activity context, SocialNetwork network, Exception error) {
                Log.d("dragdemo", "onNetworkError " + error);
            }

            @Override
            public boolean onBeforePost(Activity parent, SocialNetwork socialNetwork, PostData postData) {
                Log.d("dragdemo", "before if");
                // Facebook posts keep their data unchanged. Its title and description come from
                // the szsd_ metadata set above.
                if(socialNetwork !=null && socialNetwork.equals(SocialNetwork.FACEBOOK)) {
                    return false;
                }else if(socialNetwork !=null && socialNetwork.equals(SocialNetwork.TWITTER)) {
                    Map<String, Object> map = postData.getPostValues();
                    String status = (String) map.get("status");
                    String[] statusarr = status.split(" http");
                    String url = "http"+statusarr[1];
                    postData.getPostValues().put("status", titleText+" "+url);
                    Log.d("dragdemo","getEntityUrl "+titleText+" "+url);
                    return false;
                }else {
                    Log.d("dragdemo","Email or sms");
                    // Email and SMS get the title text plus the entity URL, with a fixed subject
                    // and title.
                    postData.getPostValues().put("text", titleText+" "+postData.getPropagationInfo().getEntityUrl());
                    postData.getPostValues().put("subject", "CityRide App");
                    postData.getPostValues().put("title", "CityRide App");
                    return false;
                }
            }

            @Override
            public boolean onContinue(Dialog dialog,
                                      boolean cameFromAuthDialog, SocialNetwork... networks) {

                Log.d("dragdemo", "onContinue");

                return true;
            }
        });



    }

    void setEtaAfterRideAccept(String text) {
        // A single space is shown as is, as a blank ETA. For example "5 min" becomes "ETA 5 min".
        if(!text.equals(" ")) {
            text="ETA "+text;
        }
        txtTimeremaied.setText(text);
    }

    void enableRideRequestButtons(boolean enable) {
        if (enable) {
            // Disabling also zeroes the vehicle counts and clears the nearest-driver labels.
            // Enabling leaves them as they are.
            AutocabUtility.enableDisableVehicleInteraction(true);
        } else {
            AutocabUtility.enableDisableVehicleInteraction(false);
            makeAutoTaxiCountToZero();

        }
    }

    void makeAutoTaxiCountToZero() {
        AutocabUtility.resetAllVehicleCount(vehicleArrayList);
        AutocabUtility.clearNearestDriverMessage(vehicleArrayList);
        clearNearestDriverLabel();
    }

}
