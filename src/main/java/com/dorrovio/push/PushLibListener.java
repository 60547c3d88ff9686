package com.dorrovio.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Clase con los metodos abstractos para escuchar los eventos de la libreria.
 */
public class PushLibListener {

    /**
     * Metodo lanzado tras un error.
     *
     * @param error Error Producido.
     */
    public void onError(String error) {

    }

    /**
     * Metodo lanzado al recibir un mensaje.
     *
     * @param mensaje Hash map con el mensaje.
     */
    public void onReceiveMessage(Map<String, String> mensaje) {

    }

    /**
     * Metodo lanzado al recibir una notificacion.
     *
     * @param notification notificacion.
     */
    public void onReceiveNotification(RemoteMessage.Notification notification) {

    }

    /**
     * Metodo lanzado al actualizar el token del dispositivo.
     *
     * @param tokenAntiguo Token anterior.
     * @param token Nuevo token.
     */
    public void onUpdateToken(String tokenAntiguo, String token) {

    }

    /**
     * Metodo lanzado al registrar el token.
     *
     * @param token Token registrado.
     */
    public void onRegisterToken(String token) {

    }

    /**
     * Metodo lanzado despues de actualizar los datos del dispositivo.
     */
    public void onUpdateSettings() {

    }

    /**
     * Metodo lanzado despues de pedir el valor del campo version.
     */
    public void getVersion(String version) {

    }

    /**
     * Metodo lanza do despues de pedir el token.
     */
    public void onGetToken(String token) {

    }

}
