/*
 * Drives a fingerprint prompt's icon and status text from the platform FingerprintManager
 * callbacks and reports the final outcome through Callback. startListening checks hardware and
 * enrolment, then starts authentication with a fresh CancellationSignal. stopListening cancels
 * that signal and marks the cancellation as self-made, so the error it triggers is ignored. Help,
 * failure and error messages all go through showError, which schedules mResetErrorTextRunnable to
 * restore the idle prompt after ERROR_TIMEOUT_MILLIS; success removes that pending reset. The
 * final Callback calls are posted on the icon view after a delay, so the user sees the error or
 * success state first.
 */
package com.service.common.security;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.base.Message;
import com.service.common.R;

public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Delay before the status text returns to the idle prompt, and also before Callback.onError
     * runs after a fatal error.
     */
    private static final long ERROR_TIMEOUT_MILLIS = 1600L;
    /**
     * Pause between showing the success state and calling Callback.onAuthenticated.
     */
    private static final long SUCCESS_DELAY_MILLIS = 600L;

    private final ImageView mIcon;
    private final TextView mErrorTextView;
    private final Callback mCallback;
    /**
     * Replaced on each startListening call and cleared by stopListening; null means there is no
     * session this helper can cancel.
     */
    private CancellationSignal mCancellationSignal;

    /**
     * Set by stopListening so the cancellation error the platform may then report is neither shown
     * nor passed to Callback.onError.
     */
    private boolean mSelfCancelled;

    public interface Callback {
        void onAuthenticated();

        void onError();
    }

    public FingerprintUiHelper(FingerprintManager fingerprintManager,
                               ImageView icon, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mIcon = icon;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    private final FingerprintManager mFingerprintManager;

    /**
     * Returns true only when hardware is present and fingerprints are enrolled; any exception from
     * these queries is logged and counts as unavailable.
     */
    public boolean isFingerprintAuthAvailable() {
        try {
            return mFingerprintManager.isHardwareDetected() &&
                    mFingerprintManager.hasEnrolledFingerprints();
        }catch (Exception e) {
            Message.LogError(e);
            return false;
        }
    }

    public void startListening() {
        startListening(null);
    }

    /**
     * When authentication is unavailable it returns without touching the views or starting a
     * session, so no callback of any kind follows.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A cancelled CancellationSignal stays cancelled, so each session needs a new one;
        // clearing mSelfCancelled lets this session's errors reach the user again.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;

        // With a null handler, callbacks are delivered on the main looper, which the view updates
        // in every callback rely on.
        mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0 /* flags */, this, null);
        mIcon.setImageResource(R.drawable.com_ic_fingerprint);
    }

    /**
     * Does nothing when no session is active; an exception from cancel is logged rather than
     * thrown.
     */
    public void stopListening() {
        try {
            if (mCancellationSignal != null) {
                // Set before cancel because the platform answers a cancel through
                // onAuthenticationError, which checks this flag.
                mSelfCancelled = true;
                mCancellationSignal.cancel();
                mCancellationSignal = null;
            }
        }catch (Exception e) {
            Message.LogError(e);
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        // The onError post uses the same delay as the text reset, so the message stays visible for
        // that time before the caller reacts.
        if (!mSelfCancelled) {
            showError(errString);
            mIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError();
                }
            }, ERROR_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints are not fatal: they reuse the error display, and Callback is not called.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        // Joins the not-recognised and try-again strings on two lines; a failed match is not
        // fatal, so Callback is not called and the session continues.
        StringBuilder store = new StringBuilder();
        store.append(mIcon.getResources().getText(R.string.com_fingerprint_status_not_recognized));
        store.append("\n");
        store.append(mIcon.getResources().getText(R.string.com_try_again));
        mErrorTextView.setText(store.toString());
        showError(store.toString());
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Removes any pending reset so it cannot replace the success icon and text with the idle
        // prompt.
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mIcon.setImageResource(R.drawable.com_ic_fingerprint_success);
        int color = mErrorTextView.getResources().getColor(R.color.com_success_color, null);
        mErrorTextView.setTextColor(color);
        mErrorTextView.setText(R.string.com_fingerprint_status_success);
        mErrorTextView.setText(R.string.com_fingerprint_status_success);
        // Callback.onAuthenticated runs SUCCESS_DELAY_MILLIS later on the icon view's handler,
        // after the success state has been drawn.
        mIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCallback.onAuthenticated();
            }
        }, SUCCESS_DELAY_MILLIS);
    }

    /**
     * Any earlier pending reset is removed before a new one is posted, so the idle prompt returns
     * ERROR_TIMEOUT_MILLIS after the latest message rather than the first.
     */
    private void showError(CharSequence error) {
        mIcon.setImageResource(R.drawable.com_ic_fingerprint_error);
        mErrorTextView.setText(error);
        int color = mErrorTextView.getResources().getColor(R.color.com_warning_color, null);
        mErrorTextView.setTextColor(color);
        mErrorTextView.removeCallbacks(mResetErrorTextRunnable);
        mErrorTextView.postDelayed(mResetErrorTextRunnable, ERROR_TIMEOUT_MILLIS);
    }

    /**
     * Restores the idle look: neutral text color, the insert-fingerprint prompt and the plain
     * fingerprint icon.
     */
    private Runnable mResetErrorTextRunnable = new Runnable() {
        @Override
        public void run() {
            int color1 = mErrorTextView.getResources().getColor(R.color.com_tertiary_text_dark, null);
            mErrorTextView.setTextColor(color1);
            mErrorTextView.setText(R.string.com_security_pin_insert_fingerprint);
            mIcon.setImageResource(R.drawable.com_ic_fingerprint);
        }
    };

}
