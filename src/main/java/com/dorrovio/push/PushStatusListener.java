package com.dorrovio.push;

/**
 * Interfaz para la recogida de eventos del servicio.
 */
interface PushStatusListener {

    /**
     * Metodo lanzado tras un error.
     *
     * @param error Error Producido.
     */
    void onError(String error);

    /**
     * Metodo lanzado al actualizar el token del dispositivo.
     *
     * @param tokenAntiguo Token anterior.
     * @param token Nuevo token.
     */
    void onUpdateToken(String tokenAntiguo, String token);

    /**
     * Metodo lanzado al registrar el token.
     *
     * @param token Token registrado.
     */
    void onRegisterToken(String token);

    /**
     * Metodo lanzado despues de actualizar los datos del dispositivo.
     */
    void onUpdateSettings();

    /**
     * Metodo lanzado al obtener el token.
     *
     * @param token Token del dispositivo.
     */
    void onGetToken(String token);

}
