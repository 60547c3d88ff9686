package com.dorrovio.sps.views;

/**
 * Receives what happens to a shown ad view: tracked actions, view errors and the first display.
 */
public interface SpsAdViewListener {
    void enviarDatos(int tipoAccion, String url);
    void onViewError(String errorMessage);
    void adIsShown();
}
