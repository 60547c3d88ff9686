/*
 * Plays the selected entry's video from its mediaUrl in a custom VideoView with media controls,
 * and lets horizontal flings move to the next or previous entry in the hosting FrasesActivity's
 * list that has an image or an ".mp4" URL. The list, the current index, the selected entry and the
 * fragment names are fields of that activity, read and written here directly, so the host must be
 * a FrasesActivity. A video target plays in place, while an image target swaps this fragment for
 * an ImageFragment. The share menu item runs a background task that downloads the video to
 * external storage and offers it through a chooser.
 */
package com.veltavex.frases;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.MediaController;

import com.veltavex.frases.ChistesPRO.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class VideoFragment extends Fragment {

    /**
     * Set to the hosting activity in onCreateView, and used by the menu, the share task and the
     * broadcast registration, so none of them may run before the view is created.
     */
    private Context context;
    private CustomVideoView videoView;
    /**
     * The latest share task, kept so a new share or onDestroy can cancel it.
     */
    private ShareVideoTask shareTask = null;
    /**
     * Read when a ShareVideoTask is built and in its onPreExecute, so only a task built while this
     * is true gets and shows a loading dialog.
     */
    private boolean showProgressDialog = false;

    Handler handler = null;
    Runnable pendingRunnable;

    /**
     * Scans forward from the entry after contadorFrases for the first one with an image or a
     * mediaUrl containing ".mp4". On a hit it moves the activity's selection and index there and
     * copies fragmentActual into fragmentDestino. For example, at index 2, with entry 3 holding
     * only text and entry 4 an mp4 link, the index becomes 4 and that video plays here. At the
     * last index, or when no later entry matches, nothing changes.
     */
    private void playNextMedia(){

        assert (getActivity() != null);
        if( ((FrasesActivity)getActivity()).contadorFrases < ((FrasesActivity)getActivity()).frasesList.size()) {

            Frase nextFrase = null;
            int contadorTemp = ((FrasesActivity)getActivity()).contadorFrases + 1;
            ArrayList<Frase> frases = ((FrasesActivity)getActivity()).frasesList;

            for (int i = contadorTemp; i < frases.size(); i++){

                if( frases.get(i).image != null || ( frases.get(i).mediaUrl != null && frases.get(i).mediaUrl.contains(".mp4"))  ) {
                    nextFrase = frases.get(i);
                    ((FrasesActivity) getActivity()).fraseSeleccionada = ((FrasesActivity) getActivity()).frasesList.get(i);
                    ((FrasesActivity) getActivity()).contadorFrases = i;
                    ((FrasesActivity) getActivity()).fragmentDestino = ((FrasesActivity) getActivity()).fragmentActual;
                    break;
                }
            }

            if (nextFrase != null) {

                // An entry with both an image and an mp4 link is treated as a video.
                if( nextFrase.mediaUrl != null && nextFrase.mediaUrl.contains(".mp4") ) {

                    playCurrentVideo();

                }else {
                     //mostrar imagen, crear nuevo fragment

                     ImageFragment imageFragment = new ImageFragment();
                     assert (getFragmentManager() != null);
                     FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                     // The fragment now in realtabcontent is detached and the ImageFragment added
                     // to the same container, after the activity's selection has already been
                     // moved above.
                     fragmentTransaction.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));
                     fragmentTransaction.add(R.id.realtabcontent, imageFragment);

                     fragmentTransaction.commit();
                }
            }

        }
    }

    /**
     * Mirror of playNextMedia that scans backward from the entry before contadorFrases down to
     * index 0. At index 0, or when no earlier image or mp4 entry exists, nothing changes.
     */
    private void playPreviousMedia(){

        assert (getActivity() != null);
        if( ((FrasesActivity)getActivity()).contadorFrases > 0  ) {

            Frase previousFrase = null;
            int contadorTemp = ((FrasesActivity)getActivity()).contadorFrases - 1;
            ArrayList<Frase> frases = ((FrasesActivity)getActivity()).frasesList;

            for (int i = contadorTemp; i >= 0; i--){

                if( frases.get(i).image != null || ( frases.get(i).mediaUrl != null && frases.get(i).mediaUrl.contains(".mp4"))  ) {
                    previousFrase = frases.get(i);
                    ((FrasesActivity)getActivity()).fraseSeleccionada = ((FrasesActivity)getActivity()).frasesList.get(i);
                    ((FrasesActivity)getActivity()).contadorFrases = i;
                    ((FrasesActivity)getActivity()).fragmentDestino = ((FrasesActivity)getActivity()).fragmentActual;
                    break;
                }
            }

            if (previousFrase != null) {

                if( previousFrase.mediaUrl != null && previousFrase.mediaUrl.contains(".mp4") ) {

                    playCurrentVideo();

                }else {

                    //mostrar imagen, crear nuevo fragment

                    ImageFragment imageFragment = new ImageFragment();
                    assert (getFragmentManager() != null);
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));
                    fragmentTransaction.add(R.id.realtabcontent, imageFragment);

                    fragmentTransaction.commit();
                }
            }
        }
    }

    /**
     * Reloads the player with the URI of whatever entry the activity now has selected, so callers
     * must update fraseSeleccionada first; the old stream is stopped before the new URI is set.
     */
    private void playCurrentVideo() {

        videoView.stopPlayback();

        assert (getActivity() != null);
        Uri video = Uri.parse(((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl);

        videoView.setVideoURI(video);
        videoView.requestFocus();
        // Besides this direct start, the prepared listener set in onCreateView calls start again
        // once the new source is ready.
        videoView.start();
    }

    /**
     * Turns flings on the video into navigation: a horizontal one steps through the list, and a
     * vertical one is at most claimed without any action.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        // Metodo usado cuando se detecta un gesto fling
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A gesture with missing events or more than one finger is not handled.
                if( e1 == null || e2 == null
                        || e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;

                // Si el gesto es de derecha a izquierda
                if( e1.getX() - e2.getX() >  100 && Math.abs(velocityX) > 800 ){

                    // Pasa al siguiente video o imagen

                    playNextMedia();
                    return true;

                }// Si el gesto es de izquierda a derecha
                else if( e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800){

                    playPreviousMedia();
                    return true;
                }

                // Si el gesto es de abajo hacia arriba y la vista esta desplazada al menos su altura
                if( e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800){

                    // Claiming the fling here triggers no action; with a smaller scroll offset the
                    // method falls through to return false.
                    if( videoView.getScrollY() >= videoView.getHeight() ){
                        return true;
                    }
                    // Si el gesto es de arriba hacia abajo
                }else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800){
                    // A downward fling past the same thresholds is always claimed and does nothing
                    // else.
                    return true;
                }
            } catch (Exception ex) {}
            return false;
        }
    }

    /**
     * Downloads the selected video in the background while a cancellable dialog is shown, then
     * sends the saved file with the entry's text through a share chooser.
     */
    public class ShareVideoTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog = null;
        private File videoFile = null;
        /**
         * Set by the dialog's cancel button, which does not stop the download; it only keeps
         * onPostExecute from opening the chooser.
         */
        private boolean cancelled = false;
        private AlertDialog dialog;

        public ShareVideoTask (){
            // Without the flag, progressDialog stays null, which is why the later callbacks check
            // it before dismissing.
            if (showProgressDialog) progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {

            if (showProgressDialog) {
                progressDialog.setMessage(context.getString(R.string.cargando));
                progressDialog.show();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.al_texto));

            builder.setNegativeButton(R.string.al_cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    cancelled = true;
                    // dialog is assigned below, before the dialog is shown, so it is set by the
                    // time the button can be pressed.
                    dialog.cancel();
                }
            });

            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            //download video
            try {
                assert (getActivity() != null);
                // The URL is read from the activity's selection when the background work starts,
                // not when the share was requested.
                URL url = new URL(((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                File sdcard = Environment.getExternalStorageDirectory();

                // Every share writes to the same video.mp4 in the root of external storage,
                // replacing the previous download.
                videoFile = new File(sdcard, "video.mp4");

                FileOutputStream fileOutput = new FileOutputStream(videoFile);
                InputStream inputStream = urlConnection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength;

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }

                fileOutput.close();
                inputStream.close();
                urlConnection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O failure while connecting or writing makes the result false, so no
                // chooser opens.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {

            if (progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }

            // The chooser opens only if the download worked and the user did not press cancel while
            // it ran. The waiting dialog is closed first, and also when nothing is shared.
            if (!cancelled && downloaded) {

                //Send File
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
                assert (getActivity() != null);
                share.putExtra(Intent.EXTRA_TEXT, ((FrasesActivity)getActivity()).fraseSeleccionada.text);

                // The waiting dialog is closed before the chooser starts.
                dialog.cancel();
                dialog.dismiss();

                try {
                    startActivity(Intent.createChooser(share, context.getString(R.string.enviar)));
                }catch (ActivityNotFoundException ex){
                    ex.printStackTrace();
                }
            } else {
                dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {

            if (progressDialog != null && progressDialog.isShowing() ) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Cancels any earlier share before starting a new one, so only the newest task can reach
     * onPostExecute and open a chooser.
     */
    public void shareVideo(){

        if (shareTask != null){
            shareTask.cancel(true);
        }
        shareTask = new ShareVideoTask();
        shareTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_share, menu);

        MenuItem shareMenu = menu.findItem(R.id.action_share);

        final Drawable imaResource = ContextCompat.getDrawable(context, R.drawable.ic_action_share);
        assert imaResource != null;
        // SRC_ATOP keeps the icon's shape and replaces its colour with the bar colour.
        imaResource.setColorFilter(ContextCompat.getColor(context, R.color.Color_Linea_Bar), PorterDuff.Mode.SRC_ATOP);
        shareMenu.setIcon(imaResource);

        shareMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                shareVideo();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run first, because context and the activity's fragmentActual name, which the
        // navigation methods copy into fragmentDestino, are both set here.
        context = getActivity();
        assert (getActivity() != null);
        ((FrasesActivity) getActivity()).fragmentActual = "Fragment_VisualizarVideo";

        View rootView = inflater.inflate(R.layout.fragment_visualizar_video, container, false);
        ((FrasesActivity) getActivity()).toolbarTitle.setText("");

        assert (rootView != null);
        videoView = (CustomVideoView) rootView.findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(context);
        mediaController.setAnchorView(videoView);
        mediaController.setMediaPlayer(videoView);

        // The player opens on whatever entry the activity has selected when the view is created.
        Uri video = Uri.parse(((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(video);
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Play the video once it is prepared
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.i("Frases", "HA ocurrido un error");
                // Returning false leaves the error unhandled by this listener, which only logs it.
                return false;
            }
        });

        Log.d("FRAGMENT VIDEO", "ENTRA AL FRAGMENT DE VISUALIZAR VIDEO");
        videoView.setGestureDetector(new GestureDetector(getActivity(), new SwipeGestureListener()));

        // Needed for onCreateOptionsMenu, and with it the share item, to be called for this
        // fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if( handler != null ){
            // Drops any callback queued on handler so that it does not run while the fragment is
            // paused.
            handler.removeCallbacks(pendingRunnable);
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Together with the unregister in onPause, the receiver hears the local "recargarImagen"
        // action only while the fragment is resumed.
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver,
                new IntentFilter("recargarImagen"));

        assert (getActivity() != null);
        // 1: menu lateral bloqueado y cerrado
        ((FrasesActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onStop() {
        super.onStop();
        assert (getActivity() != null);
        // 0: menu lateral desbloqueado
        ((FrasesActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A share still downloading when the player goes gets onCancelled instead of
        // onPostExecute, so it never reaches for the activity.
        if (shareTask != null) {
            shareTask.cancel(true);
        }
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
}
