/*
 * Shows the selected phrase's image or GIF in a WebView. It decodes the bytes in the background,
 * writes them to a file on external storage, and loads a small HTML page that points at that file,
 * scaled to fit the view. Two flags gate the real page: imageDecoded, set once a decode task knows
 * the bitmap size, and pageReady, set once the WebView's size is known; whichever arrives second
 * calls loadHtml. loadPhrase picks the streams and the GIF mode that decodeImage needs, so it must
 * run first. reload, called from a delayed runnable or the "recargarImagen" local broadcast, runs
 * PhraseLoadTask to swap in the optimized bytes from the database. Horizontal flings move through
 * the activity's phrase list and replace this fragment, and the share menu sends the URI of the
 * saved file.
 */
package com.veltavex.frases;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltavex.frases.ChistesPRO.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageFragment extends android.support.v4.app.Fragment {

    /**
     * Assigned in onCreateView before loadPhrase uses it, and replaced with a new instance by each
     * PhraseLoadTask run.
     */
    PhraseDatabase database;
    private PhraseLoadTask phraseLoadTask = null;
    private BitmapDecodeTask bitmapTask = null;
    /**
     * Stream that BitmapDecodeTask decodes; loadPhrase points it at the original image bytes, so
     * it must be set before decodeImage runs.
     */
    ByteArrayInputStream imageStream;
    /**
     * Raw GIF bytes that saveImage copies unchanged, so animation survives; it is only read when
     * isGif is true.
     */
    ByteArrayInputStream gifStream;
    /**
     * Optimized bytes most recently fetched by PhraseLoadTask.
     */
    public byte[] imageBytes;
    /**
     * pageReady and imageDecoded start false and are the two conditions loadHtml waits for;
     * showProgress decides whether BitmapDecodeTask creates a dialog at construction.
     */
    private boolean showProgress = false, pageReady = false, imageDecoded = false;
    DisplayUtils displayUtils;
    /**
     * Pixel sizes of the WebView and the decoded bitmap; they stay 0 until measured or decoded,
     * and loadHtml divides by them only after both flags are set.
     */
    private float viewHeight = 0, viewWidth = 0, imageHeight = 0, imageWidth = 0;
    private Context context;
    private Uri shareUri = null;
    private CustomWebView webView;
    Handler handler = null;
    /**
     * Created only when an optimized image already exists; onStop removes it from handler so it
     * cannot fire after the fragment stops.
     */
    Runnable reloadRunnable;
    /**
     * Kept so the previous listener can be removed before a new one is added, and again in
     * onPause.
     */
    private android.view.ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Chosen in loadPhrase from the extension; it selects both the file name and whether the raw
     * GIF bytes or a PNG re-encode are written.
     */
    private boolean isGif = false;
    /**
     * Left null when the storage directory cannot be created; callers check it before building
     * shareUri.
     */
    File imageFile;
    private View rootView;
    /**
     * Empties and removes the app's internal cache directory through deleteRecursively; it returns
     * quietly when there is none, and only prints any exception. onStop calls it.
     */
    public static void clearCache(Context context) {

        try {

            File cacheDir = context.getCacheDir();
            if ((null == cacheDir) || !cacheDir.isDirectory()) { return; }
            ImageFragment.deleteRecursively(cacheDir);

        } catch (Exception ex) { ex.printStackTrace(); }

    }
    /**
     * Records the WebView size on the first finished load. The blank page that loadHtml loads
     * before decoding completes can be that first load.
     */
    private class ImageWebViewClient extends WebViewClient {


        @Override public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // The image file keeps a fixed path, so dropping the WebView cache lets a rewritten
            // file show instead of an older cached copy.
            view.clearCache(true);

            // Only the first finish counts; loadHtml itself loads pages, and without this guard
            // each finished page would call loadHtml again in a loop.
            if (!pageReady) {

                pageReady = true;
                viewHeight = view.getHeight();
                viewWidth = view.getWidth();

                if (imageDecoded) {

                    loadHtml();

                }

            }

        }

    }
    /**
     * Registered in onResume and unregistered in onPause, so only a resumed fragment restarts the
     * phrase load on a "recargarImagen" broadcast.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {

            reload();

        }
    };

    /**
     * Writes either the bitmap as PNG or the GIF stream byte for byte to the file from
     * getOutputMediaFile, and stores that file in imageFile. I/O errors are only logged, so the
     * file may be partial.
     */
    private void saveImage(Bitmap bitmap, ByteArrayInputStream gif) {
     
        imageFile = getOutputMediaFile();

        if (imageFile == null) {

            Log.i("Frases", "Error creating media file, check storage permissions: ");

            return;

        }

        try {

            if (!isGif) {

                FileOutputStream fos = new FileOutputStream(imageFile);

                // PNG is lossless, so the quality argument of 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);

                fos.close();

            } else {

                FileOutputStream fos = new FileOutputStream(imageFile);

                byte[] buf = new byte[1024];
                int len;

                // The loop reads gif to its end in 1024-byte chunks, so the same stream can be
                // copied in full only once.
                while ((len = gif.read(buf)) != -1) {

                    fos.write(buf, 0, len);

                }

                fos.close();

            }

        } catch (FileNotFoundException e) {

            Log.i("Frases", "File not found: " + e.getMessage());

        } catch (IOException e) {

            Log.i("Frases", "Error accessing file: " + e.getMessage());

        }

    }

    /**
     * Deletes depth first and stops at the first child that fails, returning false without
     * removing the parent. For a plain file it simply deletes it, and for null it returns false.
     */
    public static boolean deleteRecursively(File dir) {

        if (dir != null && dir.isDirectory()) {

            String[] children = dir.list();

            for (String child : children) {

                boolean success = deleteRecursively(new File(dir, child));

                if (!success) {

                    return false;

                }

            }

        }

        if (dir != null) {

            return dir.delete();

        }

        return false;

    }

    /**
     * Re-reads the selected phrase from the database by id, takes its optimized bytes, decodes and
     * saves them, then updates shareUri and fits the new image.
     */
    public class PhraseLoadTask extends AsyncTask {

        private Bitmap bitmap;
        private ProgressDialog progressDialog = null;
        private BitmapFactory.Options decodeOptions;

        public PhraseLoadTask() {

            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;

        }

        /**
         * Runs on a worker thread but writes the activity's selected phrase and this fragment's
         * fields. Any exception, for example a missing optimized image, ends it with false and can
         * leave bitmap null.
         */
        protected Boolean loadPhraseInBackground(String... params) {

            try {

                database = new PhraseDatabase(context);

                assert getActivity() != null;

                Frase newFrase = database.getPhrase(((FrasesActivity) getActivity()).fraseSeleccionada.id);

                // Recargar imagen completa
                imageBytes = newFrase.optimizedImage;

                // Almacenar la frase recargada
                ((FrasesActivity) getActivity()).fraseSeleccionada = newFrase;

                // Two separate streams over the same bytes, because decoding and the raw GIF copy
                // each consume a stream.
                gifStream = new ByteArrayInputStream(imageBytes);

                imageStream = new ByteArrayInputStream(imageBytes);

                bitmap = BitmapFactory.decodeStream(imageStream);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                if (!isGif) {

                    saveImage(bitmap, null);

                    shareUri = Uri.fromFile(imageFile);

                } else {

                    saveImage(null, gifStream);

                    shareUri = Uri.fromFile(imageFile);

                }

                return true;

            } catch (Exception e) {

                return false;

            }

        }

        /**
         * Runs on the UI thread and goes by bitmap rather than result, so a failed load changes
         * nothing. A success updates the size, re-measures the view through a fresh layout
         * listener, and asks the activity to check the image.
         */
        protected void onPhraseLoaded(Boolean result) {

            if (bitmap != null) {

                imageHeight = bitmap.getHeight();
                imageWidth = bitmap.getWidth();
                imageDecoded = true;

                registerLayoutListener();

                // When the page is already measured, the new image is fitted right away instead of
                // waiting for the next layout pass.
                if (pageReady) {

                    loadHtml();

                }

                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();

                }

                // Comprobar si imagen fue actualizada.
                assert getActivity() != null;
                ((FrasesActivity) getActivity()).showStatus("comprobarImagenFrase", 0);

            }

        }

        @Override
        protected Object doInBackground(Object[] params) {

            // reload passes a String[] as the whole varargs array, so the array arriving here
            // really is a String[] and the cast holds.
            return loadPhraseInBackground((String[]) params);

        }

        @Override
        protected void onCancelled() {

            if (progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();

            }

        }

        @Override
        protected void onPostExecute(Object result) {

            onPhraseLoaded((Boolean) result);

        }

        @Override
        protected void onPreExecute() {



        }

    }

    /**
     * Calls setPhraseNew with 0 for the selected id and sets isGif from the extension, ignoring
     * case. Both branches point imageStream at the original image bytes for a quick first decode.
     */
    private void loadPhrase() {

        assert getActivity() != null;
        database.setPhraseNew(((FrasesActivity) getActivity()).fraseSeleccionada.id, 0);

        if (((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) {

            isGif = true;

            gifStream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);

        } else {

            isGif = false;

        }

        // An optimized image already exists, so the full load is scheduled 1500 ms later through
        // reload. Otherwise the activity is asked to optimize the phrase's image.
        if (((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage != null) {

            imageStream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);

            ((FrasesActivity) getActivity()).showStatus("optimizandoImagen", 0);

            handler = new Handler();

            reloadRunnable = new Runnable() {

                public void run() {

                    reload();

                }

            };

            handler.postDelayed(reloadRunnable, 1500);

        } else {

            imageStream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);

            ((FrasesActivity) getActivity()).optimizeImage(((FrasesActivity) getActivity()).fraseSeleccionada.id);

        }

    }

    // Visualizar imagen/gif siguiente
    private void showNextImage() {

        // Scans forward from the entry after contadorFrases for the first entry that has an image
        // or an ".mp4" media URL. For example, with the counter at 2, entry 3 text-only and entry
        // 4 with an image, entry 4 becomes the selection and the counter becomes 4.
        assert getActivity() != null;

        if (((FrasesActivity) getActivity()).contadorFrases < ((FrasesActivity) getActivity()).frasesList.size()) {

            Frase fraseFound = null;
            ArrayList<Frase> frases = ((FrasesActivity) getActivity()).frasesList;

            for (int i = ((FrasesActivity) getActivity()).contadorFrases + 1; i < frases.size(); i++) {

                if (frases.get(i).image != null || (frases.get(i).mediaUrl != null && frases.get(i).mediaUrl.contains(".mp4"))) {

                    fraseFound = frases.get(i);
                    // Almacenar contenido de la frase encontrada
                    ((FrasesActivity) getActivity()).fraseSeleccionada = ((FrasesActivity) getActivity()).frasesList.get(i);

                    // Almacenar cont.frases para poder realizar el swipe
                    ((FrasesActivity) getActivity()).contadorFrases = i;

                    break;

                }

            }

            if (fraseFound != null) {

                android.support.v4.app.Fragment fragment;

                // Video entries get a VideoFragment and images get a fresh ImageFragment; the
                // current fragment in realtabcontent is detached and the new one added there.
                if (fraseFound.mediaUrl != null && fraseFound.mediaUrl.contains(".mp4")) {

                    fragment = new VideoFragment();

                    assert getFragmentManager() != null;

                } else {

                    fragment = new ImageFragment();

                    assert getFragmentManager() != null;

                }

                android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));
                fragmentTransaction.add(R.id.realtabcontent, fragment);
                fragmentTransaction.commit();

            }

        }

    }

    // Visualizar imagen/gif anterior
    private void showPreviousImage() {

        // Mirrors showNextImage, scanning backward from the entry before contadorFrases; at index
        // 0 nothing happens. When no earlier entry qualifies, the selection and the counter stay
        // unchanged.
        assert getActivity() != null;

        if (((FrasesActivity) getActivity()).contadorFrases > 0) {

            Frase fraseFound = null;
            ArrayList<Frase> frases = ((FrasesActivity) getActivity()).frasesList;

            for (int i = ((FrasesActivity) getActivity()).contadorFrases - 1; i >= 0; i--) {

                if (frases.get(i).image != null || (frases.get(i).mediaUrl != null && frases.get(i).mediaUrl.contains(".mp4"))) {

                    fraseFound = frases.get(i);
                    // Almacenar contenido de la frase encontrada
                    ((FrasesActivity) getActivity()).fraseSeleccionada = ((FrasesActivity) getActivity()).frasesList.get(i);

                    // Almacenar cont.frases para poder realizar el swipe
                    ((FrasesActivity) getActivity()).contadorFrases = i;

                    break;

                }

            }

            if (fraseFound != null) {

                android.support.v4.app.Fragment fragment;

                if (fraseFound.mediaUrl != null && fraseFound.mediaUrl.contains(".mp4")) {

                    fragment = new VideoFragment();

                    assert getFragmentManager() != null;

                } else {

                    fragment = new ImageFragment();

                    assert getFragmentManager() != null;

                }

                android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));
                fragmentTransaction.add(R.id.realtabcontent, fragment);
                fragmentTransaction.commit();

            }

        }

    }

    /**
     * Builds the page only once both the bitmap size and the WebView size are known, and the image
     * was saved to a file; until then it loads a zero-width space, which clears the view. Whichever
     * of decoding and layout finishes second triggers the real page.
     */
    private void loadHtml() {
        float scaleFactor;
        String html = "\u200b";

        // Both branches yield the smaller of the width and height ratios, so images are shrunk or
        // enlarged to fit. For example, a 2000x1000 image in a 1000x1500 view gives min(0.5, 1.5)
        // = 0.5, a target of 1000x500, and vspace = 1500/2 - 500/2 = 500 px. The same view scales
        // a 500x250 image by 2.0 to the same size.
        if (imageDecoded && pageReady && shareUri != null) {

            if (imageWidth > viewWidth || imageHeight > viewHeight) {

                scaleFactor = (viewWidth / imageWidth) < (viewHeight / imageHeight)
                        ? viewWidth / imageWidth
                        : viewHeight / imageHeight;

            } else {

                scaleFactor = Math.min((viewWidth / imageWidth), (viewHeight / imageHeight));

            }

            // Target sizes and vspace are in pixels and converted to dp for the page; vspace adds
            // that gap above and below the image, which centers it vertically.
            int imageTargetWidth = Math.round(imageWidth * scaleFactor);
            int imageTargetHeight = Math.round(imageHeight * scaleFactor);

            html = "<html>"
                    + "<head>"
                    + "<meta name='viewport' "
                    + "content='width=device-width; "
                    + "height=device-height; "
                    + "initial-scale=1.0; "
                    + "minimum-scale=1.0; "
                    + "maximum-scale=100.0'"
                    + "/>"
                    + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
                    + "<style type=\"text/css\">"
                    + "body { margin: 0px; padding: 0px;}"
                    + "</style>"
                    + "</head>"
                    + "<body>"
                    + "<center>"
                    + "<img src=\"" + shareUri.toString()
                    + "\" width=\"" + displayUtils.pxToDp(imageTargetWidth, context)
                    + "\" height=\"" + displayUtils.pxToDp(imageTargetHeight, context)
                    + "\"  vspace=\"" + displayUtils.pxToDp(Math.round(viewHeight / 2 - imageTargetHeight / 2), context)
                    + "\" border = '0'>"
                    + "</center>"
                    + "</body>"
                    + "</html>\u200b";

        }

        webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

    }

    /**
     * Builds <external storage>/Android/data/<package>/Files, creating it when absent, and returns
     * null only when mkdirs fails. Each save with the same type overwrites the same fixed file
     * name.
     */
    private File getOutputMediaFile() {

        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory()
                        + "/Android/data/"
                        + context.getPackageName()
                        + "/Files");

        if (!mediaStorageDir.exists()) {

            if (!mediaStorageDir.mkdirs()) {

                return null;

            }

        }

        String imageName = "imagen_frase.png";

        if (isGif) {

            imageName = "imagen_frase.gif";

        }

        return new File(mediaStorageDir.getPath() + File.separator +
                imageName);

    }

    /**
     * Replaces any earlier listener with a one-shot listener. On the next layout it reads the
     * WebView size, removes itself, sets pageReady, and fits the image if one is decoded.
     */
    @SuppressLint("NewApi")
    private void registerLayoutListener() {

        android.view.ViewTreeObserver viewTreeObserver = webView.getViewTreeObserver();

        if (viewTreeObserver != null) {

            if (layoutListener != null) {

                try {

                    // removeOnGlobalLayoutListener needs API 16, which the NewApi suppression
                    // covers.
                    webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

                } catch (NullPointerException npe) {

                    npe.printStackTrace();

                }

            }

            layoutListener = new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    viewHeight = webView.getHeight();
                    viewWidth = webView.getWidth();

                    try {

                        webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    } catch (NullPointerException npe) {

                        npe.printStackTrace();

                    }

                    pageReady = true;

                    if (imageDecoded) {

                        loadHtml();

                    }

                }

            };

            viewTreeObserver.addOnGlobalLayoutListener(layoutListener);

        }

    }

    /**
     * Cancelling the previous task first means only the newest load reaches onPostExecute; a
     * cancelled AsyncTask gets onCancelled instead.
     */
    public void reload() {

        if (phraseLoadTask != null) {

            phraseLoadTask.cancel(true);

        }

        phraseLoadTask = new PhraseLoadTask();
        phraseLoadTask.execute(new String[0]);

    }

    /**
     * First, fast decode of the original bytes started from onCreateView. It saves a GIF even when
     * the decode fails, but saves a still image only when it decoded.
     */
    public class BitmapDecodeTask extends AsyncTask {

        private Bitmap bitmap;
        private ProgressDialog progressDialog = null;
        private BitmapFactory.Options decodeOptions;

        public BitmapDecodeTask() {

            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;

            if (showProgress) {

                progressDialog = new ProgressDialog(context);

            }

        }

        /**
         * Always returns true; success is judged by bitmap in onDecoded.
         */
        protected Boolean decodeInBackground(String... params) {

            bitmap = BitmapFactory.decodeStream(imageStream);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            if (bitmap != null) {

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            }

            if (!isGif) {

                if (bitmap != null) {

                    saveImage(bitmap, null);

                    shareUri = imageFile != null ? Uri.fromFile(imageFile) : null;

                }

            } else {

                saveImage(null, gifStream);

                shareUri = imageFile != null ? Uri.fromFile(imageFile) : null;

            }

            return true;

        }

        /**
         * Calls loadHtml even when the page is not ready. The blank page it loads then triggers
         * ImageWebViewClient, which records the view size and calls loadHtml again.
         */
        protected void onDecoded(Boolean result) {

            // An image that did not decode leaves the page blank until the full image comes.
            if (bitmap != null) {

                imageHeight = bitmap.getHeight();
                imageWidth = bitmap.getWidth();
                imageDecoded = true;

            }

            loadHtml();

            if (progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();

            }

        }

        @Override
        protected Object doInBackground(Object[] params) {

            return decodeInBackground((String[]) params);

        }

        @Override
        protected void onCancelled() {

            if (progressDialog != null && progressDialog.isShowing()) {

                progressDialog.dismiss();

            }

        }

        @Override
        protected void onPostExecute(Object result) {

            onDecoded((Boolean) result);

        }

        @Override
        protected void onPreExecute() {

            // The dialog exists only if showProgress was true when the constructor ran, so the
            // flag must not turn on between construction and execute.
            if (showProgress) {

                progressDialog.setMessage(context.getString(R.string.cargando));
                progressDialog.show();

            }

        }
    }

    /**
     * Cancels any running decode first, so a later decode's result is the one that gets fitted.
     */
    public void decodeImage() {

        if (bitmapTask != null) {

            bitmapTask.cancel(true);

        }

        bitmapTask = new BitmapDecodeTask();
        bitmapTask.execute(new String[0]);

    }

    /**
     * A rotation changes the WebView size, so the view is measured again and the image re-fitted
     * on the next layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        registerLayoutListener();

    }

    /**
     * Tints the share icon and wires it to send shareUri through a chooser, as image/gif for GIF
     * phrases and image/jpg otherwise. If no app can take the intent, the error is only printed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        menuInflater.inflate(R.menu.menu_share, menu);

        MenuItem menuItem = menu.findItem(R.id.action_share);

        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_action_share);

        assert drawable != null;

        drawable.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.Color_Linea_Bar), PorterDuff.Mode.SRC_ATOP);

        menuItem.setIcon(drawable);

        menuItem.setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem clickedItem) {

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        assert getActivity() != null;

                        if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) {

                            shareIntent.setType("image/jpg");

                        } else {

                            shareIntent.setType("image/gif");

                        }

                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

                        try {

                            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.enviar)));

                        } catch (android.content.ActivityNotFoundException ex) {

                            ex.printStackTrace();

                        }

                        return true;

                    }

                }
        );

        super.onCreateOptionsMenu(menu, menuInflater);

    }

    /**
     * context, displayUtils and database must be set before loadPhrase, which uses them, and
     * loadPhrase must run before decodeImage, which reads the streams and isGif it sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        assert getActivity() != null;

        // Titulo en toolbar referido al tipo de contenido multimedia
        ((FrasesActivity) getActivity()).toolbarTitle.setText("");

        // Context
        context = getActivity();

        // Utilidades para pantalla.
        displayUtils = new DisplayUtils();

        // Base de datos de frases.
        database = new PhraseDatabase(context);

        // Fragment actual
        ((FrasesActivity) getActivity()).fragmentActual = "Fragment_VisualizarImagen";

        // Vista de fragmento
        assert rootView != null;

        rootView = inflater.inflate(R.layout.fragment_visualizar_imagen, container, false);

        assert rootView != null;

        // WebView
        webView = (CustomWebView) rootView.findViewById(R.id.webviewImagenFrase);

        // Cargar la frase
        loadPhrase();

        // Initial zoom level
        webView.setInitialScale(1);

        // Create the webview client
        webView.setWebViewClient(new ImageWebViewClient());

        // WebView JS.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setSupportZoom(true);

        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setSupportZoom(true);

        webView.getSettings().setBuiltInZoomControls(true);

        webView.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // Activación de complementos como flash.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        }

        // showProgress is cleared before decodeImage, so the first decode runs without a dialog.
        webView.requestFocus(View.FOCUS_DOWN);

        // Ocultar el fondo blanco de la vista antes de cargar imagenes WebView
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Mensajes de progreso.
        showProgress = false;

        // Descodificar imagen.
        decodeImage();

        // Detector de gestos.
        webView.setGestureDetector(new GestureDetector(context, new SwipeGestureListener()));

        // Añadir opciones al menu.
        setHasOptionsMenu(true);

        return rootView;

    }

    /**
     * Stops a pending phrase load and tells the activity to close its status label. It then drops
     * the broadcast receiver and the layout listener, so neither acts while the fragment is
     * paused.
     */
    @SuppressLint("NewApi")
    @Override
    public void onPause() {

        super.onPause();

        // Cancelar tarea de recarga de la frase si existe.
        if (phraseLoadTask != null) {

            phraseLoadTask.cancel(true);

            assert getActivity() != null;
            ((FrasesActivity) getActivity()).showStatus("cerrarLabel", 0);

        }

        // Actualizacion de imagen
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(
                reloadReceiver);

        if (layoutListener != null) {

            try {

                webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

            } catch (NullPointerException npe) {

                npe.printStackTrace();

            }

        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

    }

    /**
     * Pairs with onPause for the receiver; the drawer stays locked closed while an image is shown
     * and onStop unlocks it.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Actualizacion de imagen
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(
                reloadReceiver,
                new IntentFilter("recargarImagen"));

        // Bloquear drawer layout.
        assert getActivity() != null;
        ((FrasesActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * Cancels the load, drops the delayed reload if one was posted, and clears the internal cache
     * directory.
     */
    @Override
    public void onStop() {

        super.onStop();

        // Desbloquear drawer layout.
        assert getActivity() != null;
        ((FrasesActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        if (phraseLoadTask != null) {

            phraseLoadTask.cancel(true);

        }

        if (handler != null) {

            handler.removeCallbacks(reloadRunnable);

        }

        try {

            clearCache(context);

        } catch (Exception ex) {

            ex.printStackTrace();

        }

        System.gc();

    }

    /**
     * Turns single-pointer flings into navigation; multi-touch gestures such as pinch zoom return
     * false.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (e1 == null || e2 == null) {

                return false;

            }

            // A fling counts as horizontal when it travels more than 100 px and its X velocity
            // exceeds 800 px/s; for example, a move from x 600 to x 450 is 150 px left and shows
            // the next entry.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {

                return false;

            } else {

                try {

                    // Swipe de derecha a izquierda.
                    if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {

                        showNextImage();

                        return true;

                    } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {

                        // Swipe de izquierda a derecha.
                        showPreviousImage();

                        return true;

                    } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800) {

                        // Swipe hacia arriba.
                        float density = webView.getResources().getDisplayMetrics().density;

                        // getContentHeight is in CSS pixels, so it is scaled by density before
                        // comparing with scrollY. An upward fling is consumed only at the bottom,
                        // and a downward fling is always consumed without action.
                        if (webView.getScrollY() >= density * (webView.getContentHeight() - webView.getHeight())) {

                            return true;

                        }

                    } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) {

                        return true;

                    }

                } catch (Exception e) {
                }

            }

            // Slow or short flings, and any exception raised while handling one, end here and
            // leave the event unconsumed.
            return false;

        }

    }

}
