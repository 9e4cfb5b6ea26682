/*
 * Starts a scan activity that lives in the on-demand feature module "scannerdfm" and returns its
 * result to the caller's onActivityResult under the given request code. If the module is
 * installed, the activity is started by class name straight away. Otherwise, once the user
 * confirms, StartingInstallModule downloads it through SplitInstallManager. A session listener
 * tracks that download and starts the scan when the state reaches INSTALLED. The public constants
 * name the request code and the extras passed to the scan activity.
 */
package com.velralix.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.service.base.Message;
import com.service.base.sStrings;
import com.service.common.Misc;

public class Scanner {

	/**
	 * Request code used when the caller does not give one.
	 */
	public final static int RESULT_SCAN = 187;
	public static final String KEY_KeyForm = "key";
	public static final String KEY_Result = "Result";
	public static final String KEY_onlyDigits = "onlyDigits";

	/**
	 * The shorter overloads default onlyDigits to false and the request code to RESULT_SCAN.
	 */
	public static void StartingScanActivity(final Activity activity, final String key) {
		StartingScanActivity(activity, key, false);
	}

	public static void StartingScanActivity(final Activity activity, final String key, final boolean onlyDigits) {
		StartingScanActivity(activity, key, Scanner.RESULT_SCAN, onlyDigits);
	}

	public static void StartingScanActivity(final Activity activity, final String key, final int requestCode) {
		StartingScanActivity(activity, key, requestCode, false);
	}

	public static void StartingScanActivity(final Activity activity, final String key, final int requestCode, final boolean onlyDigits) {
		try {
			// The module name checked here must match the one passed to StartingInstallModule
			// below.
			if (SplitInstallManagerFactory.create(activity).getInstalledModules().contains("scannerdfm")) {
				StartScanActivity(activity, key, requestCode, onlyDigits);
			} else {
				// The dialog cannot be dismissed by tapping outside it; OK starts the download and
				// Cancel does nothing more.
				new AlertDialog.Builder(activity).setTitle(R.string.scan_com_Scanner)
												 .setMessage(sStrings.getStringLineBreak(activity, R.string.scan_com_dependencies, R.string.com_continue_2))
												 .setPositiveButton(android.R.string.ok, new OnClickListener() {
													 @Override
													 public void onClick(DialogInterface dialog, int which) {
														 StartingInstallModule(activity, key, requestCode, onlyDigits, "scannerdfm");
													 }
												 })
												 .setNegativeButton(android.R.string.cancel, null)
												 .setCancelable(false)
												 .show();
			}
		} catch (Exception ex) {
			Message.ShowError(ex, activity);
		}
	}

	private static void StartingInstallModule(final Activity activity, final String key, final int requestCode, final boolean onlyDigits, String activityModule) {
		// Without a network connection it returns silently: no dialog and no install.
		if (!Misc.IsNetworkConnected(activity))
			return;

		// One-element array so the anonymous listeners can read the session id that onSuccess
		// writes later; it stays 0 until startInstall succeeds.
		final int[] mySessionId = {0};
		final SplitInstallManager splitInstallManager = SplitInstallManagerFactory.create(activity);

		final ProgressDialog ProgressDlg = new ProgressDialog(activity);
		ProgressDlg.setCancelable(false);
		ProgressDlg.setIcon(Misc.GetIconDownload(activity));
		ProgressDlg.setTitle(R.string.scan_com_Scanner);
		ProgressDlg.setMessage(activity.getString(R.string.com_Downloading));
		ProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		ProgressDlg.setIndeterminate(true);
		// Cancelling asks Play to cancel the session; the dialog then closes when the CANCELED
		// state arrives in the listener.
		ProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				splitInstallManager.cancelInstall(mySessionId[0]);
			}
		});
		ProgressDlg.show();

		SplitInstallRequest request = SplitInstallRequest.newBuilder()
														 .addModule(activityModule)
														 .build();

		final SplitInstallStateUpdatedListener listener = new SplitInstallStateUpdatedListener() {
			@Override
			public void onStateUpdate(SplitInstallSessionState state) {
				// Updates from other install sessions are ignored.
				if (state.sessionId() == mySessionId[0]) {
					switch (state.status()) {
						case SplitInstallSessionStatus.INSTALLED:
							// Starts the scan and then falls into the closing code below, which
							// dismisses the dialog and unregisters the listener.
							StartScanActivity(activity, key, requestCode, onlyDigits);
							// falls through to close the dialog
						case SplitInstallSessionStatus.CANCELED:
						case SplitInstallSessionStatus.FAILED:
							try {
								ProgressDlg.dismiss();
							} catch (Exception ex) {
								Message.ShowError(ex, activity);
							}
							splitInstallManager.unregisterListener(this);
							break;
						// Play needs the user's consent: its confirmation dialog is shown under
						// the caller's request code and the progress dialog closes. The listener
						// stays registered, so a later INSTALLED still starts the scan.
						case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
							try {
								splitInstallManager.startConfirmationDialogForResult(state, activity, requestCode);
							} catch (IntentSender.SendIntentException ex) {
								Message.ShowError(ex, activity);
							}
							try {
								ProgressDlg.dismiss();
							} catch (Exception ex) {
								Message.ShowError(ex, activity);
							}
							break;
					}

				}
			}
		};

		// Registered before startInstall so that no state update is missed.
		splitInstallManager.registerListener(listener);

		splitInstallManager.startInstall(request)
						   .addOnSuccessListener(new OnSuccessListener<Integer>() {
							   @Override
							   public void onSuccess(Integer sessionId) {
								   mySessionId[0] = sessionId;
							   }
						   })
						   .addOnFailureListener(new OnFailureListener() {
							   @Override
							   public void onFailure(Exception ex) {
								   // If the request itself fails, the error is shown, the dialog
								   // closed and the listener removed, since no session will
								   // report.
								   Message.ShowError(ex, activity);
								   ProgressDlg.dismiss();
								   splitInstallManager.unregisterListener(listener);
							   }
						   });
	}

	private static void StartScanActivity(Activity activity, String key, int requestCode, boolean onlyDigits) {
		try {
			// A short loading message is shown first.
			Message.ShowMessageShort(activity, R.string.com_loading);

			Intent intent = new Intent();
			// Addressed by class name, since the activity is in the on-demand module rather than
			// in this code.
			intent.setClassName(activity, "com.service.scannerdfm.ScanActivity");
			intent.putExtra(KEY_KeyForm, key);
			intent.putExtra(KEY_onlyDigits, onlyDigits);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception ex) {
			Message.ShowError(ex, activity);
		}
	}

}
