/*
 * Builds and posts notifications across Android versions behind one API. Builder wraps either a
 * framework Notification.Builder bound to a NotificationChannel (API 26 and later) or a
 * NotificationCompat.Builder (earlier), chosen once by UseCompat; each setter forwards to
 * whichever is non-null and returns this for chaining. Action makes the same choice, so addAction
 * can hand over the matching action object. The static helpers create and register channels on API
 * 26+, build group summary notifications and set a category by version, returning null or doing
 * nothing on older versions.
 */
package com.service.common.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.service.base.Message;
import com.service.common.Misc;

import java.util.List;

public class MyNotification {

    //
    // Default channel
    // Custom "channel_default" description
    //
    @androidx.annotation.Nullable
    public static NotificationChannel GetChannelDefault(Context context, String channel_default, int com_string_channel_default_name) {
        // Below API 26 it returns null; the compat path of Builder never reads the channel, so a
        // null channel works there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channel_default,
                    context.getString(com_string_channel_default_name),
                    NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Getting the channel also registers it; when the manager is missing, registration is
            // skipped but the channel is still returned.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            return mChannel;
        }
        return null;
    }

    //
    // Importance IMPORTANCE_HIGH
    // enableVibration
    // enableLights
    // setLockscreenVisibility PUBLIC
    //
    @androidx.annotation.Nullable
    public static NotificationChannel GetChannelAlarm(Context context, String channel, int com_string_channel_default_name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the notification make sound and show as heads-up; lights and
            // vibration are enabled as well.
            NotificationChannel mChannel = new NotificationChannel(channel,
                    context.getString(com_string_channel_default_name),
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            return mChannel;
        }
        return null;
    }

    //
    // Notification Summary
    //
    public static Builder getNotificationSummary(Context context, int titleResource, int iconId, String group, NotificationChannel channel) {
        // Each overload resolves the title or color and ends in the String-and-color version; the
        // default color is what Misc.getResourceAttributeAccent returns.
        return getNotificationSummary(context, titleResource, iconId, Misc.getResourceAttributeAccent(context), group, channel);
    }

    public static Builder getNotificationSummary(Context context, int titleResource, int iconId, int color, String group, NotificationChannel channel) {
        return getNotificationSummary(context, context.getString(titleResource), iconId, color, group, channel);
    }

    public static Builder getNotificationSummary(Context context, String title, int iconId, String group, NotificationChannel channel) {
        return getNotificationSummary(context, title, iconId, Misc.getResourceAttributeAccent(context), group, channel);
    }

    // Group summary notifications are only built from Android N on
    public static Builder getNotificationSummary(Context context, String title, int iconId, int color, String group, NotificationChannel channel) {
        // Callers must check the result for null before chaining setters or calling notify. On API
        // 26+ the channel must be non-null because the Builder reads its id. The title doubles as
        // ticker, the timestamp is now, and setGroupSummary with setGroup makes this the summary
        // for notifications sharing that group key.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                new Builder(context, channel).
                        setContentTitle(title).
                        setTicker(title).
                        setSmallIcon(iconId).
                        setColor(color).
                        setWhen(System.currentTimeMillis()).
                        setAutoCancel(true).
                        setGroup(group).
                        setGroupSummary(true) : null;
    }

    public static void setCategoryReminder(MyNotification.Builder notification) {
        // The else belongs to the inner version check, so a null builder skips both branches; API
        // 23+ gets CATEGORY_REMINDER, API 21–22 CATEGORY_ALARM, and older versions get no
        // category.
        if (notification != null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notification.setCategory(Notification.CATEGORY_REMINDER);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notification.setCategory(Notification.CATEGORY_ALARM);
            }
    }

    /**
     * Holds exactly one of the two action types, picked by the same UseCompat test as Builder, so
     * it matches any Builder it is added to on the same device.
     */
    public static class Action {
        private NotificationCompat.Action compat = null;
        private Notification.Action system = null;

        public Action(int icon, CharSequence title, PendingIntent intent) {
            if (Builder.UseCompat())
                compat = new NotificationCompat.Action(icon, title, intent);
            else
                system = new Notification.Action(icon, title, intent);
        }

        /**
         * This and the two setters below write the public field of whichever wrapped action was
         * created.
         */
        public void setIcon(int icon) {
            if (compat != null)
                compat.icon = icon;
            else if (system != null)
                system.icon = icon;
        }

        public void setTitle(CharSequence title) {
            if (compat != null)
                compat.title = title;
            else if (system != null)
                system.title = title;
        }

        public void setActionIntent(PendingIntent actionIntent) {
            if (compat != null)
                compat.actionIntent = actionIntent;
            else if (system != null)
                system.actionIntent = actionIntent;
        }
    }

    public static class Builder {
        private android.app.Notification.Builder builder = null;
        private NotificationCompat.Builder builderCompat = null;

        public Builder(Context context, String channel_default, int com_string_channel_default_name) {
            // Creates and registers the default channel on API 26+ and builds on it; below that,
            // the null channel is ignored.
            this(context, GetChannelDefault(context, channel_default, com_string_channel_default_name));
        }
        public Builder(Context context, NotificationChannel channel) {
            // Exactly one of builder and builderCompat ends up non-null, and every setter depends
            // on that to pick its target.
            if (UseCompat())
                builderCompat = new NotificationCompat.Builder(context);
            else
                builder = new android.app.Notification.Builder(context, channel.getId()); // channels are required from Android O
        }

        public static boolean UseCompat() {
            // Below API 26 the compat builder is used; from 26 on, the framework builder with a
            // channel.
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
        }

        public Builder setContentTitle(CharSequence title) {
            if (builder != null)
                builder.setContentTitle(title);
            else
                builderCompat.setContentTitle(title);
            return this;
        }

        public Builder setContentText(String text) {
            if (builder != null)
                builder.setContentText(text);
            else
                builderCompat.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence text) {
            if (builder != null)
                builder.setTicker(text);
            else
                builderCompat.setTicker(text);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            if (builder != null)
                builder.setSmallIcon(icon);
            else
                builderCompat.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int color) {
            if (builder != null)
                builder.setColor(color);
            else
                builderCompat.setColor(color);
            return this;
        }

        public Builder addAction(Action action) {
            // Both this builder and the Action were chosen by UseCompat, so the field passed here
            // is the one that was created.
            if (builder != null)
                builder.addAction(action.system);
            else
                builderCompat.addAction(action.compat);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            addAction(new Action(icon, title, intent));
            return this;
        }

        public Builder setWhen(long when) {
            if (builder != null)
                builder.setWhen(when);
            else
                builderCompat.setWhen(when);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            if (builder != null)
                builder.setAutoCancel(autoCancel);
            else
                builderCompat.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setGroup(String group) {
            if (builder != null)
                builder.setGroup(group);
            else
                builderCompat.setGroup(group);
            return this;
        }

        public Builder setContentIntent(PendingIntent contentIntent) {
            if (builder != null)
                builder.setContentIntent(contentIntent);
            else
                builderCompat.setContentIntent(contentIntent);
            return this;
        }

        public Builder setShowWhen(boolean showWhen) {
            if (builder != null)
                builder.setShowWhen(showWhen);
            else
                builderCompat.setShowWhen(showWhen);
            return this;
        }

        public Builder setCategory(String category) {
            if (builder != null)
                builder.setCategory(category);
            else
                builderCompat.setCategory(category);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            if (builder != null)
                builder.setLargeIcon(icon);
            else
                builderCompat.setLargeIcon(icon);
            return this;
        }


        public Builder setUsesChronometer(boolean usesChronometer) {
            if (builder != null)
                builder.setUsesChronometer(usesChronometer);
            else
                builderCompat.setUsesChronometer(usesChronometer);
            return this;
        }

        public Builder setStyleBigPicture(Bitmap bigPicture, CharSequence contentTitle) {
            // Calls setStyle, so it replaces any style set earlier, including one from addLines,
            // and a later addLines replaces it in turn.
            if (builder != null)
                builder.setStyle(new android.app.Notification.BigPictureStyle().
                        bigPicture(bigPicture).setSummaryText(contentTitle));
            else
                builderCompat.setStyle(new NotificationCompat.BigPictureStyle().
                        bigPicture(bigPicture).setSummaryText(contentTitle));
            return this;
        }

        public Builder addLines(List<String> messages) {
            // A null list leaves the current style untouched; otherwise each string becomes one
            // line of an inbox style, and an empty list still sets an empty inbox style.
            if (messages != null) {
                if (builder != null) {
                    Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                    for (String message : messages) {
                        inboxStyle.addLine(message);
                    }
                    builder.setStyle(inboxStyle);
                }
                else {
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for (String message : messages) {
                        inboxStyle.addLine(message);
                    }
                    builderCompat.setStyle(inboxStyle);
                }
            }
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            if (builder != null)
                builder.setOngoing(ongoing);
            else
                builderCompat.setOngoing(ongoing);
            return this;
        }

        public Builder setPriority(int priority) {
            // From API 26 the channel's importance governs how the notification is shown; priority
            // matters on older versions.
            if (builder != null)
                builder.setPriority(priority);
            else
                builderCompat.setPriority(priority);
            return this;
        }

        public Builder setGroupSummary(boolean groupSummary) {
            if (builder != null)
                builder.setGroupSummary(groupSummary);
            else
                builderCompat.setGroupSummary(groupSummary);
            return this;
        }


        public Builder setProgress(int max, int progress, boolean indeterminate) {
            // Passing max 0, progress 0 and indeterminate false removes the progress bar.
            if (builder != null)
                builder.setProgress(max, progress, indeterminate);
            else
                builderCompat.setProgress(max, progress, indeterminate);
            return this;
        }

        public void notify(Context context, int notificationID) {
            // Builds and posts under notificationID; posting again with the same id replaces the
            // earlier notification. Only SecurityException is logged and swallowed; other
            // exceptions propagate to the caller.
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationID, build());
            }catch(SecurityException e) {
                Message.LogError(e);
            }
        }

        public android.app.Notification build() {
            // Both paths return a framework Notification, since NotificationCompat.Builder.build
            // produces one too.
            return (builder != null) ? builder.build() : builderCompat.build();
        }
    }
}
