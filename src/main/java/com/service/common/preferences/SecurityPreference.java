/*
 * Binds the security screen's PIN, fingerprint, lock-timeout and data-reset-PIN preferences to
 * their widgets. Changes that need proof of identity go through AuthenticationActivity. The PIN,
 * fingerprint-on and reset-PIN listeners start it with an operation ordinal and a request code,
 * then return false so the checkbox stays as it was. onActivityResult applies the new state only
 * on RESULT_OK and then calls backupManagerDataChanged. The PIN state also enables or disables the
 * dependent options and adds or removes the data-reset category, while the timeout summary and its
 * saved index follow the list's value.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.Misc;
import com.service.common.R;
import com.service.common.security.AuthenticationActivity;
import com.service.common.security.FingerprintUiHelper;

public class SecurityPreference extends PreferenceBase {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
     * stay distinct from each other.
     */
    private static final int DEFINE_PIN = 2;
    private static final int REMOVE_PIN = 3;
    private static final int DEFINE_RESETPIN = 5;
    private static final int ENABLED_FINGERPRINT = 4;

    public static final String Key_prefSecurityPin = "prefSecurityPin";
    /**
     * Key under which setSummarySecurityTimeout saves the position of the chosen timeout label,
     * not the list's stored value.
     */
    public static final String Key_prefSecurityTimeoutIndex = "prefSecurityTimeoutIndex";
    public static final String Key_prefDataResetPin = "prefDataResetPin";
    private static final String Key_prefSecurityFingerprint = "prefSecurityFingerprint";
    private static final String Key_prefSecurityTimeout = "prefSecurityTimeout";
    public static final String Key_prefDataReset = "prefDataReset";


    private ListPreference prefSecurityTimeout;
    private CheckBoxPreference prefSecurityPin, prefDataResetPin,prefSecurityFingerprint;
    private PreferenceCategory prefDataReset;

    public SecurityPreference(PreferenceActivity act) {
        super(act);
        LoadPreferences();
    }

    public SecurityPreference(PreferenceFragment act) {
        super(act);
        LoadPreferences();
    }

    private void LoadPreferences() {
        prefSecurityPin = (CheckBoxPreference) findPreference(Key_prefSecurityPin);
        prefSecurityFingerprint = (CheckBoxPreference) findPreference(Key_prefSecurityFingerprint);
        prefSecurityTimeout = (ListPreference) findPreference(Key_prefSecurityTimeout);
        prefDataResetPin = (CheckBoxPreference) findPreference(Key_prefDataResetPin);
        prefDataReset = (PreferenceCategory) findPreference(Key_prefDataReset);

        // The list's values are not set here, so these eleven labels must line up index by index
        // with the values the list already has, because the index found for a value picks its
        // summary label.
        CharSequence[] entries = new CharSequence[11];

        entries[0] = mContext.getResources().getString(R.string.com_timelimit_seconds, Integer.valueOf(1));
        entries[1] = mContext.getResources().getString(R.string.com_timelimit_seconds, Integer.valueOf(15));
        entries[2] = mContext.getResources().getString(R.string.com_timelimit_seconds, Integer.valueOf(30));
        entries[3] = mContext.getResources().getString(R.string.com_timelimit_seconds, Integer.valueOf(60));

        entries[4] = mContext.getResources().getString(R.string.com_timelimit_minutes, Integer.valueOf(2));
        entries[5] = mContext.getResources().getString(R.string.com_timelimit_minutes, Integer.valueOf(3));
        entries[6] = mContext.getResources().getString(R.string.com_timelimit_minutes, Integer.valueOf(5));
        entries[7] = mContext.getResources().getString(R.string.com_timelimit_minutes, Integer.valueOf(10));

        entries[8] = mContext.getResources().getString(R.string.com_timelimit_minutes, Integer.valueOf(15));
        entries[9] = mContext.getResources().getString(R.string.com_timelimit_minutes, Integer.valueOf(30));
        entries[10] = mContext.getResources().getString(R.string.com_timelimit_minutes, Integer.valueOf(60));

        prefSecurityTimeout.setEntries(entries);
        // Fills the summary and saves the index from the currently stored value before any change
        // is made.
        setSummarySecurityTimeout();

        prefSecurityTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is passed in because getValue still holds the old one until this
                // listener returns true.
                setSummarySecurityTimeout((String) newValue);
                backupManagerDataChanged();
                return true;
            }
        });

        // The checkbox reflects whether AuthenticationActivity has a stored password, not the
        // checkbox's own persisted state.
        if (AuthenticationActivity.hasPassword(mContext)) {
            prefSecurityPin.setChecked(true);
            setEnabledPreferenceSecurity(true);
        } else {
            prefSecurityPin.setChecked(false);
            setEnabledPreferenceSecurity(false);
        }

        prefDataResetPin.setChecked(AuthenticationActivity.hasPasswordDataReset(mContext));

        prefSecurityPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals(true)) {
                    Intent i = new Intent(mActivity, AuthenticationActivity.class);
                    i.putExtra("operation",
                            AuthenticationActivity.Operation.DefinePin.ordinal());
                    startActivityForResult(i, DEFINE_PIN);
                } else {
                    Intent i = new Intent(mActivity, AuthenticationActivity.class);
                    i.putExtra("operation",
                            AuthenticationActivity.Operation.RemovePin.ordinal());
                    startActivityForResult(i, REMOVE_PIN);
                }
                // Returning false leaves the box unchanged; onActivityResult checks or unchecks it
                // only after the PIN was really defined or removed, so a cancelled screen changes
                // nothing.
                return false;
            }
        });

        if(IsFingerPrintAvailable())
        {
            prefSecurityFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.equals(true))
                    {
                        Intent i = new Intent(mActivity, AuthenticationActivity.class);
                        i.putExtra("operation",
                                AuthenticationActivity.Operation.ConfirmOperation.ordinal());
                        startActivityForResult(i, ENABLED_FINGERPRINT);
                        // Turning fingerprint on first requires confirming identity; turning it
                        // off is accepted and persisted at once.
                        return false;
                    }
                    else
                    {
                        backupManagerDataChanged();
                        return true;
                    }
                }
            });
        }
        else
        {
            // Without usable fingerprint hardware, the option is taken off the "prefSecurity"
            // category and no listener is attached.
            Preference pref_secFingerprint = findPreference(Key_prefSecurityFingerprint);
            PreferenceCategory cat = (PreferenceCategory) findPreference("prefSecurity");
            cat.removePreference(pref_secFingerprint);
        }

        prefDataResetPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Enabling the reset PIN first shows a warning; only the positive button starts
                // the definition screen, and cancel leaves the box unchecked because false is
                // returned.
                if (o.equals(true)) {
                    new AlertDialog.Builder(mContext).setTitle(R.string.com_Warning_2)
                            .setIcon(Misc.GetIconWaning(mContext)).setMessage(
                                    sStrings.getStringLineBreak(mContext,
                                            R.string.com_dataReset_Warning, R.string.com_continue_2))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(mActivity,
                                                    AuthenticationActivity.class);
                                            i.putExtra("operation",
                                                    AuthenticationActivity.Operation.DefineResetPin.ordinal());
                                            startActivityForResult(i, DEFINE_RESETPIN);
                                        }
                                    }).setNegativeButton(android.R.string.cancel, null).show();
                    return false;
                } else {
                    // Disabling removes the stored reset PIN immediately, with no authentication
                    // step.
                    AuthenticationActivity.RemoveResetPin(mContext);
                    backupManagerDataChanged();
                    return true;
                }
            }
        });
    }

    /**
     * True only on API 23 or later when FingerprintUiHelper reports fingerprint authentication as
     * available; the other constructor arguments are passed as null because only that check is
     * made. Any exception is shown to the user and counts as unavailable.
     */
    private boolean IsFingerPrintAvailable()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);
                FingerprintUiHelper fingerprintUiHelper = new FingerprintUiHelper(fingerprintManager,
                        null, null, null);
                if(fingerprintUiHelper.isFingerprintAuthAvailable()) {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            Message.ShowError(ex,mActivity);
        }

        return false;
    }

    private void setSummarySecurityTimeout() {
        setSummarySecurityTimeout(prefSecurityTimeout.getValue());
    }

    /**
     * findIndexOfValue gives -1 for an unset or unknown value, so index 2 is used instead. For
     * example, with nothing stored yet, index 2 is saved and the summary shows the "30 seconds"
     * label.
     */
    private void setSummarySecurityTimeout(String value) {
        int index = prefSecurityTimeout.findIndexOfValue(value);
        if (index == -1)
            index = 2;
        // Saved on every refresh, including the one at load, so the stored index always matches
        // the shown summary.
        saveSettings(Key_prefSecurityTimeoutIndex, index);
        prefSecurityTimeout.setSummary(prefSecurityTimeout.getEntries()[index]);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancel, is ignored, so the boxes keep the state they
        // had when the listener returned false.
        if (resultCode == Activity.RESULT_OK) {
            try {
                switch (requestCode) {
                    case DEFINE_PIN:
                        prefSecurityPin.setChecked(true);
                        setEnabledPreferenceSecurity(true);
                        break;
                    case REMOVE_PIN:
                        prefSecurityPin.setChecked(false);
                        setEnabledPreferenceSecurity(false);
                        break;
                    case DEFINE_RESETPIN:
                        prefDataResetPin.setChecked(true);
                        break;
                    case ENABLED_FINGERPRINT:
                        prefSecurityFingerprint.setChecked(true);
                        break;
                    default:
                        // Unknown request codes leave early, so no backup notification is sent for
                        // them.
                        return;
                }
                backupManagerDataChanged();
            } catch (Exception e) {
                Message.ShowError(e, mActivity);
            }
        }
    }


    /**
     * Fingerprint, timeout and reset-PIN options only apply when a PIN exists; without one, they
     * are greyed out and the whole data-reset category is taken off the screen.
     */
    private void setEnabledPreferenceSecurity(boolean enabled) {
        prefSecurityFingerprint.setEnabled(enabled);
        prefSecurityTimeout.setEnabled(enabled);
        prefDataResetPin.setEnabled(enabled);
        if (enabled) {
            addPreference(prefDataReset);
        } else {
            removePreference(prefDataReset);
        }
    }

    /**
     * Static reader for other code; it returns false when the fingerprint key has never been
     * written.
     */
    public static boolean GetFingerprintEnabled(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(Key_prefSecurityFingerprint,false);
    }
}
