/*
 * Wires up push registration and passes every push event on to one app listener. registerPush
 * makes this object the listener of both Firebase services, starts a RegisterLib registration, and
 * saves appHash and the logo ids to the shared settings file. When RegisterLib calls
 * registerFinish, both services are started with the context saved by registerPush. Each service
 * callback is forwarded unchanged to the PushLibListener if one is set, and is dropped otherwise.
 * Call setPushLibListener before registerPush so the version report reaches the listener.
 */
package com.dorrovio.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.dorrovio.register.RegisterLib;
import com.dorrovio.register.RegisterLibListener;
import com.dorrovio.utils.Logger;

import java.util.Map;

public class PushLib implements PushStatusListener, PushMessageListener, RegisterLibListener {

    private String logTag = "PushLib - PushLib";
    private Context context;
    private PushLibListener listener = null;
    /**
     * These instances exist only so setListener can be called on them. The instance-id service
     * keeps its listener in a static field, so setting it here also reaches the instance that the
     * system starts.
     */
    private PushLibFirebaseMessagingService messagingService = new PushLibFirebaseMessagingService();
    private PushLibFirebaseInstanceIdService instanceIdService = new PushLibFirebaseInstanceIdService();

    /**
     * The Logger calls are static, so creating a PushLib also changes logging settings for every
     * other user of Logger.
     */
    public PushLib() {
        Logger.setLoggingActive(false);
        Logger.setLoggingLevel(Logger.LOG_LEVEL.none);
        Logger.setTag("PushLib");
        Logger.v(logTag, "Constructor");
    }

    @Override
    public void onError(final String message) {
        // Events that arrive while no listener is set are discarded, not queued, and every
        // forwarding method below works the same way.
        if (listener != null)
            listener.onError(message);
    }

    @Override
    public void onGetToken(final String token) {
        if (listener != null)
            listener.onGetToken(token);
    }

    @Override
    public void onReceiveMessage(final Map<String, String> data) {
        if (listener != null)
            listener.onReceiveMessage(data);
    }

    @Override
    public void onReceiveNotification(RemoteMessage.Notification notification) {
        if (listener != null)
            listener.onReceiveNotification(notification);
    }

    @Override
    public void onRegisterToken(final String token) {
        Logger.d("PushLib", "Register Token");
        if (listener != null)
            listener.onRegisterToken(token);
    }

    @Override
    public void onUpdateSettings() {
        if (listener != null)
            listener.onUpdateSettings();
    }

    @Override
    public void onUpdateToken(final String tokenAnt, final String tokenNew) {
        if (listener != null)
            listener.onUpdateToken(tokenAnt,tokenNew);
    }

    /**
     * Depends on the context saved by registerPush, so a call before registerPush fails because
     * context is still null. Each service gets an "app" extra that holds a broadcast PendingIntent
     * built from an empty Intent with request code 0.
     */
    @Override
    public void registerFinish() {
        Logger.v(logTag, "registerFinish");

        Intent messagingIntent = new Intent(context, PushLibFirebaseMessagingService.class);
        messagingIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(messagingIntent);

        Intent instanceIdIntent = new Intent(context, PushLibFirebaseInstanceIdService.class);
        instanceIdIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        context.startService(instanceIdIntent);
    }

    /**
     * Listeners are attached first so that tokens the services report from now on are forwarded.
     * The version string given to the listener is the same literal that is passed to register.
     * RegisterLib is set to wait for a GPS fix before it registers, so registerFinish may arrive
     * much later.
     */
    public void registerPush(final Context context, final String appHash, final int idLogoSmall, final int idLogoLarge) {
        messagingService.setListener(this);
        instanceIdService.setListener(this);

        this.context = context;
        if (listener != null)
            listener.getVersion("2.0492");
        RegisterLib registerLib = new RegisterLib(context);
        registerLib.setRegisterLibListener(this);
        registerLib.setWaitUntilGPSAdquiredToRegister(true);
        registerLib.register("push", "2.0492", "", appHash);
        Logger.v(logTag, "registerPush");
        // This must be the same file the instance-id service reads ("dorrovio_" + "Settings").
        // That service ignores tokens until appHash is non-empty. apply() writes asynchronously.
        SharedPreferences settings = context.getSharedPreferences("dorrovio_" + "Settings", Context.MODE_PRIVATE);
        // The settings are written after register() has been called, so a service that starts
        // early may still read an empty appHash and skip its token.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("appHash", appHash);
        editor.putInt("idLogoSmall", idLogoSmall);
        editor.putInt("idLogoLarge", idLogoLarge);
        editor.apply();
    }

    /**
     * May be called again to replace the listener, or with null to stop forwarding.
     */
    public void setPushLibListener(PushLibListener listener) {
        this.listener = listener;
    }
}
