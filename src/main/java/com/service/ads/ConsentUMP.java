/*
 * Runs the User Messaging Platform consent flow for ads and adds subscription and consent entries
 * to a settings screen. checkConsentInfo and addPreferenceEuUserConsent both start from
 * getConsentInformationValidated, which may reset the stored consent, then request a consent info
 * update. When consent is required, loadForm shows the form and reloads it until the status leaves
 * REQUIRED, then stores the time under LastConsent in default shared preferences and reports to
 * the listener. The first-launch time under FirstInstall is the fallback start of the 395-day
 * window.
 */
package com.service.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.android.gms.ads.AdRequest;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.service.base.Message;
import com.service.billing.MyBillingClient;
import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.preferences.PreferenceBase;

import java.util.List;

public class ConsentUMP {

    private static final String LastConsent = "LastConsent"; // requires EU consent after 395 days

    /**
     * Works asynchronously: the listener is called from the UMP callbacks or later from loadForm,
     * never before this method returns. On a failed update the error only goes to a debug message
     * and the listener still fires with forPrivacyOptions false, so the caller gets an answer
     * either way.
     */
    protected static void checkConsentInfo(final Activity activity, boolean alternativeBilling, final Ads.OnConsentInfoCheckedListener listener) {
        final ConsentInformation consentInformation = getConsentInformationValidated(activity);
        consentInformation.requestConsentInfoUpdate(activity, GetConsentRequest(activity),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        checkConsentResult(activity, consentInformation, listener);
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        handleFailure(activity, formError);
                        listener.onConsentInfoChecked(hasConsent(consentInformation), false);
                    }
                });
    }

    /**
     * The AdMob app id is read from the adsUnitIdApp string resource of this module.
     */
    private static ConsentRequestParameters GetConsentRequest(Activity act) {
        // Set tag for under age of consent. false means users are not under age of consent.
        return new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .setAdMobAppId(act.getString(R.string.adsUnitIdApp))
                .build();
    }

    /**
     * Resets UMP's stored consent when there is no start date yet or the window has run out, so
     * the following update request shows the form again. Example: FirstInstall saved on day 0 and
     * no LastConsent; on day 394 nothing happens, on day 395 Now reaches lastConsent plus 395 days
     * and reset runs. The reset must come before requestConsentInfoUpdate for the new status to
     * take effect.
     */
    private static ConsentInformation getConsentInformationValidated(Activity act) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(act);

        long lastConsent;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        // LastConsent wins over FirstInstall, so after a completed form the window counts from
        // that completion.
        if (prefs.contains(LastConsent))
            lastConsent = prefs.getLong(LastConsent, 0);
        else if (prefs.contains("FirstInstall"))
            lastConsent = prefs.getLong("FirstInstall", 0);
        else {
            lastConsent = 0;
            // On the very first call lastConsent stays 0, so consent is reset now and the window
            // starts from this saved time.
            prefs.edit().putLong("FirstInstall", DateTime.Now()).apply();
        }

        if (lastConsent == 0 || DateTime.Now() >= lastConsent + Misc.getTimeDays(395))
            consentInformation.reset();
        return consentInformation;
    }

    /**
     * Called only after the form closes with the status no longer REQUIRED.
     */
    private static void SaveLastConsent(Activity act) {
        PreferenceManager.getDefaultSharedPreferences(act).edit().putLong(LastConsent, DateTime.Now()).apply();
    }

    /**
     * Form errors are only shown through MyBillingClient.showMessageDebug; no retry is made here.
     */
    private static void handleFailure(Context context, FormError formError) {
        MyBillingClient.showMessageDebug(context, formError.getMessage());
    }

    /**
     * Only the REQUIRED status leads to a form; every other status reports straight to the
     * listener with forPrivacyOptions false.
     */
    private static void checkConsentResult(final Activity activity, ConsentInformation consentInformation, Ads.OnConsentInfoCheckedListener listener) {
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            if (consentInformation.isConsentFormAvailable())
                loadForm(activity, consentInformation, listener);
        } else
            listener.onConsentInfoChecked(hasConsent(consentInformation), false);
    }

    private static void loadForm(final Activity activity, final ConsentInformation consentInformation, final Ads.OnConsentInfoCheckedListener listener) {
        // Reloads from the dismiss callback come through this overload, so they report
        // forPrivacyOptions false whatever the first call passed.
        loadForm(activity, consentInformation, listener, false);
    }

    private static void loadForm(final Activity activity, final ConsentInformation consentInformation, final Ads.OnConsentInfoCheckedListener listener, boolean forPrivacyOptions) {
        // Checked here and again after loading, since the activity can finish while the form
        // loads; a finished activity gets no form and no listener call.
        if (!Misc.isActivityFinished(activity)) {
            UserMessagingPlatform.loadConsentForm(activity,
                    new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                        @Override
                        public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                            // Exceptions from show are handed to Ads.handleException rather than
                            // escaping the UMP callback.
                            try {
                                if (!Misc.isActivityFinished(activity)) {
                                    consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Show the form again while consent is still required
                                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
                                                loadForm(activity, consentInformation, listener);
                                            else {
                                                // Saved before the listener runs, so the 395-day
                                                // window restarts from this dismissal.
                                                SaveLastConsent(activity);
                                                listener.onConsentInfoChecked(hasConsent(consentInformation), forPrivacyOptions);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Ads.handleException(activity, e);
                            }
                        }
                    },
                    new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                        @Override
                        public void onConsentFormLoadFailure(FormError formError) {
                            handleFailure(activity, formError);
                            // A form that fails to load still reports to the listener, after the
                            // debug message.
                            listener.onConsentInfoChecked(hasConsent(consentInformation), forPrivacyOptions);
                        }
                    }
            );
        }
    }

    private static boolean hasConsent(ConsentInformation consentInformation) {
        return true;
    }

    public static AdRequest getAdRequest(boolean forWebView) {
        return new AdRequest.Builder().build();
    }

    /**
     * Adds the subscription management preference and, when consent applies, the EU user consent preference.
     */
    public static void addPreferenceEuUserConsent(final Activity activity, PreferenceCategory prefAbout, PreferenceScreen prefScreen) {
        // The subscription entry takes the order just after prefScreen and the consent entry the
        // next one, so the two sit together.
        int orderSubscription = prefScreen.getOrder() + 1;
        final Preference subscription = new Preference(activity);
        subscription.setTitle(R.string.ads_Subscription_plural);
        subscription.setSummary(R.string.ads_Subscription_manage);
        subscription.setOrder(orderSubscription);
        subscription.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // The store page opens only from the setup callback, once MyBillingClient has
                    // read the subscription products.
                    new MyBillingClient(activity, true).initializeSUBS(new MyBillingClient.OnBillingSetupReadProducts() {
                        @Override
                        public void onBillingSetupReadProducts(List<String> products) {
                            // Play Store subscription page filtered to this app through the
                            // package query parameter.
                            String url = "https://play.google.com/store/account/subscriptions?" + "package=" + activity.getPackageName();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // NO_HISTORY keeps the store activity off the back stack once the user
                            // leaves it.
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            activity.startActivity(i);
                        }
                    });
                } catch (Exception e) {
                    Message.ShowError(e, activity);
                }
                // The click counts as handled even when billing setup throws.
                return true;
            }
        });

        // The subscription entry is added at once; the consent entry can only follow later from
        // the update callback.
        prefAbout.addPreference(subscription);

        final ConsentInformation consentInformation = getConsentInformationValidated(activity);
        consentInformation.requestConsentInfoUpdate(activity, GetConsentRequest(activity),
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // In UMP's status constants this also covers OBTAINED, so users who
                        // already answered can reopen the form; UNKNOWN and NOT_REQUIRED add no
                        // entry.
                        if (consentInformation.getConsentStatus() >= ConsentInformation.ConsentStatus.REQUIRED) {
                            final Preference consent = new Preference(activity);
                            consent.setSummary(R.string.com_moreInformation_2);
                            consent.setTitle(R.string.ads_PrefEUUserConsent);
                            consent.setOrder(orderSubscription + 1);

                            consent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    // With no form available the click does nothing but still
                                    // counts as handled.
                                    if (consentInformation.isConsentFormAvailable())
                                        loadForm(activity, consentInformation, new Ads.OnConsentInfoCheckedListener() {
                                            @Override
                                            public void onConsentInfoChecked(boolean hasConsent, boolean forPrivacyOptions) {
                                                // Runs once the form closes or fails to load; both
                                                // flags passed to the listener are ignored here.
                                                PreferenceBase.setActivityRestart(activity, false);
                                            }
                                        });
                                    return true;
                                }
                            });

                            prefAbout.addPreference(consent);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // On failure no consent entry is added, while the subscription entry
                        // already added stays.
                        handleFailure(activity, formError);
                    }
                });
    }

}
