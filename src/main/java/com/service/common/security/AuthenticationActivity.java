/*
 * A four-digit PIN keypad screen, run as a small state machine over Operation. It can check the
 * stored PIN (with optional fingerprint), remove it, or define the login PIN or the data-reset
 * PIN, with a second entry to confirm. Digits collect in pin until there are four, then
 * ValidatePin compares them with values decrypted from the PREF_SECURITY or PREF_DATARESET
 * preferences. Those values are copied to the database adapter whenever they are saved or cleared.
 * A wrong entry starts WaitTask, which shows a blocking dialog and sleeps, then calls
 * IncorrectPin. The static ValidateSecurity is how other activities decide whether to launch this
 * screen for a result.
 */
package com.service.common.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.DateTime;
import com.service.common.Misc;
import com.service.common.MyApplication;
import com.service.common.R;
import com.service.common.adapters.DbAdapterBase;
import com.service.common.preferences.SecurityPreference;

import java.lang.ref.WeakReference;

public class AuthenticationActivity
        extends Activity
        implements FingerprintUiHelper.Callback
{
    /**
     * Request code that callers get back in onActivityResult.
     * ActionBarActivitySecurity.onActivityResultSecurity switches on it.
     */
    public static final int RESULT_SECURITY = 7667;

    public static final String
            Key_NeedFirstPin = "needFirstPin",
            KEY_Operation= "operation",
            KEY_Password = "password",
            KEY_Salt = "salt",
            KEY_DataReset = "DataReset",
            PREF_SECURITY = "PREF_SECURITY",
            PREF_DATARESET = "PREF_DATARESET";

    private static final String
            Key_validateLastTime = "validateLastTime",
            KEY_milliseconds = "milliseconds";

    /**
     * An Operation travels through the intent as its ordinal, so reordering these constants
     * changes what existing callers ask for.
     */
    public static enum Operation
    {
        Authenticate,
        DefinePin,
        ConfirmPin,
        RemovePin,
        ConfirmOperation,
        DefineResetPin,
        ConfirmResetPin
    }

    /**
     * pin holds the digits typed so far (zero to four characters). newPin keeps the first entry
     * while a define step waits for its confirmation.
     */
    private String pin = "", newPin = "";
    /**
     * The delay in milliseconds before another try is allowed. Each wrong Authenticate,
     * ConfirmOperation or RemovePin entry adds 1500: 2000, then 3500, then 5000.
     * onSaveInstanceState keeps the value across recreation.
     */
    private int milliseconds = 2000;

    private View viewPin1 ,viewPin2 ,viewPin3 ,viewPin4 , layoutKeyboard;

    private TextView txtInsertPin;

    private Operation operation;

    private static class WaitTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * A weak reference keeps the sleeping task from holding a destroyed activity alive.
         * onPostExecute touches the views only when the activity still exists and is not
         * finishing.
         */
        private final WeakReference<AuthenticationActivity> activityReference;
        private final ProgressDialog dialog;
        private final int milliseconds;

        WaitTask(AuthenticationActivity context,int millisecond) {
            activityReference = new WeakReference<>(context);
            milliseconds = millisecond;
            // The dialog is indeterminate and not cancelable, so the keypad cannot be reached
            // until the wait ends.
            dialog = ProgressDialog.show(context, context.getString(R.string.com_security_pin_incorrect), context.getString(R.string.com_try_again), true, false);

        }

        @Override
        protected  Boolean doInBackground(Void... params) {

            try
            {
                Thread.sleep(milliseconds);
            }
            catch(InterruptedException e)
            {
                // An interrupted sleep returns false, but onPostExecute ignores the value and
                // resets the keypad either way.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (activityReference != null) {
                AuthenticationActivity activity = activityReference.get();
                if (!Misc.isActivityFinished(activity)) {
                    dialog.dismiss();
                    activity.IncorrectPin();
                }
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// The operation is read from these extras. ValidateSecurity always sets KEY_Operation when
    	// it launches this screen.
    	Bundle extras = getIntent().getExtras();
    	
        super.onCreate(savedInstanceState);

        Misc.xUpdateLanguage(this);

        setTitle(getApplicationInfo().labelRes);
        
        setContentView(R.layout.ref_activity_authentication);
        
        // When the key is missing, the default ordinal selects Authenticate. Otherwise the ordinal
        // indexes values(), so 2 gives ConfirmPin.
        operation = Operation.values()[extras.getInt(KEY_Operation,Operation.Authenticate.ordinal())];
        
        viewPin1 = findViewById(R.id.viewPin1);
        viewPin2 = findViewById(R.id.viewPin2);
        viewPin3 = findViewById(R.id.viewPin3);
        viewPin4 = findViewById(R.id.viewPin4);
        
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getApplicationInfo().labelRes);
        
        layoutKeyboard = findViewById(R.id.LayoutKeyboard);

        ImageButton btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setImageDrawable(Misc.GetIcon(this, R.drawable.com_ic_backspace_outline_white_32dp, R.color.com_Button_TextColor_normal));        
        
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (pin.length() > 0)
            	{
            		// Backspace removes only the last digit and redraws the indicators.
            		pin = pin.substring(0, pin.length() - 1); 
            		
            		setVisibilityPin();
            	}
            }
        });

        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press on backspace clears every digit at once.
                ClearPin();
                return false;
            }
        });
        
        ImageButton btnExit = findViewById(R.id.btnExit);
        btnExit.setImageDrawable(Misc.GetIcon(this, R.drawable.com_ic_arrow_left_white_32dp, R.color.com_Button_TextColor_normal));

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();

                // This cancel result makes onActivityResultSecurity finish the protected activity
                // as well.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        
        ImageView imgFingerprint = findViewById(R.id.ImgFingerprint);
        TextView txtFingerprintStatus = findViewById(R.id.TxtFingerprintStatus);
        
        // Fingerprint is offered only when verifying an existing PIN, and only on API 23 or later,
        // where FingerprintManager exists.
        if ((operation == Operation.Authenticate || operation == Operation.ConfirmOperation) && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        	boolean securityFP = SecurityPreference.GetFingerprintEnabled(this);
        	
            // Fingerprint is only offered once a PIN has been entered at least once
            if (securityFP && !NeedFirstPin())
            {
        	    // The helper is created whenever the preference is on. The icon and status text
        	    // appear only if the hardware can authenticate, yet onResume still starts
        	    // listening whenever the helper exists.
        	    mFingerprintUiHelper = new FingerprintUiHelper((FingerprintManager)getSystemService(FINGERPRINT_SERVICE), imgFingerprint, txtFingerprintStatus, this);
                if (mFingerprintUiHelper.isFingerprintAuthAvailable()) 
                {
            	    imgFingerprint.setVisibility(View.VISIBLE);
            	    txtFingerprintStatus.setVisibility(View.VISIBLE);
                }
            }
            
        }
        else if (operation == Operation.DefinePin || operation == Operation.DefineResetPin)
        {
        	// txtInsertPin is looked up only for the define operations. Later code writes to it
        	// only in the define and confirm states that start from here.
        	txtInsertPin = findViewById(R.id.txtInsertPin);
    		txtInsertPin.setText(R.string.com_security_pin_new);
        	
        }

        if (savedInstanceState != null) {
            // Restoring the saved value keeps the growing penalty after a rotation, instead of
            // resetting it to 2000.
            milliseconds = savedInstanceState.getInt(KEY_milliseconds, milliseconds);

        }
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The sensor listens only while the screen is in the foreground. onPause stops it again.
        if (mFingerprintUiHelper != null) {
        	mFingerprintUiHelper.startListening();
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFingerprintUiHelper != null) {
        	mFingerprintUiHelper.stopListening();
    	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_milliseconds, milliseconds);
    }
    
    private FingerprintUiHelper mFingerprintUiHelper = null;


    private void ClearPin(){

        pin = "";
        setVisibilityPin();
    }
    

    /**
     * Runs when WaitTask finishes. A confirm mismatch drops the first entry and returns to the
     * matching define step without a longer delay. Every other failure adds 1500 ms. Either way
     * the keypad is cleared and re-enabled after ValidatePin disabled it.
     */
    private void IncorrectPin(){

        if (operation == Operation.ConfirmPin){
            txtInsertPin.setText(R.string.com_security_pin_new);
            newPin = "";
            operation = Operation.DefinePin;
        }
        else if (operation == Operation.ConfirmResetPin){
            txtInsertPin.setText(R.string.com_security_pin_new);
            newPin = "";
            operation = Operation.DefineResetPin;
        }
        else
            milliseconds = milliseconds + 1500;
        
        ClearPin();
        
        layoutKeyboard.setEnabled(true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {

        // Back on the authenticate screen opens the home screen instead of finishing, so it cannot
        // uncover the protected activity underneath. Other operations finish normally, which
        // leaves the default canceled result.
        if (operation == Operation.Authenticate)
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
            super.onBackPressed();
    }
    
    /**
     * Click handler for the digit buttons, which appends each button's text. The fourth digit
     * triggers validation at once, and further taps are ignored until the pin gets shorter.
     */
    public void clickPin(View view)
    {
    	if (pin.length() < 4)
    	{
    		
    		Button button = (Button)view;
    		pin += button.getText().toString();
    		
    		setVisibilityPin();
    		
    		if(pin.length() == 4)
    			ValidatePin();
    			
    	}

    }
    
    private void setVisibilityPin()
    {
    	// Fills the first pin.length() indicators and empties the rest. For example, a length of 2
    	// fills dots 1 and 2 and empties dots 3 and 4.
    	switch(pin.length())
    	{
	    	case 0:
	    		viewPin1.setBackgroundResource(R.drawable.com_security_unpin);
	    		viewPin2.setBackgroundResource(R.drawable.com_security_unpin);
	    		viewPin3.setBackgroundResource(R.drawable.com_security_unpin);
	    		viewPin4.setBackgroundResource(R.drawable.com_security_unpin);
	    		
	    		break;
	    		
	    	case 1:
	    		viewPin1.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin2.setBackgroundResource(R.drawable.com_security_unpin);
	    		viewPin3.setBackgroundResource(R.drawable.com_security_unpin);
	    		viewPin4.setBackgroundResource(R.drawable.com_security_unpin);
	    		
	    		break;
	    		
	    	case 2:
	    		viewPin1.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin2.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin3.setBackgroundResource(R.drawable.com_security_unpin);
	    		viewPin4.setBackgroundResource(R.drawable.com_security_unpin);
	    		
	    		break;
	    		
	    	case 3:
	    		viewPin1.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin2.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin3.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin4.setBackgroundResource(R.drawable.com_security_unpin);
	    		
	    		break;
	    		
	    	case 4:
	    		viewPin1.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin2.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin3.setBackgroundResource(R.drawable.com_security_pin);
	    		viewPin4.setBackgroundResource(R.drawable.com_security_pin);
	    		
	    		break;
    	}
    		
    }
    
    private void ValidatePin()
    {
    	
    	try {

            // The keypad stays disabled while a result is pending. Only IncorrectPin turns it back
            // on, because every successful path finishes the activity.
            layoutKeyboard.setEnabled(false);

            if (operation == Operation.Authenticate || operation == Operation.ConfirmOperation) {

                // The login PIN is checked first, so when the reset PIN equals the login PIN,
                // authentication wins and nothing is wiped.
                if (pin.equals(getPassword(this))) {
                    // Recording the success time starts a new timeout window for ValidateSecurity.
                    SaveValidateLastTime();
                    setPinIntroduced();

                    setResult(Activity.RESULT_OK);
                    finish();

                } else if (pin.equals(getPasswordDataReset(this)))
                {
                    // The data reset PIN wipes all stored data
                    DataReset();

                    // This extra tells onActivityResultSecurity in the caller to finish and
                    // relaunch itself over the wiped data.
                    Intent intent = new Intent();
                    intent.putExtra(AuthenticationActivity.KEY_DataReset, true);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                else {
                    // A wrong PIN starts the penalty wait. IncorrectPin runs after it, so the
                    // delay grows only once the wait has ended.
                    new WaitTask(this, milliseconds).execute((Void) null);
                }
            } else if (operation == Operation.RemovePin) {

                if (pin.equals(getPassword(this))) {

                    RemovePin();

                    setResult(Activity.RESULT_OK);
                    finish();

                } else {
                    new WaitTask(this, milliseconds).execute((Void) null);
                }
            } else if (operation == Operation.DefinePin) {
                txtInsertPin.setText(R.string.com_security_pin_new_confirm);
                // The first entry is stored and the state moves to its confirm step. The next four
                // digits must equal newPin before anything is saved.
                newPin = pin;
                operation = Operation.ConfirmPin;

                ClearPin();
            } else if (operation == Operation.DefineResetPin) {
                txtInsertPin.setText(R.string.com_security_pin_new_confirm);
                newPin = pin;
                operation = Operation.ConfirmResetPin;

                ClearPin();
            } else if (operation == Operation.ConfirmPin) {
                if (pin.equals(newPin)) {
                    // The PIN is saved only after two matching entries. A mismatch goes through
                    // WaitTask, and IncorrectPin then restarts the define step.
                    savePassword(newPin);

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    new WaitTask(this, milliseconds).execute((Void) null);
                }
            } else if (operation == Operation.ConfirmResetPin) {
                if (pin.equals(newPin)) {
                    saveDataReset(newPin);

                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    new WaitTask(this, milliseconds).execute((Void) null);
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void RemovePin() 
    {

        SharedPreferences.Editor editor = null;
        DbAdapterBase dbAdapter = null;

        try
        {
            SharedPreferences settings = getSharedPreferencesSecurity(this);

            editor = settings.edit();
            // Clears the whole PREF_SECURITY file, salt and needFirstPin flag included, before
            // clearing the database copy. After this, hasPassword returns false and
            // ValidateSecurity stops asking.
            editor.clear();
            editor.commit();


            dbAdapter = ((MyApplication) getApplicationContext()).getDbAdapter(this, false);

            dbAdapter.clearPassword();

        }
        catch(Exception e)
        {
            Message.ShowError(e, this);
        }
        finally
        {
            if (dbAdapter != null){
                // The adapter is released in finally on every path, including when an error was
                // shown.
                dbAdapter.dispose();
            }
        }

    }

    /**
     * Static, so a caller with only a Context can drop the reset PIN without opening this screen.
     */
    public static void RemoveResetPin(Context context) {

        DbAdapterBase dbAdapter = null;

        try
        {
            SharedPreferences settings = getSharedPreferencesDataReset(context);
            settings.edit().clear().commit();

            dbAdapter = ((MyApplication) context.getApplicationContext()).getDbAdapter(context, false);

            dbAdapter.clearDataReset();

        }
        catch(Exception e)
        {
            Message.ShowError(e, context);
        }
        finally
        {
            if (dbAdapter != null){

                dbAdapter.dispose();
            }
        }

    }

    private void DataReset()
    {
        DbAdapterBase dbAdapter = null;

        try
        {
            // Both PINs are removed before the data wipe, so no lock remains afterwards and
            // hasPassword returns false.
            RemoveResetPin(this);
            RemovePin();

            dbAdapter = ((MyApplication) getApplicationContext()).getDbAdapter(this, false);

            dbAdapter.DataReset();

        }
        catch(Exception e)
        {
            Message.ShowError(e, this);
        }
        finally
        {
            if (dbAdapter != null){

                dbAdapter.dispose();
            }
        }

    }

    private void savePassword(String pass)
    {
        SharedPreferences.Editor editor = null;
        DbAdapterBase dbAdapter = null;

        try
        {
            SharedPreferences settings = getSharedPreferencesSecurity(this);

            // Each save uses a new random salt. The salt is stored next to the encrypted PIN so
            // getPassword can decrypt it, and the database receives the same pair.
            String salt = SimpleCrypto.getRandomString();
            String passwordSave = SimpleCrypto.encrypt(salt, pass);

            editor = settings.edit();
            editor.putString(KEY_Password, passwordSave);
            editor.putString(KEY_Salt, salt);
            editor.commit();

            dbAdapter = ((MyApplication) getApplicationContext()).getDbAdapter(this, false);

            dbAdapter.savePassword(passwordSave, salt);

        }
        catch(Exception e)
        {
            Message.ShowError(e, this);
        }
        finally
        {
            if (dbAdapter != null){

                dbAdapter.dispose();
            }
        }

    }

    private void saveDataReset(String pass)
    {
        SharedPreferences.Editor editor = null;
        DbAdapterBase dbAdapter = null;

        try
        {
            SharedPreferences settings = getSharedPreferencesDataReset(this);

            // Works like savePassword, but writes to the PREF_DATARESET file and to the reset slot
            // of the database.
            String salt = SimpleCrypto.getRandomString();
            String passwordSave = SimpleCrypto.encrypt(salt, pass);

            editor = settings.edit();
            editor.putString(KEY_Password, passwordSave);
            editor.putString(KEY_Salt, salt);
            editor.commit();

            dbAdapter = ((MyApplication) getApplicationContext()).getDbAdapter(this, false);

            dbAdapter.saveDataReset(passwordSave, salt);

        }
        catch(Exception e)
        {
            Message.ShowError(e, this);
        }
        finally
        {
            if (dbAdapter != null){

                dbAdapter.dispose();
            }
        }

    }
    
    /**
     * Returns true only when a non-empty encrypted password is stored. A missing value, or a
     * failure while reading that shows an error, returns false.
     */
    public static boolean hasPassword(Context context) 
    {

        boolean isEmpty = true;

        try
        {
            SharedPreferences settings = getSharedPreferencesSecurity(context);
            String password = settings.getString(KEY_Password, null);

            isEmpty = sStrings.isEmpty(password);
        }
        catch(Exception e) 
        {
            Message.ShowError(e, context);
        }

        return !isEmpty;
    }

    public static boolean hasPasswordDataReset(Context context)
    {

        boolean isEmpty = true;

        try
        {
            SharedPreferences settings = getSharedPreferencesDataReset(context);
            String password = settings.getString(KEY_Password, null);

            isEmpty = sStrings.isEmpty(password);
        }
        catch(Exception e)
        {
            Message.ShowError(e, context);
        }

        return !isEmpty;
    }

    /**
     * Decrypts with the salt saved beside the ciphertext. ValidatePin compares the plain result
     * with the typed digits using equals.
     */
    private static String getPassword(Context context) throws Exception 
    {
        String password = null;

        SharedPreferences settings = getSharedPreferencesSecurity(context);

        String salt = settings.getString(KEY_Salt, null);
        String passwordEncrypt = settings.getString(KEY_Password, null);

        password = SimpleCrypto.decrypt(salt, passwordEncrypt);
        
        return password;
    }

    private static String getPasswordDataReset(Context context) throws Exception
    {
        String password = null;

        SharedPreferences settings = getSharedPreferencesDataReset(context);

        String salt = settings.getString(KEY_Salt, null);
        String passwordEncrypt = settings.getString(KEY_Password, null);

        password = SimpleCrypto.decrypt(salt, passwordEncrypt);

        return password;
    }

    public static SharedPreferences getSharedPreferencesSecurity(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREF_SECURITY, MODE_PRIVATE);

        return settings;
    }

    public static SharedPreferences getSharedPreferencesDataReset(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(PREF_DATARESET, MODE_PRIVATE);

        return settings;
    }

    /**
     * Returns false only when it launched the PIN screen and the timeout limit is 10 or more.
     * Every other case returns true: no password set, still inside the window, a short limit, or
     * an exception.
     */
    public static boolean ValidateSecurity(Activity currentActivity)
    {

        boolean exit = true;

        try {

            if (hasPassword(currentActivity))
            {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(currentActivity);

                // An unset index falls back to 2. The index selects an entry of TimeLimitValues,
                // which Misc.GetInt then parses.
                int prefValue = preferences.getInt("prefSecurityTimeoutIndex", -1);

                if (prefValue == -1) {
                    prefValue = 2;
                }

                String timeoutLimitString = currentActivity.getResources().getStringArray(R.array.TimeLimitValues)[prefValue];
                int timeoutLimit = Misc.GetInt(timeoutLimitString);


                long lastValidade = preferences.getLong(Key_validateLastTime, 0);
                long now = DateTime.Now();

                // The lock is due once now passes the last validation plus the limit. For example,
                // last = 1000 and limit = 60000 give a deadline of 61000, so now = 70000 launches
                // the screen.
                if (now > (lastValidade + timeoutLimit)) {
                    Intent intent = new Intent(currentActivity, AuthenticationActivity.class);
                    intent.putExtra(KEY_Operation, Operation.Authenticate.ordinal());

                    // SINGLE_TOP stops a second PIN screen instance from being created when one is
                    // already at the top of the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    currentActivity.startActivityForResult(intent, AuthenticationActivity.RESULT_SECURITY);

                    if (timeoutLimit >= 10) {
                        exit = false;
                    }
                } else {
                    final SharedPreferences.Editor editor = preferences.edit();
                    // Each check inside the window saves now, so the window slides forward. An app
                    // in steady use stays unlocked as long as no gap exceeds the limit.
                    editor.putLong(Key_validateLastTime, now).commit();
                }

            }
        }
        catch(Exception e){

            Message.ShowError(e, currentActivity);

        }

        return exit;
    }

    private void SaveValidateLastTime() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Key_validateLastTime, DateTime.Now());
        editor.commit();

    }

    @Override
    public void onAuthenticated() {

        // A fingerprint success records the validation time and returns OK like a correct PIN, but
        // it does not call setPinIntroduced.
        SaveValidateLastTime();

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onError() {

    }

    public boolean NeedFirstPin() {

        // Missing means false, so fingerprint is offered unless the flag was stored as true.
        return getSharedPreferencesSecurity(this).getBoolean(Key_NeedFirstPin, false);
    }

    /**
     * Uses apply, which writes in the background, while the other preference writes here use
     * commit.
     */
    public void setPinIntroduced() {

        getSharedPreferencesSecurity(this)
                .edit()
                .putBoolean(Key_NeedFirstPin, false)
                .apply();
    }
}
