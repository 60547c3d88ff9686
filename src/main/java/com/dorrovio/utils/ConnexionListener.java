/*
 * Receives Connexion results: reply or error text per request id, and error descriptions.
 */
package com.dorrovio.utils;

public interface ConnexionListener {
    void descargaTerminada(String id, String response);
    void onError(String descripcion);
}
