/*
 * Receives Firebase Cloud Messaging messages, turns them into system notifications and passes each
 * one to a listener held in a static field. onMessageReceived sends messages that carry a console
 * notification with a body to sendNotification, and every other message to createNotification.
 * createNotification reads icon ids from shared preferences, builds one notification per message
 * keyed by an id taken from the arrival time, and chooses the tap action from the data "type"
 * value. A big-picture image is fetched by BitmapDownloadTask and posted from its callback, so the
 * closing listener call is skipped while that download is pending. Messages of any other type can
 * be made silent, are hidden while the app is in the foreground, and can be relayed as a local
 * broadcast.
 */
package com.dorrovio.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorrovio.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Servicio para recibir mensajes de FCM (Firebase Cloud Messaging).
 */
public class PushLibFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Prefix of the shared preferences file, opened as prefix + "Settings", from which both
     * notification paths read their icon resource ids.
     */
    private String notificationPrefix = "dorrovio_";
    /**
     * Static, so a listener set through any instance reaches whichever instance the system creates
     * to deliver messages; every instance in the process shares this one value.
     */
    private static PushMessageListener listener = null;
    /**
     * Refers to the service itself; used for the package name, the package manager, resources and
     * system services.
     */
    private Context context = this;
    /**
     * Reassigned at the start of each notification path before any read, so no value carries over
     * from one message to the next.
     */
    private SharedPreferences preferences;
    private String logTag = "PushLib - PushLibFirebaseMessagingService";

    /**
     * Tap action used by createNotification. The type branches overwrite it, and the big-picture
     * callback reads it only when the image arrives. It is not cleared when a message starts; only
     * the two launcher branches set it to null first.
     */
    private PendingIntent contentIntent = null;

    /**
     * Assigns a listener.
     *
     * @param listener Listener para asignar.
     */
    void setListener(PushMessageListener listener) {
        // Writes the static field, so the last call wins for all instances, and passing null stops
        // every callback.
        PushLibFirebaseMessagingService.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logger.v(logTag, "onMessageReceived");

        // Si viene una notificacion creada por la consola.
        if ( (remoteMessage.getNotification() != null) && (remoteMessage.getNotification().getBody() != null)) {
            // A message whose notification part has a non-null body is handled only here; its data
            // payload is not read on this path.
            sendNotification(remoteMessage.getNotification());
        }

        // Creo la notificacion si solo vienen datos y no la notificacion.
        else {
            // Pure data messages and notifications without a body both take this path.
            createNotification(remoteMessage);
        }

    }

    /**
     * Envia una notificacion de Firebase.
     */
    private void sendNotification(RemoteMessage.Notification notification) {

        Logger.v(logTag, "sendNotification");

        // Uses the app's launcher intent when the package has one; otherwise it wraps an empty
        // Intent that names no activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = launchIntent != null ? launchIntent : new Intent();
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target activity forward by
        // finishing the activities stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A local variable that hides the field, so this path leaves alone the tap action that
        // createNotification keeps. FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Obtengo el nombre
        preferences = context.getSharedPreferences(notificationPrefix + "Settings", Context.MODE_PRIVATE);

        // All console notifications share one channel named after the package, e.g.
        // "com.app.channel".
        String channelId = context.getPackageName() + ".channel";

        // Notification channels exist only from Android O onward. Creating one again with the same
        // id does not reset the user's settings for it, so this can run on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, "Background Channel", importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The small icon comes from the stored preference and is 0 when none was saved. The title
        // is fixed text; only the body comes from the message.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(preferences.getInt("idLogoSmall", 0))
                .setContentTitle("Firebase Push Notification")
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The fixed id 0 makes each console notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }

        if (listener != null) {
            // The listener gets the original Firebase notification object, after the notification
            // has been posted.
            listener.onReceiveNotification(notification);
        }

    }

    /**
     * Creo una notificacion a partir de los datos enviados al servicio.
     *
     * @param remoteMessage Datos recibidos.
     */
    private void createNotification(RemoteMessage remoteMessage) {

        Logger.v(logTag, "createNotification");

        // Mensaje recibido
        final Map<String, String> mensaje = new HashMap<>();

        // Obtengo los datos personalizados del SharedPreferences
        preferences = context.getSharedPreferences(notificationPrefix + "Settings", Context.MODE_PRIVATE);

        // Obtengo el icono de la notificacion
        final int idLogoSmall = preferences.getInt("idLogoSmall", 0);

        // Obtengo el icono de la notificacion
        final int idLogoLarge = preferences.getInt("idLogoLarge", 0);

        // Creo una notificacion por defecto
        final int id = (int) System.currentTimeMillis();
        // Channel id used when the data names no channel.
        String channel = "channel";

        if (remoteMessage.getData().get("channel") != null) {
            // A data "channel" of "news" becomes the package name plus ".news", e.g.
            // "com.app.news", so a sender can spread messages over several channels.
            channel = context.getPackageName() + "." + remoteMessage.getData().get("channel");
        }

        // The data "type" wins; without it the Firebase message type is used. This value picks
        // which branch below builds the notification.
        final String type = remoteMessage.getData().get("type") != null ? remoteMessage.getData().get("type") : remoteMessage.getMessageType();

        // Obtengo el tipo de notificacion
        if (remoteMessage.getData().get("type") != null) {
            // Both branches store the same value as type, so the map for the listener carries the
            // resolved type.
            mensaje.put("type", remoteMessage.getData().get("type"));
        }
        else {
            mensaje.put("type", type);
        }

        // Obtengo el mensaje de la notificacion
        final String message = remoteMessage.getData().get("message");
        // A missing "message" key is stored as a null value in the map handed to the listener.
        mensaje.put("message", message);

        // Obtengo el titulo de la notificacion
        final String title = remoteMessage.getData().get("titulo");
        // The title is read from the "titulo" data key but stored under "title" in the listener
        // map.
        mensaje.put("title", title);

        // Obtengo el id de la notificacion
        mensaje.put("id", "" + id);

        // Creo el canal de notificaciones
        assert type != null;
        // Same channel setup as the console path, but with the per-message channel id worked out
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel_notification = new NotificationChannel(channel, "Background Channel", importance);
            channel_notification.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (nm != null) {
                nm.createNotificationChannel(channel_notification);
            }
        }

        // Mando la notificacion personalizada
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // One builder is shared by the type branches and the image callback. Later setters
        // overwrite earlier ones, so what the callback sets is what the big-picture notification
        // finally shows.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channel);

        // Muestro la notificacion con la imagen.
        boolean notificacionBigPicture = false;
        BitmapDownloadTask task = null;

        // The big-picture layout is chosen only when androidNotyStyle is exactly
        // "bigPictureStyle"; each style field is copied into the listener map as it is read.
        if ( (remoteMessage.getData().get("androidNotyStyle") != null) && remoteMessage.getData().get("androidNotyStyle").equals("bigPictureStyle")) {
            mensaje.put("androidNotyStyle", remoteMessage.getData().get("androidNotyStyle"));

            // Declared final so the anonymous download callback can capture it.
            final NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();

            if (remoteMessage.getData().get("bigPictureStyleExpandedTitle") != null) {
                // The expanded title and the summary are optional and only appear when the
                // notification is expanded.
                bigStyle.setBigContentTitle(remoteMessage.getData().get("bigPictureStyleExpandedTitle"));
                mensaje.put("bigPictureStyleExpandedTitle", remoteMessage.getData().get("bigPictureStyleExpandedTitle"));
            }

            if (remoteMessage.getData().get("bigPictureStyleExpandedSumaryText") != null) {
                bigStyle.setSummaryText(remoteMessage.getData().get("bigPictureStyleExpandedSumaryText"));
                mensaje.put("bigPictureStyleExpandedSumaryText", remoteMessage.getData().get("bigPictureStyleExpandedSumaryText"));
            }

            // Mando la notificacion
            if (remoteMessage.getData().get("bigPictureStyleUrlImage") != null) {
                mensaje.put("bigPictureStyleUrlImage", remoteMessage.getData().get("bigPictureStyleUrlImage"));

                // The download starts only when an image URL is present. Without one the style is
                // built but never applied, notificacionBigPicture stays false, and the type
                // branches post a plain notification.
                task = new BitmapDownloadTask(remoteMessage.getData().get("bigPictureStyleUrlImage"));
                task.setCallback(new BitmapDownloadListener() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {

                        if (bitmap != null) {
                            // Runs after the download finishes. contentIntent is read from the
                            // field at that moment, so it carries whatever the type branches below
                            // have stored by then.
                            bigStyle.bigPicture(bitmap);
                            notificationBuilder.setContentTitle(title);
                            notificationBuilder.setContentText(message);
                            notificationBuilder.setSmallIcon(idLogoSmall);
                            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogoLarge));
                            notificationBuilder.setWhen(System.currentTimeMillis());
                            notificationBuilder.setTicker(message);
                            notificationBuilder.setAutoCancel(true);
                            notificationBuilder.setDefaults(23);
                            notificationBuilder.setStyle(bigStyle);
                            notificationBuilder.setContentIntent(contentIntent);

                            if (notificationManager != null) {
                                // id is the low 32 bits of the arrival time in milliseconds, e.g.
                                // 4294967396 ms becomes 100. Separate messages therefore usually
                                // get separate notifications and separate PendingIntent request
                                // codes.
                                notificationManager.notify(id, notificationBuilder.build());
                            }
                        }

                        // Llamo al listener
                        if (listener != null) {
                            // A big-picture message reaches the listener here, because the call at
                            // the end of createNotification is skipped while the download is
                            // pending.
                            listener.onReceiveMessage(mensaje);
                        }

                    }

                    @Override
                    public void onError(String error) {
                        // Llamo al listener
                        if (listener != null) {
                            // A failed download passes on only the error text; the message map is
                            // not delivered and no notification is posted.
                            listener.onError(error);
                        }
                    }

                });
                // Runs on the shared thread pool, so the download is not queued behind other
                // AsyncTasks on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Posting and the listener call now belong to the download callback. The type
                // branches below still fill the builder but do not call notify.
                notificacionBigPicture = true;

            }

        }

        // Notificacion para abrir la url indicada
        if (type.equals("pushlib-abrirurl")) {

            // Obtengo la url que voy a abrir y ademas la pongo en el mensaje
            final String urlnoti = remoteMessage.getData().get("urlnoti");
            // The "urlnoti" data value becomes the intent's data and is also stored in the
            // listener map under "url".
            mensaje.put("url", urlnoti);

            // Creo un intent generico
            final Intent intent = new Intent(Intent.ACTION_VIEW);

            // Intent con la URL para navegar
            intent.setData(Uri.parse(urlnoti));
            // CATEGORY_BROWSABLE limits the target to activities that can be opened from a link,
            // such as a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            // Creo el contentIntent
            contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Construyo la notificacion
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setSmallIcon(idLogoSmall);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogoLarge));
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setTicker(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(23);

            // With an image pending, the callback posts the notification using the builder and
            // contentIntent prepared here.
            if (!notificacionBigPicture) {

                if ( (contentIntent != null) && (contentIntent.toString() != null)) {
                    Logger.d(logTag, "Content Intent: " + contentIntent.toString());
                }

                notificationBuilder.setContentIntent(contentIntent);

                // Mando la notificacion
                if (notificationManager != null) {
                    // No image is pending, so this branch posts the notification itself under the
                    // message id.
                    notificationManager.notify(id, notificationBuilder.build());
                }

            }

        }

        // Notificacion estandar
        if (type.equals("pushlib-normal") || type.equals("pushlib-abrirapp")) {

            // Obtengo el nombre de la launcher activity
            String className = "";
            // Resolves the app's launcher activity through the package manager. An app without one
            // leaves className empty, and the notification gets no tap action.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if ( (launchIntent != null) && (launchIntent.getComponent() != null)) {
                className = launchIntent.getComponent().getClassName();
            }

            // Cleared first so that an empty className leaves no tap action from an earlier
            // message.
            contentIntent = null;

            if (!className.equals("")) {

                Class<?> clas = null;

                try {
                    // Loads the launcher class by name so that an explicit intent can target it.
                    clas = Class.forName(className);
                } catch (ClassNotFoundException ex) {
                    Logger.e(logTag, ex.getMessage(), ex);
                }

                Intent intent = new Intent(context, clas);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Request code id with FLAG_CANCEL_CURRENT gives each message its own pending
                // intent and cancels any earlier one that has the same request code.
                contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            }

            // Construyo la notificacion
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setSmallIcon(idLogoSmall);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogoLarge));
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setTicker(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(23);

            if (!notificacionBigPicture) {

                if ( (contentIntent != null) && (contentIntent.toString() != null)) {
                    Logger.d(logTag, "Content Intent: " + contentIntent.toString());
                }

                notificationBuilder.setContentIntent(contentIntent);

                // Mando la notificacion
                if (notificationManager != null) {
                    notificationManager.notify(id, notificationBuilder.build());
                }

            }

        }

        // Notificacion con extras
        if (type.equals("pushlib-extras")) {

            // Obtengo los extras
            final String url = remoteMessage.getData().get("extra1");
            final String data = remoteMessage.getData().get("extra2");
            final String bandera = remoteMessage.getData().get("extra3");
            final String otrosQr = remoteMessage.getData().get("extra4");
            final String origenPush = remoteMessage.getData().get("extra5");

            // Obtengo el nombre de la launcher activity
            String className = "";
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if ( (launchIntent != null) && (launchIntent.getComponent() != null)) {
                className = launchIntent.getComponent().getClassName();
            }

            contentIntent = null;

            if (!className.equals("")) {

                Class<?> clas = null;

                try {
                    clas = Class.forName(className);
                } catch (ClassNotFoundException ex) {
                    Logger.e(logTag, ex.getMessage(), ex);
                }

                Intent intent = new Intent(context, clas);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The five extra values are passed on unchanged, nulls included, so the launcher
                // activity can read them from its starting intent.
                intent.putExtra("extra1", url);
                intent.putExtra("extra2", data);
                intent.putExtra("extra3", bandera);
                intent.putExtra("extra4", otrosQr);
                intent.putExtra("extra5", origenPush);
                contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            }

            // Construyo la notificacion
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setSmallIcon(idLogoSmall);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogoLarge));
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setTicker(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(23);

            if (!notificacionBigPicture) {

                if ( (contentIntent != null) && (contentIntent.toString() != null)) {
                    Logger.d(logTag, "Content Intent: " + contentIntent.toString());
                }

                notificationBuilder.setContentIntent(contentIntent);

                // Mando la notificacion
                if (notificationManager != null) {
                    notificationManager.notify(id, notificationBuilder.build());
                }

            }

        }

        // Indica si la notificacion es de un tipo ya tratado
        boolean enviado = false;

        // Only these four types count as handled. Any other type, including the Firebase
        // message-type fallback, goes to the generic path below.
        if (type.equals("pushlib-extras") || type.equals("pushlib-abrirapp") || type.equals("pushlib-abrirurl") || type.equals("pushlib-normal")) {
            enviado = true;
        }

        // Indica si se ha cancelado la descarga de la imagen
        boolean descargaCancelada = false;

        // Notificacion de otro tipo con extras (normalmente usados para abrir una url con paraemtros)
        if (!enviado) {

            // The message counts as visible unless "silenciosa" is present and differs from "no";
            // e.g. "si" makes it silent, while a missing key or "no" shows it.
            if ( (remoteMessage.getData().get("silenciosa") == null) || remoteMessage.getData().get("silenciosa").equals("no")) {

                // Obtengo los extras
                final String url = remoteMessage.getData().get("extra1");
                final String data = remoteMessage.getData().get("extra2");
                final String bandera = remoteMessage.getData().get("extra3");
                final String otrosQr = remoteMessage.getData().get("extra4");
                final String origenPush = remoteMessage.getData().get("extra5");

                // Obtengo el nombre de la launcher activity
                String className = "";
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                if ( (launchIntent != null) && (launchIntent.getComponent() != null)) {
                    className = launchIntent.getComponent().getClassName();
                }

                // An app without a launcher activity gets no builder content on this path, yet the
                // code below can still post the builder under the id.
                if (!className.equals("")) {

                    Class<?> clas = null;

                    try {
                        clas = Class.forName(className);
                    } catch (ClassNotFoundException ex) {
                        Logger.e(logTag, ex.getMessage(), ex);
                    }

                    Intent intent = new Intent(context, clas);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.putExtra("extra1", url);
                    intent.putExtra("extra2", data);
                    intent.putExtra("extra3", bandera);
                    intent.putExtra("extra4", otrosQr);
                    intent.putExtra("extra5", origenPush);
                    // Unlike the typed branches, this path uses FLAG_ONE_SHOT, so the pending
                    // intent can be sent only once.
                    contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);

                    // Construyo la notificacion
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(message);
                    notificationBuilder.setSmallIcon(idLogoSmall);
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogoLarge));
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setTicker(message);
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setDefaults(23);

                }

                // Obtengo si la app esta en primer plano
                boolean inBackground = true;
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    if (am != null) {
                        // On Lollipop and later the app counts as foreground when any process at
                        // IMPORTANCE_FOREGROUND lists this package in its pkgList.
                        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                        boolean isInBackground = true;
                        for (ActivityManager.RunningAppProcessInfo process : processes) {
                            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                for (String activeProcess : process.pkgList) {
                                    if (activeProcess.equals(context.getPackageName())) {
                                        isInBackground = false;
                                    }
                                }
                            }
                        }
                        inBackground = isInBackground;
                    }

                }

                else {

                    if (am != null) {
                        boolean isInBackground = true;
                        // Before Lollipop, the package of the top activity in the most recent task
                        // decides.
                        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                        if (taskInfo.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                            isInBackground = false;
                        }
                        inBackground = isInBackground;
                    }

                }

                // Si esta en primer plano solo llamo al listener
                if (!inBackground) {

                    // Sino tengo notificacion la cancelo
                    if (notificationManager != null) {
                        // In the foreground nothing is shown; cancelling with this id removes a
                        // notification if one was already posted under it.
                        notificationManager.cancel(id);
                    }

                    // Si tengo una task en progreso la cancelo
                    if (task != null) {

                        try {
                            // Cancelling makes deliverBitmap skip the callback, so
                            // descargaCancelada lets the closing listener call deliver the map
                            // instead.
                            task.cancel(true);
                        } catch (Exception e) {
                            Logger.e(logTag, e.getMessage(), e);
                        }

                        descargaCancelada = true;

                    }

                }

                // Sino mando la notificacion
                else {

                    if (!notificacionBigPicture) {

                        if ( (contentIntent != null) && (contentIntent.toString() != null)) {
                            Logger.d(logTag, "Content Intent: " + contentIntent.toString());
                        }

                        // Background app with no image pending: the notification is posted here
                        // with the generic tap action.
                        notificationBuilder.setContentIntent(contentIntent);

                        // Mando la notificacion
                        if (notificationManager != null) {
                            notificationManager.notify(id, notificationBuilder.build());
                        }

                    }

                }

            }

            // Si es silenciosa no se muestra la imagen: cancelo su descarga
            else if (task != null) {
                // A silent message never shows the image, so the download is stopped and the
                // closing call delivers the map to the listener.
                task.cancel(true);
                descargaCancelada = true;
            }

            // Envio un broadcast
            if (remoteMessage.getData().get("broadcast") != null) {
                // The data "broadcast" value is used as the intent action, for silent and visible
                // messages alike. LocalBroadcastManager delivers it only to receivers registered
                // inside this app process.
                Intent intent = new Intent(remoteMessage.getData().get("broadcast"));

                // Datos adicionales del mensaje
                if (remoteMessage.getData().get("extra1") != null) {
                    intent.putExtra("extra1", remoteMessage.getData().get("extra1"));
                }

                if (remoteMessage.getData().get("extra2") != null) {
                    intent.putExtra("extra2", remoteMessage.getData().get("extra2"));
                }

                if (remoteMessage.getData().get("extra3") != null) {
                    intent.putExtra("extra3", remoteMessage.getData().get("extra3"));
                }

                if (remoteMessage.getData().get("extra4") != null) {
                    intent.putExtra("extra4", remoteMessage.getData().get("extra4"));
                }

                if (remoteMessage.getData().get("extra5") != null) {
                    intent.putExtra("extra5", remoteMessage.getData().get("extra5"));
                }

                // Send the broadcast
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

        }

        // Datos adicionales del mensaje
        if (remoteMessage.getData().get("extra1") != null) {
            // Extras and the silent flag are copied into the listener map for every type, not only
            // the ones that read them above.
            mensaje.put("extra1", remoteMessage.getData().get("extra1"));
        }

        if (remoteMessage.getData().get("extra2") != null) {
            mensaje.put("extra2", remoteMessage.getData().get("extra2"));
        }

        if (remoteMessage.getData().get("extra3") != null) {
            mensaje.put("extra3", remoteMessage.getData().get("extra3"));
        }

        if (remoteMessage.getData().get("extra4") != null) {
            mensaje.put("extra4", remoteMessage.getData().get("extra4"));
        }

        if (remoteMessage.getData().get("extra5") != null) {
            mensaje.put("extra5", remoteMessage.getData().get("extra5"));
        }

        if (remoteMessage.getData().get("silenciosa") != null) {
            mensaje.put("silenciosa", remoteMessage.getData().get("silenciosa"));
        }

        // Llamo al listener
        if ( (!notificacionBigPicture || descargaCancelada) &&
                (PushLibFirebaseMessagingService.listener != null)) {
            // The listener gets the map here unless an image download is still running. E.g. a
            // big-picture message arriving while the app is in the foreground has its download
            // cancelled, which sets descargaCancelada, so the map is delivered here.
            PushLibFirebaseMessagingService.listener.onReceiveMessage(mensaje);
        }

    }

}
