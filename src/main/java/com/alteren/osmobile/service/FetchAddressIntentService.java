/*
 * Reverse-geocodes a Location carried in the work Intent into a single Address and reports the
 * outcome through a ResultReceiver carried in the same Intent. enqueueWork schedules the job;
 * onHandleWork builds a FetchAddress helper and calls its doInBackground directly on the job
 * thread. Success sends SUCCESS_RESULT with the Address under RESULT_ADDRESS_KEY, and each handled
 * failure sends FAILURE_RESULT with a localized message under RESULT_DATA_KEY.
 */
package com.alteren.osmobile.service;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.alteren.osmobile.ApplicationContext;
import com.alteren.osmobile.R;
import com.alteren.osmobile.util.FirebaseCrashlyticsUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class FetchAddressIntentService extends JobIntentService {

    public static final int SUCCESS_RESULT = 0;

    public static final int FAILURE_RESULT = 1;

    /**
     * Prefix shared by every extra and result key below; the sender and the receiver must both use
     * these constants.
     */
    public static final String PACKAGE_NAME =
            "com.google.android.gms.location.sample.locationaddress";

    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    public static final String RESULT_DATA_KEY = PACKAGE_NAME +
            ".RESULT_DATA_KEY";

    public static final String RESULT_ADDRESS_KEY = PACKAGE_NAME +
            ".RESULT_ADDRESS_KEY";

    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME +
            ".LOCATION_DATA_EXTRA";

    /**
     * Fixed job id that JobIntentService uses to schedule all work for this class.
     */
    private static final int JOB_ID = 1002;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FetchAddressIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // onHandleWork already runs on a background thread, so the lookup runs here and finishes
        // before the job completes.
        new FetchAddress(intent).doInBackground();
    }

    private static class FetchAddress extends AsyncTask<String, Integer, Void> {

        /**
         * Uses the application context, so the Geocoder and the string lookups do not depend on
         * any Activity.
         */
        private final Context context = ApplicationContext.getAppContext();
        private final Intent intent;
        private ResultReceiver resultReceiver;

        public FetchAddress(Intent mIntent) {
            intent = mIntent;
            // The receiver is read once, here; if the extra is missing it stays null, and both
            // deliver methods then send nothing.
            resultReceiver = mIntent.getParcelableExtra(RECEIVER);
        }

        @Override
        protected Void doInBackground(String... data) {
            try {
                // The default locale controls the language of the returned address fields.
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
                try {
                    // Asks for at most one result. If the location extra is absent, requireNonNull
                    // throws NullPointerException; none of the inner catches handles it, so the
                    // outer catch records it and no result is sent.
                    List<Address> addresses = geocoder.getFromLocation(
                                    Objects.requireNonNull(location).getLatitude(),
                                    location.getLongitude(),
                                    1
                            );
                    // A null or empty list, or a first Address whose five checked fields are all
                    // blank, is routed to the no_address_found message.
                    if (addresses == null || addresses.isEmpty() || isAddressEmpty(addresses.get(0)))
                        throw new AddressNotFoundException();
                    else
                        deliverResultToReceiver(addresses.get(0));
                } catch (IOException e) {
                    // An IOException from the Geocoder is reported with the
                    // internet_connection_not_found string.
                    deliverFailureResultToReceiver(context.getString(R.string.internet_connection_not_found));
                } catch (IllegalArgumentException e) {
                    // Geocoder throws IllegalArgumentException for coordinates out of range; for
                    // example, a latitude of 95 ends up here.
                    deliverFailureResultToReceiver(context.getString(R.string.its_location_was_not_found));
                } catch (AddressNotFoundException e) {
                    deliverFailureResultToReceiver(context.getString(R.string.no_address_found));
                }
            } catch (Exception e) {
                // Any other failure is only recorded to Crashlytics; the receiver gets no
                // callback, so the caller waits without a result.
                FirebaseCrashlyticsUtils.saveException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Drops the receiver reference, so no later delivery can be sent.
            resultReceiver = null;
        }

        private void deliverResultToReceiver(Address address) {
            Bundle bundle = new Bundle();
            // Address is Parcelable, so the whole object travels in the bundle.
            bundle.putParcelable(RESULT_ADDRESS_KEY, address);
            if (resultReceiver != null)
                resultReceiver.send(SUCCESS_RESULT, bundle);
        }

        private void deliverFailureResultToReceiver(String message) {
            Bundle bundle = new Bundle();
            bundle.putString(RESULT_DATA_KEY, message);
            if (resultReceiver != null)
                resultReceiver.send(FAILURE_RESULT, bundle);
        }

        /**
         * True only for a null address or one whose sub-admin area, thoroughfare, sub-locality,
         * postal code and sub-thoroughfare are all null or empty. A single non-empty field, such
         * as just a postal code, counts as found; no other fields are consulted.
         */
        private boolean isAddressEmpty(Address address) {
            if (address == null) {
                return true;
            }
            return isNullOrEmpty(address.getSubAdminArea()) &&
                    isNullOrEmpty(address.getThoroughfare()) &&
                    isNullOrEmpty(address.getSubLocality()) &&
                    isNullOrEmpty(address.getPostalCode()) &&
                    isNullOrEmpty(address.getSubThoroughfare());
        }

        private boolean isNullOrEmpty(String string) {
            return string == null || string.isEmpty();
        }

    }

    /**
     * Used only inside doInBackground, to send an unusable result to the same failure path as the
     * other cases.
     */
    private static final class AddressNotFoundException extends Exception {

    }

}
