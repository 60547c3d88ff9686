package com.dorrovio.push;

import android.graphics.Bitmap;

/**
 * Interfaz para recoger los datos de la descarga de imagenes.
 */
interface BitmapDownloadListener {

    /**
     * Al cargar los datos.
     *
     * @param bitmap Imagen descargada.
     */
    void onBitmapLoaded(Bitmap bitmap);

    /**
     * Al producirse un error.
     *
     * @param error Mensaje de error.
     */
    void onError(String error);

}
