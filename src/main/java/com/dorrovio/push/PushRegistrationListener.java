package com.dorrovio.push;

/**
 * Interfaz de la libreria para recoger los eventos del servicio.
 */
interface PushRegistrationListener {

    /**
     * Metodo lanzado tras un error.
     *
     * @param error Error Producido.
     */
    void onError(String error);

    /**
     * Tras registrar el token en la api vuelve con el resultado.
     *
     * @param resultado Resultado de la operacion.
     */
    void terminadoPushlibRegistrarToken(String resultado);

    /**
     * Tras registrar el token en la api vuelve con el resultado.
     *
     * @param resultado Resultado de la operacion.
     */
    void terminadoPushlibCambioToken(String resultado);

    /**
     * Tras registrar el token en la api vuelve con el resultado.
     *
     * @param resultado Resultado de la operacion.
     */
    void terminadoPushlibActualizarDatosTerminal(String resultado);

}
