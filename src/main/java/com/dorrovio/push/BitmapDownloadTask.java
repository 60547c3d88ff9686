package com.dorrovio.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dorrovio.utils.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Clase para la descarga de imagenes.
 */
class BitmapDownloadTask extends AsyncTask<String,Bitmap,Bitmap> {

    private String url = "";
    private BitmapDownloadListener callback = null;

    /**
     * Constructor.
     *
     * @param url Url con la imagen.
     */
    BitmapDownloadTask(String url) {
        this.url = url;
    }

    /**
     * Descarga la imagen en background.
     *
     * @param params Parametros de la tarea.
     */
    protected Bitmap downloadBitmap(String... params) {
        Bitmap result = null;

        try {

            // Obtengo y decodifico la imagen
            try (InputStream in = (InputStream) new URL(url).getContent()) {
                result = BitmapFactory.decodeStream(in);
            }

        }
        catch (Exception e) {

            if (!isCancelled()) {
                Logger.e("PushLib - DownloadPushTask", e.getMessage(), e);
            }

        }

        return result;
    }

    /**
     * Entrega la imagen al listener si ha sido asignado, o el error si no se ha podido obtener.
     */
    protected void deliverBitmap(Bitmap result) {

        // Compruebo que tengo callback
        if ( (callback != null) && !isCancelled()) {
            if (result != null) {
                callback.onBitmapLoaded(result);
            } else {
                callback.onError("Error dowloading content");
            }
        }

    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        return downloadBitmap(strings);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliverBitmap(bitmap);
    }

    /**
     * Añade un callback para recoger los resultados de la metodo.
     *
     * @param listener Listener.
     */
    void setCallback(BitmapDownloadListener listener) {
        callback = listener;
    }

}
