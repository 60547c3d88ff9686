package com.dorrovio.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Interfaz para la recogida de eventos del servicio.
 */
interface PushMessageListener {

    /**
     * Metodo lanzado tras un error.
     *
     * @param error Error Producido.
     */
    void onError(String error);

    /**
     * Metodo lanzado al recibir un mensaje.
     *
     * @param mensaje Hash map con el mensaje.
     */
    void onReceiveMessage(Map<String, String> mensaje);

    /**
     * Metodo lanzado al recibir una notificacion.
     *
     * @param notification notificacion.
     */
    void onReceiveNotification(RemoteMessage.Notification notification);

}
