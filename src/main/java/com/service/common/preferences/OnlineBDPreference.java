/*
 * Wires the online database backup settings screen to MyDrive. Listeners registered in
 * LoadPreferences act at once when a default Drive account is stored, or else launch an account
 * chooser. onActivityResult then resumes the pending backup, restore or auto-backup once the
 * chooser or a resolution screen returns. The myDriveAccount field carries the account picked by
 * readDefaultAccount or readAccount into saveFileToDrive, restoreFileFromDrive and
 * saveDefaultAccount, so one of those reads must run first. Each launched activity uses a request
 * code in the 1003–1009 range that selects its follow-up branch.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.Misc;
import com.service.common.R;
import com.service.common.adapters.DbAdapterBase;
import com.service.common.drive.MyDrive;

public class OnlineBDPreference extends PreferenceBase 
{
    final public static String KeyPrefDBOnlineBackupAuto = "prefDBOnlineBackupAuto";
    final public static String KeyPrefDBOnlineRestoreMenu = "prefDBOnlineRestoreMenu";
    
    private CheckBoxPreference prefDBOnlineAccountDefault;
    private CheckBoxPreference prefDBOnlineBackupAuto;
    private CheckBoxPreference prefDBOnlineRestoreMenu;
    private Preference prefDBOnlineBackupClear;
    private String myDriveAccount;
    
    public OnlineBDPreference(PreferenceActivity activity)
    {
        super(activity);
        // LoadPreferences dereferences every findPreference result without a null check, so the
        // preference XML must already be loaded before this constructor runs.
        LoadPreferences();
    }
    
    public OnlineBDPreference(PreferenceFragment fragment)
    {
        super(fragment);
        LoadPreferences();
    }
    
    private void LoadPreferences()
    {
        PreferenceScreen prefDBOnlineBackup = (PreferenceScreen)findPreference("prefDBOnlineBackup");

        prefDBOnlineBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
        {
            @Override
            public boolean onPreferenceClick(Preference preference) 
            {
                // An empty database only gets a message. Otherwise the upload starts now if a
                // default account exists; if not, the chooser is launched with code 1003 and
                // onActivityResult finishes the backup.
                if (DbAdapterBase.IsEmpty(mActivity))
                    Message.ShowMessageShort(mContext, R.string.com_PrefDBBackupSummaryEmpty_2);
                else if (readDefaultAccount(1003))
                    saveFileToDrive();
                
                return true;
	         }
	    });

        PreferenceScreen prefDBOnlineRestore = (PreferenceScreen)findPreference("prefDBOnlineRestore");

        prefDBOnlineRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Without a stored default account the chooser is launched with code 1004, and
                // case 1004 in onActivityResult performs the restore.
                if (readDefaultAccount(1004))
                    restoreFileFromDrive();

                return true;
            }
        });

        prefDBOnlineAccountDefault = (CheckBoxPreference)findPreference("prefDBOnlineAccountDefault");
        
        prefDBOnlineAccountDefault.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
     	    public boolean onPreferenceChange(Preference preference, Object newValue) 
     	    {
                // Returning false leaves the box unchecked until an account is picked, and case
                // 1005 checks it. Unchecking also turns off auto backup and disables the restore
                // menu and clear entries.
                if (newValue.equals(true))
                {
                	chooseDefaultAccount();
                    return false;
                } 

                SetAccountDefault(false);
                prefDBOnlineBackupAuto.setChecked(false);
                backupManagerDataChanged();
              
                return true;
     	    }
        });

        prefDBOnlineBackupAuto = (CheckBoxPreference)findPreference(KeyPrefDBOnlineBackupAuto);

        prefDBOnlineBackupAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
        {
            public boolean onPreferenceChange(Preference preference, Object newValue) 
            {
                if (newValue.equals(true)) 
                {
                	// Auto backup needs a default account, so without one the account chooser runs
                	// first. Returning false keeps the box unchecked here; it is checked later,
                	// for example by case 1009 in onActivityResult.
                	if (prefDBOnlineAccountDefault.isChecked())
                		connectAutoBackup();
                	else
                		chooseDefaultAccount();
                    
                    return false;
                } 
                
                backupManagerDataChanged();
                return true;
            }
        });

        prefDBOnlineRestoreMenu = (CheckBoxPreference)findPreference(KeyPrefDBOnlineRestoreMenu);

        // Accepts every value with no side effect, so the stored setting simply follows the
        // checkbox.
        prefDBOnlineRestoreMenu.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                return true;
            }
        });

        prefDBOnlineBackupClear = findPreference("prefDBOnlineBackupClear");
        prefDBOnlineBackupClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
        	@Override
            public boolean onPreferenceClick(Preference preference)
        	{
        		// Clearing the online backup asks for confirmation first, and only the positive
        		// button calls MyDrive.clearBackup.
        		new AlertDialog.Builder(mContext)
        		.setIcon(Misc.GetIconWaning(mContext))
        		.setTitle(R.string.com_Warning_2)
        		.setMessage(R.string.com_prefDBOnlineBackupClearSummary)
        		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
        		{ 
        			@Override
        			public void onClick(DialogInterface dialog, int which) 
        			{
        				new MyDrive(mActivity).clearBackup();
        			}
        		}).setNegativeButton(android.R.string.cancel, null).show();

        		return false;
        	}
        });

        // Brings the summary and the enabled state of the dependent entries in line with the
        // persisted checkbox value.
        SetAccountDefault();
    }
    
    private void chooseDefaultAccount()
    {
    	if (MyDrive.checkPlayServices(mActivity))
    	{
    		try 
    		{
    			// Code 1005 routes the chosen account to the default-account branch of
    			// onActivityResult.
    			startActivityForResult(MyDrive.GetChooseAccountIntentAppData(mContext), 1005);
    		} 
    		catch (Exception ex) 
    		{
        		Message.ShowError(ex, mActivity);
    		}
    	}    	
    }
    
    private void connectAutoBackup()
    {
    	// The checkbox is disabled and shows a connecting summary while MyDrive.AutoBackupCheck
    	// runs with this preference handle.
    	prefDBOnlineBackupAuto.setEnabled(false);
    	prefDBOnlineBackupAuto.setSummaryOff(R.string.com_drive_Connecting);
    	backupManagerDataChanged();

        new MyDrive(mActivity).AutoBackupCheck(prefDBOnlineBackupAuto);
    }

    private void SetAccountDefault()
    {
    	SetAccountDefault(prefDBOnlineAccountDefault.isChecked());
    }

    private void SetAccountDefault(boolean enabled)
    {
        // The checked summary shows the stored account. The restore menu and clear entries are
        // usable only while a default account is enabled.
        prefDBOnlineAccountDefault.setSummaryOn(GetAccountDefault());
        prefDBOnlineRestoreMenu.setEnabled(enabled);
        prefDBOnlineBackupClear.setEnabled(enabled);    	
    }
    
    private String GetAccountDefault()
    {
    	return  MyDrive.getDefaultAccount(mContext);
    }

	private void saveFileToDrive()
	{
		Message.ShowMessageShort(mActivity, R.string.com_UploadingFile);
		// Relies on myDriveAccount having been filled by readDefaultAccount or readAccount just
		// before.
		new MyDrive(mActivity, myDriveAccount).saveFileToDrive(false);
	}

	private void restoreFileFromDrive()
	{
		new MyDrive(mActivity, myDriveAccount).restoreFileFromDrive();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
      	// Only RESULT_OK resumes work. A cancel shows "canceled" for the resolution retries (1006,
      	// 1007, 1009) and "permission denied" for the account choosers (1003–1005).
      	if (resultCode == Activity.RESULT_OK)
      	{
			switch (requestCode)
			{
				// account chosen for a backup
				case 1003:
					if (readAccount(data))
						saveFileToDrive();
	
					break;
				// account chosen for a restore
				case 1004:
					if (readAccount(data))
						restoreFileFromDrive();
					
					break;
				// backup retried after resolution
				case 1006:
					saveFileToDrive();
					break;
				// auto backup connected after resolution
				case 1009:
					prefDBOnlineBackupAuto.setChecked(true);
					break;
				// restore retried after resolution
				case 1007:
					restoreFileFromDrive();
					break;
				// default account chosen
				case 1005:
					// On success the account is persisted, the default box is checked and auto
					// backup starts connecting. SetAccountDefault runs either way, so the summary
					// and enabled state stay consistent even when no account came back.
					if (readAccount(data))
					{
						saveDefaultAccount();
		        		prefDBOnlineAccountDefault.setChecked(true);
		        		connectAutoBackup();
					}
					SetAccountDefault();
					break;
        	}
      	} 
      	else if (resultCode == Activity.RESULT_CANCELED)
		{
			switch (requestCode)
			{
				case 1009:
				case 1006:
				case 1007:
                    Message.ShowMessageShort(mContext, R.string.com_Canceled);
					break;
				case 1003:
				case 1004:
				case 1005:
                    Message.ShowMessageShort(mContext, R.string.com_PermissionDenied_2);
					break;
			}
      	}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Thumbnails are rebuilt only when the permission request with code 24219 is validated as
		// granted.
		if (Misc.ValidarPermissionResult(mActivity, requestCode, grantResults))
		{
			if (requestCode == 24219)
	    		DbAdapterBase.updateThumbnails(mContext);
		}
	}

	/**
	 * Returns true only when a default account is stored. Otherwise it launches the chooser with
	 * requestCod and returns false, so the caller waits for onActivityResult. Nothing is launched
	 * if the Play Services check fails.
	 */
	private boolean readDefaultAccount(int requestCod)
	{
		myDriveAccount = GetAccountDefault();

		if (sStrings.isEmpty(myDriveAccount))
		{
			if (MyDrive.checkPlayServices(mActivity))
			{
				try
				{
					startActivityForResult(MyDrive.GetChooseAccountIntentAppData(mContext), requestCod);
				} catch (Exception e) {
					Message.ShowError(e, mActivity);
				}
			}
		}
		else
			return true;

		return false;
	}

	private boolean readAccount(Intent data)
	{
		myDriveAccount = MyDrive.readAccount(mContext, data);
		
		// An empty account yields false, so the callers in onActivityResult skip the Drive
		// operation.
		return !sStrings.isEmpty(myDriveAccount);
	}

	public void saveDefaultAccount() 
	{ 
		// Persists the account picked in myDriveAccount under the key "prefAccounDefault".
		saveSettings("prefAccounDefault", myDriveAccount); 
	}
}
