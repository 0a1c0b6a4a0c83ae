package com.sap.cloud4custex;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.security.keystore.KeyGenParameterSpec;

/**
 * This class provides methods that encapsulate APIs that must be
 * called conditionally, depending on API level. In order for the
 * verifier to pass, the best practice is to ensure that API calls are
 * made conditionally, based on the operating system version, which
 * is done in these methods.
 */

public final class ApiModelHelper
{
    /**
     * Creates a notification channel.
     *
     * @param channelId   id of the notification channel
     * @param channelName user visible name of the channel
     * @param importance  importance level of the channel
     * @return the new channel
     */
    public static NotificationChannel createNotificationChannel(String channelId,
            CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    /**
     * Registers a broadcast receiver with the given registration flags.
     *
     * @param ctx
     * @param receiver
     * @param filter
     * @param flags
     * @return
     */
    public static Intent registerReceiver(Aurora ctx,
            BroadcastReceiver receiver, IntentFilter filter,
            int flags) {
        return ctx.registerReceiver(receiver, filter, flags);
    }

    /**
     * Creates a ShortcutInfo builder for the given context and shortcut id.
     *
     * @param context
     * @param id
     * @return
     */
    public static ShortcutInfo.Builder createShortcutInfoBuilder(Context context,
            String id) {
        return new ShortcutInfo.Builder(context, id);
    }

    /**
     * Creates a KeyGenParameterSpec builder for the given keystore alias and purposes.
     *
     * @param keystoreAlias
     * @param purposes
     * @return
     */
    public static KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(String keystoreAlias,
            int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    /**
     * Looks up a system service by its class.
     * @param context
     * @param serviceClass
     * @return
     */
    public static Object getSystemService(Context context,
            Class<?> serviceClass) {
        return context.getSystemService(serviceClass);
    }

}
