/*
 * Static helpers that wrap four local databases (credentials, configs, settings and cached
 * responses) and a few Android intents. Each database helper creates a fresh database object, acts
 * only when open() reports success and closes it right after, so no connection is kept between
 * calls; reads fall back to a default the caller gives. Subscription state flows from
 * fetchSubscriptionStatus, which posts the stored email and app version code to the server and
 * stores the reply's flag and end date as credentials, to isSubscriptionValid, which reads those
 * credentials back along with the login state. Login state is just a non-empty stored email, so
 * deleting the credentials logs the user out.
 */
package com.fendetro.v2ray.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fendetro.v2ray.R;
import com.fendetro.v2ray.database.ConfigsDatabase;
import com.fendetro.v2ray.database.CredentialsDatabase;
import com.fendetro.v2ray.database.ResponsesDatabase;
import com.fendetro.v2ray.database.SettingsDatabase;
import com.fendetro.v2ray.model.Config;
import com.fendetro.v2ray.model.CustomStringRequest;
import com.fendetro.v2ray.model.MyMaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds no per-instance state and each helper is called
 * directly on the class.
 */
public class Util {
    /**
     * Script names are appended straight onto this base, so it must keep its trailing slash; it is
     * not final and can be reassigned at runtime, which changes where later requests go.
     */
    public static String API_END_POINT = "https://vpn-service.example/api/";

    public static final long DELAY_SHOW_MAIN_ACTIVITY = 500;
    /**
     * 60*1000 evaluates to 60000 and the extended value to 120000, exactly twice the normal one.
     */
    public static final int DURATION_MY_NORMAL_EXO_TIMEOUT = 60*1000;
    public static final int DURATION_EXTENDED_EXO_TIMEOUT = 120*1000;

    private static final String TAG = "..." + Util.class.getSimpleName();
    private static final String FEEDBACK_EMAIL = "feedback@mail.example";


    /**
     * Reads the KEY_USER_EMAIL credential and returns "" rather than null when it is missing or
     * the database fails to open; isLoggedIn relies on this.
     */
    public static String getMyEmail(@NonNull final Context context){
        return getCredential(context, "KEY_USER_EMAIL", "");
    }

    public static void deleteAllCredentials(@NonNull final Context context){
        CredentialsDatabase database = new CredentialsDatabase(context);
        if (database.open() == CredentialsDatabase.DB_OPEN_SUCCESSFUL){
            database.deleteAllCredentials();
            database.close();
        }else{
            Log.d(TAG, "unable to delete credentails");
            // A failed open is reported to Crashlytics as a non-fatal exception and the
            // credentials stay in place, so a logout in this case leaves the email stored and the
            // user still logged in.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Could not open DB"));
        }
    }

    /**
     * The database is read only when open() returns DB_OPEN_SUCCESSFUL. Any other result, or a null
     * stored value, yields defaultValue.
     */
    public static String getCredential(@NonNull final Context context, @NonNull final String key, @NonNull String  defaultValue){
        String value = null;
        CredentialsDatabase database = new CredentialsDatabase(context);
        if (database.open() == CredentialsDatabase.DB_OPEN_SUCCESSFUL){
            value = database.getCredential(key);
            database.close();
        }

        if (value == null){
            value = defaultValue;
        }
        return value;
    }


    /**
     * Looks the config up by name; defaultValue comes back both when the database cannot open and
     * when getConfig returns null.
     */
    public static Config getConfig(@NonNull final Context context, @NonNull final String name, @NonNull Config defaultValue){
        Config value = null;
        ConfigsDatabase db = new ConfigsDatabase(context);
        if (db.open() == ConfigsDatabase.DB_OPEN_SUCCESSFUL){
            value = db.getConfig(name);
            db.close();
        }

        if (value == null){
            value = defaultValue;
        }
        return value;
    }

    /**
     * Does nothing when the database cannot be opened, and the caller gets no signal of this.
     */
    public static void deleteConfig(@NonNull final Context context, final int configId){
        ConfigsDatabase db = new ConfigsDatabase(context);
        if (db.open() == ConfigsDatabase.DB_OPEN_SUCCESSFUL){
            db.deleteConfig(configId);
            db.close();
        }
    }

    /**
     * Starts with an empty list, so a failed open returns an empty list rather than null;
     * otherwise getAllConfigs replaces it.
     */
    public static ArrayList<Config> getConfigs(@NonNull final Context context){
        ArrayList<Config> configs = new ArrayList<>();
        ConfigsDatabase database = new ConfigsDatabase(context);
        if (database.open() == ConfigsDatabase.DB_OPEN_SUCCESSFUL){
            configs= database.getAllConfigs();
            database.close();
        }
        return configs;
    }

    /**
     * Base form fields for server calls; a new mutable map is built on each call, so callers may
     * add keys, as getParams in fetchSubscriptionStatus does with the email.
     */
    public static HashMap<String, String> getDefaultHashMap(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("app_version_code", String.valueOf(Util.getAppVersionCode(context)));
        return params;
    }


    /**
     * Reads this app's own package info; if the lookup fails the result is 0, and that is the
     * app_version_code the server then receives.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }


    /**
     * Same lookup as the version code, but a failure yields null rather than 0.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * insertOrUpdateSetting means writing a name that already exists replaces its value; the write
     * is dropped if the database cannot open.
     */
    public static void setSetting(@NonNull final Context context, @NonNull final String setting_name, @NonNull final String setting_value){
        SettingsDatabase settingsDatabase = new SettingsDatabase(context);
        if (settingsDatabase.open() == SettingsDatabase.DB_OPEN_SUCCESSFUL){
            settingsDatabase.insertOrUpdateSetting(setting_name, setting_value);
            settingsDatabase.close();
        }
    }

    public static String getSetting(@NonNull final Context context, @NonNull final String setting_name, @NonNull String defaultValue){
        String setting_value = null;
        SettingsDatabase settingsDatabase = new SettingsDatabase(context);
        if (settingsDatabase.open() == SettingsDatabase.DB_OPEN_SUCCESSFUL){
            setting_value = settingsDatabase.getSetting(setting_name);
            settingsDatabase.close();
        }

        if (setting_value == null){
            setting_value = defaultValue;
        }
        return setting_value;
    }



    /**
     * Same insert-or-replace rule as settings; fetchSubscriptionStatus stores the subscription
     * fields through this method.
     */
    public static void setCredential(@NonNull final Context context, @NonNull final String key, @NonNull final String value){
        CredentialsDatabase  database = new CredentialsDatabase(context);
        if (database.open() == CredentialsDatabase.DB_OPEN_SUCCESSFUL){
            database.insertOrUpdateCredential(key, value);
            database.close();
        }
    }


    /**
     * Nothing is saved if the database cannot open, and the caller is not told.
     */
    public static void saveConfig(@NonNull final Context context, @NonNull final String name, @NonNull final String configJson, @NonNull final String configFilePath, @NonNull final String serverName, final int pingedTime){
        ConfigsDatabase  database = new ConfigsDatabase(context);
        if (database.open() == ConfigsDatabase.DB_OPEN_SUCCESSFUL){
            database.insertOrUpdateConfig(name,configJson,configFilePath,serverName,pingedTime);
            database.close();
        }
    }


    /**
     * This will check with the server if there is a valid subscribtion or not and save it to credentials
     * @param activity
     */
    public static void fetchSubscriptionStatus(final Activity activity, boolean showDialog){
        // A true showDialog throws a RuntimeException here, before any dialog, queue or request
        // exists, so only a false value leads to a network call.
        if (showDialog){
            throw new RuntimeException("Always hide this dialog so copiers dont undertsnad how ma shit works!!");
        }
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        if (showDialog){
            progressDialog.setMessage("Updating your subscription information...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // The current time in milliseconds is added as a query parameter, so the URL differs on
        // every call.
        String url = API_END_POINT + "check-subscription.php?time=" + System.currentTimeMillis();
        // A new queue is created per call, and each listener stops it on its first callback, so
        // the queue serves this single request.
        final RequestQueue queue = Volley.newRequestQueue(activity);
        CustomStringRequest request = new CustomStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                Log.d(TAG, "fetchSubscriptionStatus Response: " + response);
                try {
                    JSONObject j = new JSONObject(response);
                    String status = j.getString("status");
                    // Status "0" is the success path; both fields are read before either is
                    // stored, so if one is missing getString throws JSONException and neither
                    // credential changes.
                    if (status.equals("0")){
                        String isThereValidSubscription = j.getString("isThereValidSubscription");
                        String subscriptionEndDate = j.getString("subscription_end_date");
                        // These two keys are what isSubscriptionValid and getSubscriptionEndDate
                        // read back; the end date is stored exactly as sent, so it must use the
                        // yyyy-MM-dd form to parse later.
                        Util.setCredential(activity, "KEY_IS_THERE_VALID_SUBSCRIPTION", isThereValidSubscription);
                        Util.setCredential(activity, "KEY_SUBSCRIPTION_END_DATE", subscriptionEndDate);
                        if (showDialog){
                            Toast.makeText(activity.getBaseContext(), "Subscription info updated successfully", Toast.LENGTH_LONG).show();
                        }
                    }else{
                        // Any other status expects a message field; if it is absent, control also
                        // ends in the JSON catch.
                        String message = j.getString("message");
                        Log.d(TAG, "Error in updating subscription info: " + message);
                        if (showDialog){
                            Toast.makeText(activity.getBaseContext(),message , Toast.LENGTH_LONG).show();
                        }

                    }
                }catch (JSONException je){
                    // A malformed or incomplete reply is sent to Crashlytics as non-fatal, and the
                    // stored subscription credentials keep their earlier values.
                    FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Caught JSON Error: " + je.toString()));
                    Log.d(TAG, "Json Error in updating subscription info: " + je.toString());
                    je.printStackTrace();
                    if (showDialog){
                        new MyMaterialAlertDialogBuilder(activity).setCancelable(false)
                                .setTitle("Error")
                                .setMessage("There was an error updating your subscription information")
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fetchSubscriptionStatus(activity, showDialog);
                                        dialog.cancel();
                                    }
                                }).setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                    }
                }
                if (showDialog){
                    progressDialog.cancel();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors leave the stored credentials unchanged; the error is
                // only logged.
                queue.stop();
                if (showDialog){
                    progressDialog.cancel();
                }
                Log.d(TAG, "Network Error in updating subscription info: " + error.toString());
                if (showDialog){
                    new MyMaterialAlertDialogBuilder(activity).setCancelable(false)
                            .setTitle("Error")
                            .setMessage("There was an error updating your subscription information")
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchSubscriptionStatus(activity, showDialog);
                                    dialog.cancel();
                                }
                            }).setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }

            }
        }
        ) {
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> params = Util.getDefaultHashMap(activity.getBaseContext());
                params.put("email", Util.getMyEmail(activity));
                return params;
            }
        };

        // The request runs asynchronously and this method returns before any listener runs, so
        // reading the subscription credentials right after the call still gives the previous
        // values.
        queue.add(request);
    }

    /**
     * Whitespace is stripped before counting, so "   " gives length 0 and false, while " a "
     * becomes "a" and passes; no other format check is made.
     */
    public static boolean isEmailValid(@NonNull String email){
        return email.replaceAll("\\s+","").length() >= 1;
    }

    /**
     * Any non-empty password passes, including whitespace alone: " " has length 1.
     */
    public static boolean isPasswordValid(@NonNull String password){
        return password.length() >= 1;
    }


    /**
     * getMyEmail falls back to "", so it never returns null here; being logged in means a
     * non-empty stored email.
     */
    public static boolean isLoggedIn(@NonNull final Context context){
        String userEmail = getMyEmail(context);
        return userEmail != null && !userEmail.equals("");
    }

    /**
     * Clearing all credentials also removes the subscription flag and end date, so
     * isSubscriptionValid returns false after logout.
     */
    public static void logout(@NonNull final Context context){
        deleteAllCredentials(context);
    }


    /**
     * The color applies only on API 21 and above; older devices are left as they are.
     */
    public static void setStatusBarColor(AppCompatActivity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // setStatusBarColor has effect only while the window draws the system bar backgrounds,
            // so the flag is set first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * The returned row id is only logged; if the database cannot open, an error is logged and the
     * response is not stored.
     */
    public static void saveJsonResponse(@NonNull final Context context, @NonNull final String responseName, @NonNull final String jsonResponse) {
        final ResponsesDatabase database = new ResponsesDatabase(context);
        if (database.open() == ResponsesDatabase.DB_OPEN_SUCCESSFUL) {
            int didSave = database.insertOrUpdateResponse(context, responseName, jsonResponse);
            Log.d(TAG, "Saved response with RowID: " + didSave);
            database.close();
        }else{
            Log.e(TAG, "Failed to save response: ");
        }
    }

    /**
     * Returns null both when the database cannot open and when getResponse yields null, so callers
     * cannot tell these two cases apart.
     */
    public static String getLastJsonResponse(@NonNull final Context context, @NonNull final String responseName){
        String jsonResponse = null;
        final ResponsesDatabase database = new ResponsesDatabase(context);
        if (database.open() == ResponsesDatabase.DB_OPEN_SUCCESSFUL) {
            jsonResponse = database.getResponse(context, responseName);
            database.close();
        }else{
            return null;
        }
        return jsonResponse;
    }

    /**
     * If the database cannot open, the cached responses stay as they are and nothing reports it.
     */
    public static void deleteAllCachedResponses(@NonNull final Context context){
        final ResponsesDatabase database = new ResponsesDatabase(context);
        if (database.open() == ResponsesDatabase.DB_OPEN_SUCCESSFUL) {
            database.deleteAllData();
            database.close();
        }
    }

    /**
     * True only when a cached response for the name comes back non-null; a failed database open
     * also counts as never received.
     */
    public static boolean hasEverReceivedResponse(Context context, String responseName){
        final String lastJsonResponse = getLastJsonResponse(context, responseName);
        return (lastJsonResponse != null);
    }


    /**
     * Returns "" when no end date is stored; isSubscriptionValid then fails to parse it.
     */
    public static String getSubscriptionEndDate(@NonNull final Context context) {
        return Util.getCredential(context, "KEY_SUBSCRIPTION_END_DATE", "");
    }

    /**
     * Formats today in the default time zone as yyyy-MM-dd, the same pattern that
     * isSubscriptionValid parses.
     */
    public static String getTodayDate(){
        Date dateNow = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormatter.format(dateNow);
    }

    /**
     * Check if the user has subscription and if today is within subscription period
     * @param context
     * @return
     */
    public static boolean isSubscriptionValid(@NonNull final Context context){
        try {
            // Both dates are parsed with this pattern, so each becomes midnight of its day and the
            // time of day plays no part in the comparison.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            Date subscriptionEnddate = dateFormatter.parse(getSubscriptionEndDate(context));

            Date dateNow = dateFormatter.parse(getTodayDate());
            // The less-than test is strict: an end date equal to today gives equal times and
            // false, so a subscription counts as ended on its end date.
            boolean subscriptionEndDateNotYetPassed = (dateNow.getTime() < subscriptionEnddate.getTime());
            Log.d(TAG, " subscriptionEnddate.getTime(): " + subscriptionEnddate.getTime());
            Log.d(TAG, " dateNoew: " + dateNow.getTime());
            Log.d(TAG, " getSubscriptionEndDate(context): " + getSubscriptionEndDate(context));
            Log.d(TAG, " subscriptionEndDateNotYetPassed: " + subscriptionEndDateNotYetPassed);
            Log.d(TAG, " credental check for date: " + Util.getCredential(context, "KEY_IS_THERE_VALID_SUBSCRIPTION", "false"));


            // Only the exact string "false" fails this check, and that is also the default when no
            // flag is stored; any other value must still be paired with a future end date and a
            // logged-in user.
            if (Util.getCredential(context, "KEY_IS_THERE_VALID_SUBSCRIPTION", "false").equals("false")){
                return false;
            }else{
                if (subscriptionEndDateNotYetPassed && Util.isLoggedIn(context)){
                    return true;
                }else{
                    return false;
                }
            }
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
            Util.setCredential(context, "KEY_IS_THERE_VALID_SUBSCRIPTION", "false");
            return false;
        }
    }

    /**
     * Tries three intents in turn, each only if the one before finds no activity to handle it: the
     * support link pinned to one package, the same link pinned to a second package, then the
     * dialer with a fixed number. Each failure is sent to Crashlytics, and if all three fail the
     * user is shown nothing.
     */
    public static void whatsAppUgwatch(AppCompatActivity activity) {
        try{
            Uri uri = Uri.parse("https://support-chat.example/message/SUPPORT");
            Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
            sendIntent.setPackage("com.whatsapp");
            activity.startActivity(sendIntent);
        }catch (ActivityNotFoundException e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            try{
                Uri uri = Uri.parse("https://support-chat.example/message/SUPPORT");
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
                sendIntent.setPackage("com.whatsapp.w4b");
                activity.startActivity(sendIntent);
            }catch (ActivityNotFoundException e2){
                FirebaseCrashlytics.getInstance().recordException(e2);
                e.printStackTrace();
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call, so no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:+15550100000"));
                    activity.startActivity(intent);
                }catch (ActivityNotFoundException e3){
                    e3.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e3);
                }
            }
        }
    }


    /**
     * Sets the recipient and a subject made of the app name and the feedback string joined by a
     * space, with no body; the chooser lets the user pick which app sends it.
     */
    public static void sendFeedbackThroughEmail(AppCompatActivity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { FEEDBACK_EMAIL });
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + activity.getString(R.string.feedback));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)));
    }

    /**
     * Compares the current moment, time of day included, against midnight at the start of the
     * given date, so today's date returns false because now is already past midnight, and
     * tomorrow's returns true. Input that cannot be parsed, "" included, returns false.
     */
    public static boolean isInFuture(String dateString) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date inputDate = format.parse(dateString);
            Calendar today = Calendar.getInstance();
            calendar.setTimeInMillis(inputDate.getTime());
            return today.before(calendar);
        }catch (ParseException parseException) {
            parseException.printStackTrace();
            Log.e(TAG,"method isInFuture failed");
            return false;
        }
    }

    /**
     * getInstallerPackageName returns null when no installer is recorded; the result is true only
     * when the installer exactly matches one of the two listed package names.
     */
    public static boolean wasInstalledFromPlayStore(Context context){
        List<String> allowedPackages = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null && allowedPackages.contains(installer);
    }

    /**
     * The system chooses which app handles the link; the url is parsed as given, with no check of
     * its scheme.
     */
    public static void openLinkInBrowser(AppCompatActivity activity, String url){
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
