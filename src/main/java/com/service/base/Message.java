/*
 * Shared helpers for reporting errors and for handing text, mail and SMS to other apps through
 * intents. Errors are first reduced to one message string by the getErrorMessage overloads, which
 * follow causes until a non-empty message turns up, then logged under the tag Error and shown as
 * an AlertDialog or a Toast. ShowMessage and ShowErrorDialog move UI work to the main thread
 * through the Activity found by unwrapping the context, ShowErrorDialog falling back to a
 * main-looper Handler. The send methods fill an ACTION_SEND, ACTION_SEND_MULTIPLE or ACTION_SENDTO
 * intent and start it, some through a chooser, sending any failure to ShowError.
 */
package com.service.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings({"SameParameterValue", "BooleanMethodIsAlwaysInverted", "unused", "UnusedReturnValue"})
public class Message {

    // Prints the full stack trace to standard error, then logs the reduced message from
    // getErrorMessage.
    public static void LogError(Exception ex) {
        ex.printStackTrace();
        LogError(getErrorMessage(ex));
    }

    public static void LogError(Throwable ex) {
        ex.printStackTrace();
        LogError(getErrorMessage(ex));
    }

    // An Error argument binds here rather than to the Throwable overload; the frames print as one
    // bracketed list through Arrays.toString, and the message comes from the Error overload that
    // also looks inside ExceptionInInitializerError.
    public static void LogError(Error err) {
        System.err.print(Arrays.toString(err.getStackTrace()));
        LogError(getErrorMessage(err));
    }

    // A null message, as getErrorMessage gives for a null Throwable, writes nothing.
    private static void LogError(String errorMessage) {
        if (errorMessage != null)
            Log.e("Error", errorMessage);
    }

    // Callers whose argument has the static type Activity bind to the Activity overload further
    // down, which shows a toast instead. Here an ActivityNotFoundException gets a fixed toast and
    // other exceptions a dialog; if that throws, a long toast with the raw message follows, but
    // only when the context is itself an Activity.
    public static void ShowError(Exception exception, Context context) {
        LogError(exception);
        try {
            if (exception instanceof ActivityNotFoundException)
                ShowMessageLong(context, R.string.base_activityNotHandled);
            else
                ShowErrorDialog(getErrorMessage(exception), context);
        }
        catch(Exception ex) {
            if (context instanceof Activity)
                ShowMessageLong(context, getErrorMessage(exception));
        }
    }

    public static void ShowErrorDialog(String errorMessage, Context context) {
        try {
            // On the main thread, or on any thread below API 23 where isCurrentThread reports
            // true, the dialog is built directly; otherwise building is posted to the main thread.
            if (isCurrentThread(context)) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.base_error)
                        .setMessage(errorMessage).setPositiveButton(android.R.string.ok, null).show();
            } else {
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.base_error)
                                    .setMessage(errorMessage).setPositiveButton(android.R.string.ok, null).show();
                        } catch (Exception ex) {
                            if (context instanceof Activity)
                                ShowMessageLong(context, errorMessage);
                        }
                    }
                };

                // Prefers the unwrapped Activity's runOnUiThread; with no Activity the runnable
                // goes to the context's main looper, and its own catch cannot fall back to a toast
                // since the context is then no Activity.
                Activity activity = getActivityFromContext(context, false);

                if (activity != null)
                    activity.runOnUiThread(runnable);
                else
                    new Handler(context.getMainLooper()).post(runnable);
            }
        } catch (Exception ex) {
            if (context instanceof Activity)
                ShowMessageLong(context, errorMessage);
        }
    }

    // Prefixes the reduced message with the base_error label; from API 31 the two are joined by
    // sStrings.getSepString, before that by sStrings.getStringLineBreak.
    private static String getErrorMessage(Context context, Throwable ex) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? sStrings.getSepString(context, R.string.base_error, getErrorMessage(ex))
                : sStrings.getStringLineBreak(context.getString(R.string.base_error), getErrorMessage(ex));
    }

    // Same prefixing for an Error, but from API 31 the join is a single space: label L and message
    // boom give L, a space, boom.
    private static String getErrorMessage(Context context, Error err) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? context.getString(R.string.base_error).concat(" ").concat(getErrorMessage(err))
                : sStrings.getStringLineBreak(context.getString(R.string.base_error), getErrorMessage(err));
    }

    // Walks the cause chain until a non-empty message. Example: a RuntimeException with no message
    // wrapping an IOException whose message is disk full gives disk full; with neither message nor
    // cause the result is toString, the class name.
    private static String getErrorMessage(Throwable ex) {
        if (ex == null)
            return null;

        String message = ex.getMessage();
        if (!sStrings.isEmpty(message))
            return message;
        else if (ex.getCause() != null)
            return getErrorMessage(ex.getCause());
        else
            return ex.toString();
    }

    // The cause is checked before the Error's own message, so an Error with message x whose cause
    // says y yields y. Next comes the wrapped exception of an ExceptionInInitializerError, then
    // the own message, and last toString.
    public static String getErrorMessage(Error err) {
        if (err.getCause() != null)
            return getErrorMessage(err.getCause());
        else if (err instanceof ExceptionInInitializerError && ((ExceptionInInitializerError) err).getException() != null)
            return getErrorMessage(((ExceptionInInitializerError) err).getException());
        else if (!sStrings.isEmpty(err.getMessage()))
            return err.getMessage();
        else
            return err.toString();
    }

    // Shows a long toast rather than a dialog, with the message prefixed by the error label
    // through getErrorMessage(Context, Throwable).
    public static void ShowError(Exception ex, Activity activity) {
        LogError(ex);

        if (ex instanceof ActivityNotFoundException)
            ShowMessageLong(activity, R.string.base_activityNotHandled);
        else
            ShowMessageLong(activity, getErrorMessage(activity, ex));
    }

    // The labelled message is built first, then logged and shown as a long toast.
    public static void ShowError(Error err, Context context) {
        String errorMessage = getErrorMessage(context, err);
        if (!sStrings.isEmpty(errorMessage)) {
            LogError(errorMessage);
            Log.e("Error", errorMessage);
        }

        ShowMessageLong(context, errorMessage);
    }

    public static void ShowNotSavedMessage(Context context) {
        ShowMessageShort(context, sStrings.getStringLineBreak(context, R.string.base_notSave1, R.string.base_notSave2));
    }

    public static boolean ShowMessageError(Context context, Exception ex) {
        return ShowMessageLong(context, getErrorMessage(ex));
    }

    public static boolean ShowMessageShort(Context context, int messageResId) {
        return ShowMessage(context, context.getString(messageResId), Toast.LENGTH_SHORT);
    }

    public static boolean ShowMessageLong(Context context, int messageResId) {
        return ShowMessage(context, context.getString(messageResId), Toast.LENGTH_LONG);
    }

    public static boolean ShowMessageShort(Context context, CharSequence errorMessage) {
        return ShowMessage(context, errorMessage, Toast.LENGTH_SHORT);
    }

    public static boolean ShowMessageLong(Context context, CharSequence errorMessage) {
        return ShowMessage(context, errorMessage, Toast.LENGTH_LONG);
    }

    // Resolves an Activity from the context and posts the toast through runOnUiThread; otherwise a
    // toast is made directly only on the main thread. Off the main thread with no Activity nothing
    // is shown and false is returned.
    private static boolean ShowMessage(final Context context, final CharSequence errorMessage, final int length) {
        Activity myActivity = getActivityFromContext(context, false);

        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(myActivity, errorMessage, length).show();
                }
            });
            // True means the toast was queued, not that it has appeared yet.
            return true;
        } else if (isMainThread()) {
            Toast.makeText(context, errorMessage, length).show();
            return true;
        } else
            return false;
    }

    // A null activity counts as finished, so callers can skip UI work with one check.
    public static boolean isActivityFinished(Activity activity) {
        if (activity == null)
            return true;
        else
            return activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Looper.isCurrentThread exists only from API 23, so older versions report true and callers
    // act on the calling thread.
    public static boolean isCurrentThread(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getMainLooper().isCurrentThread();
        else
            return true;
    }

    // Unwraps ContextWrapper layers recursively: a ContextThemeWrapper around an Activity yields
    // that Activity, while an Application context ends on a base that is no wrapper and yields
    // null.
    public static Activity getActivityFromContext(Context context, boolean showMessage) {
        if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper)
            return getActivityFromContext(((ContextWrapper) context).getBaseContext(), showMessage);
        else {
            // ShowMessage calls back here with showMessage false, so this toast cannot recurse.
            if (showMessage) ShowMessageShort(context, "Context is not an activity!");

            return null;
        }
    }

    public static void SendEmail(Context context, int titleId, String subject, String message, Uri uri, String... mailTo) {
        xSendEmail(context, titleId, subject, message, null, uri, mailTo);
    }

    public static void xSendEmail(Context context, int titleId, String subject, String message, String extension, Uri uri, String... mailTo) {
        xSendEmail(true, context, context.getString(titleId), subject, message, uri, mailTo);
    }

    public static void SendEmail(Context context, String title, String message, Uri uri, String... mailTo) {
        xSendEmail(false, context, title, title, message, uri, mailTo);
    }

    public static void xSendEmail(Context context, String title, String subject, String message, Uri uri, String... mailTo) {
        xSendEmail(false, context, title, subject, message, uri, mailTo);
    }

    // Attaches one optional URI with a read grant; all the text extras and the start are done by
    // the shared SendEmail.
    public static void xSendEmail(boolean chooser, Context context, String title, String subject, String message, Uri uri, String... mailTo) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // setFlags replaces any flags already set; the grant lets the receiving app read the
            // attached content URI.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        SendEmail(emailIntent, chooser, context, title, subject, message, mailTo);
    }

    public static void SendEmail(Context context, String title, String message, ArrayList<Uri> imageUri, String... mailTo) {
        SendEmail(context, title, message, null, imageUri, mailTo);
    }

    public static void SendEmail(Context context, String title, String message, String extension, ArrayList<Uri> imageUri, String... mailTo) {
        SendEmail(false, context, title, title, message, extension, imageUri, mailTo);
    }

    public static void SendEmail(final Context context, final String title, final String subject, final String message, final String extension, final ArrayList<Uri> imageUri, final String... mailTo) {
        SendEmail(true, context, title, subject, message, extension, imageUri, mailTo);
    }

    // An extension is mapped to a MIME type; a null extension or an unknown one leaves the type
    // unset, and the shared SendEmail then sets its default.
    private static void SendEmail(boolean chooser, Context context, String title, String subject, String message, String extension, final ArrayList<Uri> imageUri, final String... mailTo) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (extension != null)
            emailIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUri);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        SendEmail(emailIntent, chooser, context, title, subject, message, mailTo);
    }

    private static void SendEmail(Intent emailIntent, boolean chooser, final Context context, final String title, final String subject, String message, final String... mailTo) {
        try {
            // Recipients are set only when the first entry is non-empty; an empty array or a blank
            // first entry leaves EXTRA_EMAIL unset so the user enters the address.
            if (mailTo != null && mailTo.length > 0 && !sStrings.isEmpty(mailTo[0]))
                emailIntent.putExtra(Intent.EXTRA_EMAIL, mailTo);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TITLE, title);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            // Only fills in a type when none came from the attachment extension.
            if (emailIntent.getType() == null)
                emailIntent.setType("text/Message");

            if (chooser)
                context.startActivity(Intent.createChooser(emailIntent, title));
            else
                context.startActivity(emailIntent);
        } catch (Exception ex) {
            ShowError(ex, context);
        }
    }

    public static void SendEmailTo(Context context, String to) {
        try {
            // The address goes into the mailto URI itself, with no subject or body.
            Uri uri = Uri.fromParts("mailto", to, null);
            context.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
        } catch (Exception ex) {
            ShowError(ex, context);
        }
    }

    public static void SendEmailTo(Context context, String to, String subject, String message) {
        try {
            // The URI carries no address; recipients go in EXTRA_EMAIL split on semicolons, so a;b
            // gives the two entries a and b.
            Uri uri = Uri.fromParts("mailto", "", null);
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to.split(";"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(emailIntent);
        } catch (Exception ex) {
            ShowError(ex, context);
        }
    }

    public static void SendEmailToBcc(Context context, String to, String subject, String message) {
        try {
            Uri uri = Uri.fromParts("mailto", "", null);
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
            // Same as SendEmailTo but the split addresses go in EXTRA_BCC, hidden from each other.
            emailIntent.putExtra(Intent.EXTRA_BCC, to.split(";"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(emailIntent);
        } catch (Exception ex) {
            ShowError(ex, context);
        }
    }

    public static void SendSMS(Context context, String to, String message) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            // The number goes both into the smsto URI and the address extra, with the text in
            // sms_body, the extras messaging apps commonly read.
            smsIntent.setData(Uri.parse("smsto:" + to));
            smsIntent.putExtra("address", to);
            smsIntent.putExtra("sms_body", message);
            context.startActivity(smsIntent);
        } catch (Exception ex) {
            ShowError(ex, context);
        }
    }

    // The title doubles as the subject.
    public static void SendText(Context context, String title, String message) {
        SendText(context, title, title, message);
    }

    public static void SendText(Context context, int titleId, String subject, String message) {
        SendText(context, context.getString(titleId), subject, message);
    }

    // Always shows a chooser titled with title, so the user picks the receiving app.
    public static void SendText(Context context, String title, String subject, String message) {
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            context.startActivity(Intent.createChooser(intent, title));
        } catch (Exception ex) {
            ShowError(ex, context);
        }
    }

    public static void SendHTML(Context context, String title, String message, String... mailTo) {
        SendHTML(context, title, message, (Uri) null, mailTo);
    }

    public static void SendHTML(Context context, String title, String message, Uri uri, String... mailTo) {
        SendHTML(context, false, title, message, uri, mailTo);
    }

    public static void SendHTML(Context context, String title, String message, ArrayList<Uri> imageUri, String... mailTo) {
        SendHTML(context, false, title, message, imageUri, mailTo);
    }

    public static void SendHTML(Context context, boolean chooser, String title, String message, Uri uri, String... mailTo) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        SendHTML(emailIntent, context, chooser, title, message, mailTo);
    }

    public static void SendHTML(Context context, boolean chooser, String subject, String message, final ArrayList<Uri> imageUri, final String... mailTo) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUri);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        SendHTML(emailIntent, context, chooser, subject, message, mailTo);
    }

    private static void SendHTML(Intent emailIntent, final Context context, boolean chooser, final String title, final String message, final String... mailTo) {
        try {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_TITLE, title);
            // With a null message no text extras are added at all.
            if (message == null)
                emailIntent.setType("text/message");
            else {
                Spanned spanned;
                // From API 24 the flag-taking form is used; the one-argument fromHtml is its older
                // equivalent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
                else
                    spanned = Html.fromHtml(message);

                // Plain text goes in EXTRA_TEXT for apps that ignore HTML, and the HTML string
                // goes in EXTRA_HTML_TEXT.
                emailIntent.putExtra(Intent.EXTRA_TEXT, spanned.toString());
                // The type stays text/plain even though the HTML version rides along in
                // EXTRA_HTML_TEXT.
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, message);
            }
            if (mailTo != null && mailTo.length > 0 && !sStrings.isEmpty(mailTo[0]))
                emailIntent.putExtra(Intent.EXTRA_EMAIL, mailTo);

            if (chooser)
                context.startActivity(Intent.createChooser(emailIntent, title));
            else
                context.startActivity(emailIntent);
        } catch (Exception ex) {
            ShowError(ex, context);
        }
    }

    // Returns an empty string when the package cannot be found, after logging the error.
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogError(e);
            return "";
        }
    }

    public static String getVersionNameRef(Context context) {
        String versionName = getVersionName(context);
        // A version name 1.2 becomes a space plus (1.2) for appending to a title; an empty name is
        // returned as it is.
        return !sStrings.isEmpty(versionName) ? " (".concat(versionName).concat(")") : versionName;
    }

}
