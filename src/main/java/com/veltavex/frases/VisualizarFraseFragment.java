/*
 * Shows the phrase FrasesActivity holds as fraseSeleccionada, taken from frasesList at
 * contadorFrases, and steps through that list on tap or swipe. Opening the view or changing phrase
 * runs updateMediaButtons, showPhraseImage, requestStoragePermission and setupAudioPlayer. The
 * permission step starts RefreshImageTask, whose result calls bindPhrase, which may schedule
 * LoadImageTask to swap in the optimized image. Either task writes the image to a fixed file and
 * records its size, and the WebView page is built only once that size and the WebView's own size
 * are both known. The media player, playing flag and selection live on the activity; ratings and
 * favorites go to PhraseDatabase.
 */
package com.veltavex.frases;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltavex.frases.ChistesPRO.R;
import com.dorrovio.sps.SpsView;
import com.dorrovio.utils.UtilsRequestPermissions;
import com.dorrovio.utils.UtilsRequestPermissionsListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Almost every method reads the phrase through a fresh cast of getActivity() to FrasesActivity
 * instead of keeping a copy, so each call sees whatever is selected there at that moment. The
 * fragment must therefore be attached to a FrasesActivity whenever these methods or their
 * callbacks run.
 */
public class VisualizarFraseFragment extends Fragment {
	
	public LinearLayout prevNavLayout;
	public LinearLayout nextNavLayout;
	/**
	 * Set by updateMediaButtons from the media URL. These two flags decide whether sharing
	 * downloads a file first, whether a tap on the image opens the image view, and whether the
	 * listen row is shown.
	 */
	boolean isAudio;
	boolean isVideo;
	private WebView imageWebView;
	private TextView phraseTextView;
	private TextView answerTextView;
	private TextView listenTextView;
	private ImageButton twitterButton;
	private ImageButton facebookButton;
	private ImageButton shareButton;
	private ImageButton favoriteButton;
	private ImageButton star1Button;
	private ImageButton star2Button;
	private ImageButton star3Button;
	private ImageButton star4Button;
	private ImageButton star5Button;
	private ImageButton playPauseButton;
	private ImageButton playVideoButton;
	private ImageView imagenAnime;
	private TextView txtPuntuar;
	private LinearLayout llBtnsCompartir;
	private LinearLayout llBtnsValoracion;
	private LinearLayout llEspacioFrase;
	private RelativeLayout rlImagenFrase;
    private SpsView adsView;
	/**
	 * Progress runs from 0 to 100 as a percentage of the audio clip, advanced one step per timer
	 * tick in setupAudioPlayer.
	 */
	private CircularSeekBar circularSeekBar1;
	/**
	 * Once true, requestStoragePermission skips the request and goes straight to starting
	 * RefreshImageTask, for this phrase and for every later one.
	 */
	public boolean storagePermissionGranted;
	Runnable reloadRunnable;
	Frase currentPhrase;
	private GestureDetector gestureDetector = null;
	PhraseDatabase phraseDatabase;
	private Typeface customFont = null;
	private Context context;
	/**
	 * Image size comes from the bitmap a decode task produced. View size comes from the WebView
	 * after layout. showImageInWebView scales the first pair to fit the second.
	 */
	private float imageHeight;
	private float imageWidth;
	/**
	 * These two flags gate showImageInWebView. After being set, neither is cleared again in this
	 * class, so later phrases draw as soon as a decode finishes.
	 */
	private boolean imageSizeKnown;
	private boolean layoutReady;
	private float viewWidth;
	private float viewHeight;
	private LoadImageTask imageLoadTask;
    DisplayUtils dimensionHelper;
	/**
	 * Two separate streams over the same bytes, so decoding one to a Bitmap does not use up the
	 * other, which is copied raw when the image is a GIF.
	 */
	ByteArrayInputStream imageStream;
	ByteArrayInputStream gifStream;
	private RefreshImageTask refreshTask;
	/**
	 * Icon bitmaps keyed by resource name, filled by loadIcons and read by getIcon when buttons
	 * change state.
	 */
	private LruCache<String, Bitmap> bitmapCache;
	/**
	 * Set true in onCreateView, so RefreshImageTask shows a loading dialog while it runs.
	 */
	private boolean showLoadDialog;
	/**
	 * While true, timer ticks leave the progress ring alone, so the ring only moves while audio is
	 * actually playing.
	 */
	private boolean audioPaused;
	private TimerTask playbackTimerTask;
	int playbackProgress;
	private Timer playbackTimer;
	boolean playbackStarted;
	Handler handler, stopHandler;
	/**
	 * The file saveImageFile last wrote or tried to write. It is null when nothing could be
	 * written, and callers then attach no stream.
	 */
	File mediaFile;
	boolean imageDecoded;
	private LinearLayout listenLayout;
	View rootView;
	private boolean iconsLoaded;
	Runnable pendingRunnable;
	private Uri imageUri;
	Runnable animationRunnable;
	final int storagePermissionRequestCode = 0;
	/**
	 * Kept so the previous listener can be removed before a new one is added, and again in
	 * onPause.
	 */
	private android.view.ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private ShareMediaTask shareTask;
	/**
	 * Read by ShareMediaTask after its download, to pick an activity whose class name contains
	 * facebook instead of showing the chooser.
	 */
	private boolean shareToFacebook;
	private boolean showShareDialog;
	/**
	 * The optimized image bytes LoadImageTask last read from the database.
	 */
	public byte[] imageBytes;
	private int rating;

	/**
	 * Mirrors the "neverAskAgain_WES" flag in the "permisos" preferences, which limits the
	 * "permission disabled" dialog to one showing.
	 */
	boolean storageNeverAskAgain = false;

    /**
     * Android recreates fragments through a public no-argument constructor, so all initial state
     * is set here rather than through arguments.
     */
    public VisualizarFraseFragment() {
		rootView = null;
        layoutReady = false;
        imageSizeKnown = false;
        viewWidth = 0;
        viewHeight = 0;
        imageHeight = 0;
        imageWidth = 0;
        storagePermissionGranted = false;
        showShareDialog = false;
        imageLoadTask = null;
        refreshTask = null;
        showLoadDialog = false;
        bitmapCache = null;
        audioPaused = false;
        playbackProgress = 0;
        playbackTimer = null;
        playbackStarted = false;
        isVideo = false;
        isAudio = false;
        imageUri = null;
        handler = null;
        imageDecoded = false;
        layoutListener = null;
        shareTask = null;
        stopHandler = null;
        shareToFacebook = false;
	}
	
	/**
	 * Called from onStop. Removes the whole app cache directory and the two WebView database
	 * files, and any exception is only printed.
	 */
	public static void clearWebViewCache(Context aContext) {
	    // CLEAR WebView CACHE MEMORY IN CACHE DIR
	    try {
	        File dir = aContext.getCacheDir();
	        if (dir != null && dir.isDirectory()) {
	            // deleteRecursively also deletes the cache directory itself, not just its
	            // contents.
	            deleteRecursively(dir);
	        }
	        // CLEAR ENGINE DATABASE FILES
	        aContext.deleteDatabase("webview.db");
	        aContext.deleteDatabase("webviewCache.db");
	    } catch (Exception e) {
	        // STOP THE APP FROM CRASHING
	        e.printStackTrace();
	    }
	}

	/**
	 * The branch is chosen by the selected phrase's extension, not by which argument is given.
	 * Callers pass the bitmap for non-GIF images and the stream for GIFs. If the folder cannot be
	 * made, or the image did not decode, nothing is written and mediaFile is null.
	 */
	private void saveImageFile(final Bitmap aImageBitmap, final ByteArrayInputStream aGifStream) {
		// When there is nothing to write, mediaFile is reset to null here, so callers do not
		// attach a file left over from an earlier phrase.
		mediaFile = aImageBitmap != null || aGifStream != null ? createMediaFile() : null;
		if (mediaFile == null) {
			Log.i("Frases", "Error creating media file, check storage permissions: ");
			return;
		}
		else {
			try {
				assert getActivity() != null;
				if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) {
					FileOutputStream fos = new FileOutputStream(mediaFile);
					// PNG is lossless, so Bitmap.compress ignores the quality value of 90. The
					// output matches the .png name createMediaFile chose.
					aImageBitmap.compress(CompressFormat.PNG, 90, fos);
					fos.close();
				}
				else {
					FileOutputStream fos = new FileOutputStream(mediaFile);
					// A GIF is copied byte for byte in 1 KB chunks. Going through a Bitmap would
					// keep only one frame of an animation.
					byte[] buf = new byte[1024];
					int len;
					// Copying starts at the stream's current position and ends when read returns
					// -1, so a stream that has already been read writes an empty file.
					while ((len = aGifStream.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					fos.close();
				}
			} 
			catch (FileNotFoundException e) {
				// Write errors are only logged. mediaFile still points at the file, which may be
				// empty or partly written.
				Log.i("Frases", "File not found: " + e.getMessage());
			} 
			catch (IOException e) {
				Log.i("Frases", "Error accessing file: " + e.getMessage());
			}  
		}
	}
	
	/**
	 * Puts the selected phrase's text, answer, favorite icon and star icons on screen and marks
	 * the phrase as no longer new. It runs after RefreshImageTask finishes, with true, and after a
	 * storage permission denial, with false. Only the true case can schedule loading of the
	 * optimized image.
	 */
	private void bindPhrase(boolean optimizeImage) {
		assert getActivity() != null;
		phraseDatabase.setPhraseNew(((FrasesActivity) getActivity()).fraseSeleccionada.id, 0);
		
		// Icons are decoded once per view. loadIcons also attaches the share button listeners, so
		// those buttons do nothing until this first runs.
		if (!iconsLoaded) {
			loadIcons();
			iconsLoaded = true;
		}

		phraseTextView.setText(((FrasesActivity) getActivity()).fraseSeleccionada.text);
		// A null answer removes the answer view from layout. Only the final GONE matters for
		// layout.
		if (((FrasesActivity) getActivity()).fraseSeleccionada.answer != null) {
			answerTextView.setVisibility(View.VISIBLE);
			answerTextView.setText(((FrasesActivity) getActivity()).fraseSeleccionada.answer);
		}
		else {
			answerTextView.setVisibility(View.INVISIBLE);
			answerTextView.setVisibility(View.GONE);
		}

		// The rating listener writes through this reference, so it tracks the phrase bound here.
		currentPhrase = ((FrasesActivity) getActivity()).fraseSeleccionada;

        if (currentPhrase.favorita == 1) {
            favoriteButton.setImageBitmap(getIcon("icono_favorito_quit"));
        }
        else {
            favoriteButton.setImageBitmap(getIcon("icono_favorito_add"));
        }

        // A rating from 1 to 5 lights that many stars, for example 3 lights the first three and
        // clears the last two. Zero or below clears all five. A value above 5 matches no case and
        // leaves the icons as they were.
        if (currentPhrase.valoracion > 0) {
			switch (currentPhrase.valoracion) {
			case 1: {
				star1Button.setImageBitmap(getIcon("icono_estrella_on"));
				star2Button.setImageBitmap(getIcon("icono_estrella_off"));
				star3Button.setImageBitmap(getIcon("icono_estrella_off"));
				star4Button.setImageBitmap(getIcon("icono_estrella_off"));
				star5Button.setImageBitmap(getIcon("icono_estrella_off"));
				break;
			}
			case 2: {
				star1Button.setImageBitmap(getIcon("icono_estrella_on"));
				star2Button.setImageBitmap(getIcon("icono_estrella_on"));
				star3Button.setImageBitmap(getIcon("icono_estrella_off"));
				star4Button.setImageBitmap(getIcon("icono_estrella_off"));
				star5Button.setImageBitmap(getIcon("icono_estrella_off"));
				break;
			}
			case 3: {
				star1Button.setImageBitmap(getIcon("icono_estrella_on"));
				star2Button.setImageBitmap(getIcon("icono_estrella_on"));
				star3Button.setImageBitmap(getIcon("icono_estrella_on"));
				star4Button.setImageBitmap(getIcon("icono_estrella_off"));
				star5Button.setImageBitmap(getIcon("icono_estrella_off"));
				break;
			}
			case 4: {
				star1Button.setImageBitmap(getIcon("icono_estrella_on"));
				star2Button.setImageBitmap(getIcon("icono_estrella_on"));
				star3Button.setImageBitmap(getIcon("icono_estrella_on"));
				star4Button.setImageBitmap(getIcon("icono_estrella_on"));
				star5Button.setImageBitmap(getIcon("icono_estrella_off"));
				break;
			}
			case 5: {
				star1Button.setImageBitmap(getIcon("icono_estrella_on"));
				star2Button.setImageBitmap(getIcon("icono_estrella_on"));
				star3Button.setImageBitmap(getIcon("icono_estrella_on"));
				star4Button.setImageBitmap(getIcon("icono_estrella_on"));
				star5Button.setImageBitmap(getIcon("icono_estrella_on"));
				break;
			}
			}
		}
		else {
			star1Button.setImageBitmap(getIcon("icono_estrella_off"));
			star2Button.setImageBitmap(getIcon("icono_estrella_off"));
			star3Button.setImageBitmap(getIcon("icono_estrella_off"));
			star4Button.setImageBitmap(getIcon("icono_estrella_off"));
			star5Button.setImageBitmap(getIcon("icono_estrella_off"));
		}

		// Only a phrase that already has an optimized image and a call with true get here. The
		// handler and runnable are kept in fields so onStop can remove the reload if it has not
		// fired.
		if (((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage != null && optimizeImage) {
			((FrasesActivity) getActivity()).showStatus("optimizandoImagen", 0);

            // A Handler made this way binds to the current thread's looper. Callers run on the
            // main thread, so loadImage also starts there after the 1000 ms delay.
            handler = new Handler();
			reloadRunnable = new Runnable() {
				@Override
				public void run() {
					loadImage();
				}
			};
			handler.postDelayed(reloadRunnable, 1000L);
		}

	}

	/**
	 * Gives a second way to learn the WebView's size, besides the layout listener. Whichever runs
	 * first sets layoutReady and draws if the image size is already known.
	 */
	private class ImagePageClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// The image file name is fixed, so clearing the cache stops a later page that points
			// at the same name from showing the previous phrase's picture.
			view.clearCache(true);

			// Only the first finished page measures the view. Later pages, including those built
			// by showImageInWebView, skip this block.
			if (!layoutReady) {
				layoutReady = true;
				viewHeight = view.getHeight();
				viewWidth = view.getWidth();
				if (imageSizeKnown) {
					showImageInWebView();
				} 
			}
		}
	}
	
	/**
	 * Deletes depth first and stops at the first child that cannot be deleted, returning false
	 * with the rest left in place. A plain file is deleted directly. A null argument returns
	 * false.
	 */
	public static boolean deleteRecursively(File dir) {
	    if (dir!=null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (String child : children) {
	            boolean success = deleteRecursively(new File(dir, child));
	            if (!success) return false;
	        }
	    }
	    return dir != null && dir.delete();
	}

    /**
     * Classifies the phrase by searching the media URL for a substring, so "clip.mp3?x=1" counts
     * as audio. If the URL has both, ".mp3" wins. If it has neither, both flags and the play
     * button keep their values from the previous phrase.
     */
    private void updateMediaButtons() {
        assert getActivity() != null;
        if (((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl!=null) {
            if (((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl.contains(".mp3")) {
                playVideoButton.setVisibility(View.INVISIBLE);
                playVideoButton.setVisibility(View.GONE);
                isVideo = false;
                isAudio = true;
            }
            else if (((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl.contains(".mp4")) {
                isVideo = true;
                isAudio = false;
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setImageResource(R.drawable.ic_play_circle);
            }
        }
        else {
            isAudio = false;
            isVideo = false;
            playVideoButton.setVisibility(View.INVISIBLE);
            playVideoButton.setVisibility(View.GONE);
        }
    }
	
	
	/**
	 * Only prepares the container, streams and WebView settings here; no page is loaded for an
	 * image. The page is built later by showImageInWebView once a decode task has written the file
	 * and sized the image.
	 */
	private void showPhraseImage() {
		assert getActivity() != null;
		if (((FrasesActivity) getActivity()).fraseSeleccionada.image!=null) {
			rlImagenFrase.setVisibility(View.VISIBLE);
			imageStream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);
			gifStream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);
			imageDecoded = false;
			// Without an optimized version, the activity is asked to produce one for this id.
			// bindPhrase later picks it up from the database.
			if (((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage == null) 
                ((FrasesActivity) getActivity()).optimizeImage(((FrasesActivity) getActivity()).fraseSeleccionada.id);

			// The value is a percentage, so 1 asks for the smallest zoom the WebView allows before
			// the page's viewport meta applies.
			imageWebView.setInitialScale(1);
			imageWebView.setWebViewClient(new ImagePageClient());
			// Needed because the generated page loads the image from a file URI on external
			// storage.
			imageWebView.getSettings().setAllowFileAccess(true);
			imageWebView.setBackgroundColor(Color.TRANSPARENT);
			// With clearCache in ImagePageClient, this makes every page load read the image file
			// from disk again.
			imageWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			imageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            llEspacioFrase.setVisibility(View.GONE);
		}
		else {
			// With no image, a video phrase still shows the container so its play button can be
			// reached, with the previous phrase's picture cleared from it.
			if (isVideo) {
				rlImagenFrase.setVisibility(View.VISIBLE);
				imageWebView.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
                // detach keeps the current fragment's instance in the manager without destroying
                // it, so it can be attached again when the video fragment goes away. The
                // transaction runs asynchronously after commit.
                playVideoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FrasesActivity) getActivity()).isMediaVisible = true;
                        VideoFragment videoF = new VideoFragment();
                        Fragment fragment = VisualizarFraseFragment.this;
                        FragmentTransaction fragmentTransaction = fragment.getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        fragmentTransaction.detach(fragment.getActivity()
                                .getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
                        fragmentTransaction.add(R.id.realtabcontent, videoF);
                        fragmentTransaction.commit();
                    }
                });
			}
			else {
				rlImagenFrase.setVisibility(View.INVISIBLE);
				rlImagenFrase.setVisibility(View.GONE);
			}
            llEspacioFrase.setVisibility(View.VISIBLE);
		}


		
		// Set on every call, replacing the previous listener, so isVideo is read at touch time for
		// the current phrase.
		imageWebView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens the image view once per tap, when it ends, unless the phrase is a video.
				// Returning false lets the WebView still get the event.
				if (!isVideo && event.getAction() == MotionEvent.ACTION_UP) {
					ImageFragment imageF = new ImageFragment();
					FragmentTransaction fragmentTransaction = VisualizarFraseFragment.this.getActivity().getSupportFragmentManager()
							.beginTransaction();
					fragmentTransaction.detach(VisualizarFraseFragment.this.getActivity()
							.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
					fragmentTransaction.add(R.id.realtabcontent, imageF);
					fragmentTransaction.commit();
				}
				return false;
			}
		});

	}
	
	/**
	 * Releases the previous phrase's player held by the activity and cancels its progress timer.
	 * Then, for audio only, builds a new player that prepares asynchronously. The progress ring is
	 * driven by a Timer rather than by the player's position.
	 */
	private void setupAudioPlayer() {
		// The previous phrase's clip and ring timer stop here.
		if (((FrasesActivity) getActivity()).mediaPlayer != null) ((FrasesActivity) getActivity()).mediaPlayer.release();
		if (playbackTimer != null) playbackTimer.cancel();
		playbackProgress = 0;
            ((FrasesActivity) getActivity()).mediaReproduciendo = false;
            ((FrasesActivity) getActivity()).mediaPlayer = null;
		if (isAudio) {
			listenLayout.setVisibility(View.VISIBLE);
			assert getActivity() != null;
			// Starts paused, so the ring stays at 0 until the user presses play.
			audioPaused = true;
			circularSeekBar1.setProgress(0);
			listenTextView.setText(context.getString(R.string.txt_escuchar_ahora));
			playPauseButton.setImageResource(R.drawable.icono_play_mod);
			if (((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl!=null) {
				String audioUrl = ((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl;
                ((FrasesActivity) getActivity()).mediaPlayer = new MediaPlayer();
                ((FrasesActivity) getActivity()).mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
                    ((FrasesActivity) getActivity()).mediaPlayer.setDataSource(audioUrl);
				} catch (IOException e) {
					e.printStackTrace();
				}
                ((FrasesActivity) getActivity()).mediaPlayer.prepareAsync();
                ((FrasesActivity) getActivity()).mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {

						final int duration = mp.getDuration();
						// Integer milliseconds per one percent of the clip. A 30 000 ms clip gives
						// a step of 300, so 100 ticks cover about 30 seconds.
						final int step = duration / 100;
						
						playbackStarted = false;
						playbackTimerTask = new TimerTask() {
							@Override
							public void run() {
								
								// TimerTask runs on the timer's own thread. Posting to the seek
								// bar moves the view and player calls onto the main thread.
								circularSeekBar1.post(new Runnable() {
                                    public void run() {
										if (!audioPaused) {
											// Trace for step 300 and duration 30 000: at progress
											// 99, 300 × 99 = 29 700 < 30 000, so it advances to
											// 100. On the next tick, 300 × 100 = 30 000 is not
											// less than the duration, so the else branch resets.
											if (step * circularSeekBar1.getProgress() < duration && playbackProgress < 100) {
												playbackProgress += 1;
												circularSeekBar1.setProgress(playbackProgress);
											}
											else {
												// At the end the ring goes back to 0, the player is
												// paused and the labels return to "listen now", so
												// the next tap on play starts the clip again.
												playbackProgress = 0;
												circularSeekBar1.setProgress(playbackProgress);
												audioPaused = true;
                                                ((FrasesActivity) getActivity()).mediaPlayer.pause();
                                                ((FrasesActivity) getActivity()).mediaReproduciendo = false;
												listenTextView.setText(context.getString(R.string.txt_escuchar_ahora));
												playPauseButton.setImageResource(R.drawable.icono_play_mod);
												
											}
										}
									}

								});
							}
						};

						// The first tick runs at once, then every step milliseconds. The timer is
						// cancelled only when setupAudioPlayer runs again for another phrase.
						playbackTimer = new Timer();
						playbackTimer.schedule(playbackTimerTask, 0, step);

					}

				});
				
				((FrasesActivity) getActivity()).mediaPlayer.setOnErrorListener(new OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer player, int what, int extra) {
						// Returning false reports the error as unhandled, so MediaPlayer then
						// calls the completion listener, and none is set on this player.
						return false;
					}

				});
			}
			OnClickListener playPauseListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// start() sets mediaReproduciendo and pause() clears it, so this branch pauses
					// a playing clip.
					if (((FrasesActivity) getActivity()).mediaReproduciendo) {
						audioPaused = true;
                        ((FrasesActivity) getActivity()).mediaPlayer.pause();
                        ((FrasesActivity) getActivity()).mediaReproduciendo = false;
						listenTextView.setText(context.getString(R.string.txt_escuchar_ahora));
						playPauseButton.setImageResource(R.drawable.icono_play_mod);
					}
					else {
						audioPaused = false;
                        ((FrasesActivity) getActivity()).mediaPlayer.start();
                        ((FrasesActivity) getActivity()).mediaReproduciendo = true;
						listenTextView.setText(context.getString(R.string.txt_detener));
						playPauseButton.setImageResource(R.drawable.icono_pause);
					}
				}
				
			};
			// The whole listen row and the button share one listener, so a tap on either toggles
			// playback.
			listenLayout.setOnClickListener(playPauseListener);
			playPauseButton.setOnClickListener(playPauseListener);
		}
		else {
			// For phrases that are not audio, the listen row is removed from layout.
			listenLayout.setVisibility(View.INVISIBLE);
			listenLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Moves only if a next phrase exists. With 10 phrases and contadorFrases at 9, nothing
	 * happens. The order matters: updateMediaButtons sets isVideo and isAudio before
	 * showPhraseImage and setupAudioPlayer read them. The text is not bound here; it appears when
	 * the refresh task started by requestStoragePermission calls bindPhrase.
	 */
	private void showNextPhrase() {
		assert getActivity() != null;
		if (((FrasesActivity) getActivity()).contadorFrases + 1 < ((FrasesActivity) getActivity()).frasesList.size()) {
            ((FrasesActivity) getActivity()).fraseSeleccionada = ((FrasesActivity) getActivity()).frasesList.get(((FrasesActivity) getActivity()).contadorFrases + 1);
            ((FrasesActivity) getActivity()).contadorFrases++;
			
			updateMediaButtons();
			showPhraseImage();
			requestStoragePermission();
			setupAudioPlayer();
		}
	}
	
	/**
	 * Mirror of showNextPhrase. At index 0 it does nothing.
	 */
	private void showPreviousPhrase() {
		assert getActivity() != null;
		if (((FrasesActivity) getActivity()).contadorFrases > 0) {
            ((FrasesActivity) getActivity()).fraseSeleccionada = ((FrasesActivity) getActivity()).frasesList.get(((FrasesActivity) getActivity()).contadorFrases - 1);
            ((FrasesActivity) getActivity()).contadorFrases--;

			updateMediaButtons();
			showPhraseImage();
			requestStoragePermission();
			setupAudioPlayer();
		}
	}
		
	/**
	 * Draws only when both the image size and the view size are known. Both branches end up with
	 * the smaller of the two ratios, so the image fits inside the view keeping its aspect ratio.
	 * For example, 2000×1000 in a 1000×1500 view gives min(0.5, 1.5) = 0.5, so it is drawn at
	 * 1000×500.
	 */
	private void showImageInWebView() {
		if ((imageSizeKnown) && (layoutReady)) {
			float scaleFactor;
			
			if (imageWidth > viewWidth || imageHeight > viewHeight) {
				if (viewWidth / imageWidth < viewHeight / imageHeight) {
					scaleFactor = viewWidth / imageWidth;
				}
				else {
					scaleFactor = viewHeight / imageHeight;
				}
			}
			else {
				// A smaller image is enlarged to fit. For example, 400×300 in 1000×1500 gives
				// min(2.5, 5.0) = 2.5, so it is drawn at 1000×750.
				scaleFactor = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
			}
			
			int scaledImageWidth = Math.round(imageWidth * scaleFactor);
			int scaledImageHeight = Math.round(imageHeight * scaleFactor);

			if (isVideo) {
				playVideoButton.setVisibility(View.VISIBLE);
				playVideoButton.setImageResource(R.drawable.ic_play_circle);
				playVideoButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						assert getActivity() != null;
                        ((FrasesActivity) getActivity()).isMediaVisible = true;
						VideoFragment videoF = new VideoFragment();
						Fragment fragment = VisualizarFraseFragment.this;
						FragmentTransaction fragmentTransaction = fragment.getActivity().getSupportFragmentManager()
								.beginTransaction();
						fragmentTransaction.detach(fragment.getActivity()
								.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
						fragmentTransaction.add(R.id.realtabcontent, videoF);
						fragmentTransaction.commit();
					}
				});
			}
			
			// With no file URI, for example when the file could not be written, the WebView keeps
			// whatever page it had.
			if (imageUri!=null) {
				String path = imageUri.toString();

				StringBuilder builder = new StringBuilder();
				builder.append("<html><head>");
				builder.append("<meta name='viewport' content='width=device-width; height=device-height; initial-scale=1.0; minimum-scale=1.0; maximum-scale=100.0'/>");
				builder.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
				builder.append("<style type=\"text/css\">body {").append(" margin: 0px;").append(" padding: 0px;}</style>").append("</head>");
				builder.append("<body>");
				// The scaled size goes through dimensionHelper.pxToDp before going into the img
				// tag. With a device-width viewport, the WebView lays out in density-independent
				// CSS pixels, not device pixels.
				builder.append("<center><img src=\"" + path + "\" width=\"" + dimensionHelper.pxToDp(scaledImageWidth, context) + "\" height=\"" + dimensionHelper.pxToDp(scaledImageHeight, context) + "\" border = '0'></center>");				
				builder.append("</body></html>\u200B");
				String htmlString = builder.toString();

				// The base URL is empty because the img src is already an absolute file URI.
				imageWebView.loadDataWithBaseURL("", htmlString, "text/html", "utf-8", "");
			}
		}
		
		// This runs whether or not the image could be drawn, so a video phrase gets a working play
		// button even before its image is ready.
		if (isVideo) {
			Log.d("ES VIDEO", "ENTRA A CREAR EL FRAGMENT DEL VIDEO");
			playVideoButton.setVisibility(View.VISIBLE);
			playVideoButton.setImageResource(R.drawable.ic_play_circle);
			playVideoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					assert getActivity() != null;
                    ((FrasesActivity) getActivity()).isMediaVisible = true;
					VideoFragment videoF = new VideoFragment();
					Fragment fragment = VisualizarFraseFragment.this;
					FragmentTransaction fragmentTransaction = fragment.getActivity().getSupportFragmentManager()
							.beginTransaction();
					fragmentTransaction.detach(fragment.getActivity()
							.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
					fragmentTransaction.add(R.id.realtabcontent, videoF);
					fragmentTransaction.commit();
				}
			});
		}
	}
	
	/**
	 * Fills the icon cache, then assigns icons and click listeners to the three share buttons and
	 * applies the custom font and colour to the text views. It is called once per view from
	 * bindPhrase and again from onLowMemory.
	 */
	private void loadIcons() {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bitmapOptions.inPurgeable = true;
			bitmapOptions.inInputShareable = true;
		}

		// cacheIcon skips names already present, so a second call only decodes again the icons
		// that are missing after an eviction.
		cacheIcon("icono_favorito_add", BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_favorito_add, bitmapOptions));
		cacheIcon("icono_favorito_quit", BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_favorito_quit, bitmapOptions));
		cacheIcon("icono_facebook", BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_facebook, bitmapOptions));
		cacheIcon("icono_twitter", BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_twitter, bitmapOptions));
		cacheIcon("ic_action", BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action, bitmapOptions));
		cacheIcon("icono_estrella_off", BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_estrella_off, bitmapOptions));
		cacheIcon("icono_estrella_on", BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_estrella_on, bitmapOptions));
		
		facebookButton.setImageBitmap(getIcon("icono_facebook"));
		facebookButton.setOnClickListener(facebookClickListener);
		
		twitterButton.setImageBitmap(getIcon("icono_twitter"));
		twitterButton.setOnClickListener(twitterClickListener);

		shareButton.setImageBitmap(getIcon("ic_action"));
		shareButton.setOnClickListener(shareClickListener);
		
		phraseTextView.setTextColor(ContextCompat.getColor(context, R.color.Color_Letra_Frases));
		phraseTextView.setTypeface(customFont);

		answerTextView.setTextColor(ContextCompat.getColor(context, R.color.Color_Letra_Frases));
		answerTextView.setTypeface(customFont);
	}

	/**
	 * Adds a one-shot listener that measures the WebView on its next layout pass and draws if the
	 * image size is known. It is called after each decode and after a configuration change, so a
	 * rotation re-measures the view and re-scales the image.
	 */
	@SuppressLint("NewApi")
	private void registerLayoutListener() {
		ViewTreeObserver vto = imageWebView.getViewTreeObserver();
		
		if (vto != null) {
			if (layoutListener != null) {
				try {
					// The observer is fetched again here because the one from an earlier layout
					// may no longer be alive. A NullPointerException is only printed.
					imageWebView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			
			layoutListener = new OnGlobalLayoutListener() {
				
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {

					viewHeight = imageWebView.getHeight();
					viewWidth = imageWebView.getWidth();

					try {
						// Removing itself makes each registration measure only once. The method
						// needs API 16, hence the NewApi suppression.
						imageWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}

					layoutReady = true;

					if (imageSizeKnown) {
						showImageInWebView();
					}

				}
			};
			
			vto.addOnGlobalLayoutListener(layoutListener);
		}

	}
	
	/**
	 * Builds the path external storage/Android/data/<package>/Files with a fixed name chosen by
	 * the phrase's extension. Each save overwrites the previous phrase's file. Only directory
	 * creation is attempted here; returns null only when that fails.
	 */
	private File createMediaFile() {
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Files");
		String fileName = "";

		if (!mediaStorageDir.exists()){
			if (!mediaStorageDir.mkdirs()){
				return null;
			}
		}

		assert getActivity() != null;
		if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) {
			fileName = "imagen_frase.png";
		}
		else {
			fileName = "imagen_frase.gif";			
		}
		
		return new File(mediaStorageDir.getPath() + File.separator + fileName);  
	}


	/**
	 * Audio and video go through ShareMediaTask with shareToFacebook set. Other phrases send the
	 * saved image file, preferring the optimized bytes, or the plain text if there is no image.
	 * The intent goes straight to the first matching activity; if none matches, nothing starts.
	 */
	private OnClickListener facebookClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            shareToFacebook = false;
            if (isAudio || isVideo) {
                shareToFacebook = true;
                shareMedia();
            }
            else {
                Intent share = new Intent(Intent.ACTION_SEND);

                assert getActivity() != null;
                if (((FrasesActivity) getActivity()).fraseSeleccionada.image!=null) {
                    Bitmap bitmap = null;
                    ByteArrayInputStream stream;
                    if (((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage!=null) {
                        stream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage);
                    }
                    else {
                        stream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);
                    }
                    if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) { 
                        bitmap = BitmapFactory.decodeStream(stream);
                        saveImageFile(bitmap, null);
                        share.setType("image/jpg");
                    }
                    else {
                        saveImageFile(null, stream);
                        share.setType("image/gif");                 
                    }

                    // If saving failed, EXTRA_STREAM is set to null and no file is attached.
                    share.putExtra(Intent.EXTRA_STREAM, mediaFile != null ? Uri.fromFile(mediaFile) : null);
                }
                else {
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, ((FrasesActivity) getActivity()).fraseSeleccionada.text);
                }

                // Packages/Activities installed on the device.
                PackageManager pm = context.getPackageManager();
                assert pm != null;
                // Flag 0 lists every activity that can take the send intent. The name match that
                // follows is case-sensitive.
                List<ResolveInfo> availableApps = pm.queryIntentActivities(share, 0);
                for(ResolveInfo ri : availableApps){
                    if (ri.activityInfo.name.contains("facebook")) {
                        // Here we set the package and class, making sure it's a unique
                        // Activity from the system that can handle the intent.
                        ActivityInfo ai = ri.activityInfo;
                        ComponentName component = new ComponentName(ai.applicationInfo.packageName, ai.name);
                        share.addCategory(Intent.CATEGORY_LAUNCHER);
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        // An explicit component skips the chooser and opens that one activity
                        // directly.
                        share.setComponent(component);
                        context.startActivity(share);
                        return;
                    }
                }
            }

        }

    };
	
	/**
	 * Builds one send intent in which the text is always included. For audio or video the type
	 * becomes plain text and the media URL is appended after a newline, for example "text\nurl",
	 * while any attached image stream stays in the intent.
	 */
	private OnClickListener twitterClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
		assert getActivity() != null;
		if (((FrasesActivity) getActivity()).fraseSeleccionada.image!=null) {
			Bitmap bitmap = null;
			ByteArrayInputStream stream;
			if (((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage!=null) {
				stream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage);
			}
			else {
				stream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);				
			}
			if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif"))	{
				bitmap = BitmapFactory.decodeStream(stream);	
				saveImageFile(bitmap, null);
				twitterIntent.setType("image/jpg");
			}
			else {
				saveImageFile(null, stream);
				twitterIntent.setType("image/gif");					
			}
			
			twitterIntent.putExtra(android.content.Intent.EXTRA_STREAM, mediaFile != null ? Uri.fromFile(mediaFile) : null);
		}
		else {
			twitterIntent.setType("text/plain");
		}
		twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, ((FrasesActivity) getActivity()).fraseSeleccionada.text);

		if (isAudio || isVideo) {
			twitterIntent.setType("text/plain");
			twitterIntent.putExtra(android.content.Intent.EXTRA_TEXT, ((FrasesActivity) getActivity()).fraseSeleccionada.text + "\n" + ((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl);
		}

        // Packages/Activities installed on the device.
        PackageManager pm = context.getPackageManager();
        assert pm != null;
        // MATCH_DEFAULT_ONLY limits the list to activities that accept CATEGORY_DEFAULT, as an
        // implicit startActivity would.
        List<ResolveInfo> twitterApps = pm.queryIntentActivities(twitterIntent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean twittMatch = false;
        //Intent Android no tiene para twitter
        for (ResolveInfo info : twitterApps) {
            if (info.activityInfo.packageName.startsWith("com.twitter.android")) {
                // The first package whose name starts with com.twitter.android is pinned as the
                // target. If none is found, the intent is only logged and never started.
                twitterIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                twittMatch = true;
                break;
            }
        }
        if(twittMatch){
            context.startActivity(twitterIntent);
        }else{
            Log.i("Frases", "No Twitter installed");
        }
		}
	};
	
	/**
	 * Loads the optimized image from the database in the background, writes it to the media file
	 * and records its size, then draws it on the main thread. loadImage runs it, and onPause and
	 * onStop cancel it.
	 */
	public class LoadImageTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog;
		private BitmapFactory.Options decodeOptions;
		private Bitmap decodedBitmap;
		
		public LoadImageTask() {
			progressDialog = null;
			decodeOptions = new BitmapFactory.Options();
			decodeOptions.inJustDecodeBounds = true;
			if (showShareDialog) {
				progressDialog = new ProgressDialog(context);
			}
		}
		
		/**
		 * Runs on a background thread but writes fields that main-thread code also reads:
		 * fraseSeleccionada, both streams and imageUri.
		 */
		protected Boolean decodeImage(String... params) {
			try {
				assert getActivity() != null;
				Frase phrase = phraseDatabase.getPhrase(((FrasesActivity) getActivity()).fraseSeleccionada.id);

				// If the phrase has no optimized image, the ByteArrayInputStream constructor
				// throws a NullPointerException on the null array, the catch returns false, and no
				// size is recorded.
				imageBytes = phrase.optimizedImage;
				imageDecoded = true;

                ((FrasesActivity) getActivity()).fraseSeleccionada = phrase;
				
				gifStream = new ByteArrayInputStream(imageBytes);
				imageStream = new ByteArrayInputStream(imageBytes);
				// decodeStream returns null for bytes it cannot decode. The compress call that
				// follows then throws, and the task returns false.
				decodedBitmap = BitmapFactory.decodeStream(imageStream);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				decodedBitmap.compress(CompressFormat.PNG, 100, stream);

				if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) {
					saveImageFile(decodedBitmap, null);
					// Uri.fromFile throws on a null file, so when saving failed the task returns
					// false and imageUri keeps its earlier value. decodedBitmap is already set, so
					// onImageDecoded still sizes and draws.
					imageUri = Uri.fromFile(mediaFile);
				}
				else {
					saveImageFile(null, gifStream);
					imageUri = Uri.fromFile(mediaFile);				
				}
			} catch (Exception ex) {
				return false;
			}
			
			return true;
		}
		
		/**
		 * Ignores the success flag and relies on decodedBitmap alone, then always reports the
		 * "comprobarImagenFrase" status to the activity.
		 */
		protected void onImageDecoded(Boolean success) {

			if (decodedBitmap != null) {
				imageHeight = decodedBitmap.getHeight();
				imageWidth = decodedBitmap.getWidth();
				imageSizeKnown = true;
				
				registerLayoutListener();

				// If layout has already been measured, it draws now. Otherwise the listener just
				// registered draws after the next layout pass.
				if (layoutReady) {
					showImageInWebView();
				}
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			assert getActivity() != null;
			((FrasesActivity) getActivity()).showStatus("comprobarImagenFrase", 0);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return decodeImage(params);
		}
		
		@Override
		protected void onPreExecute() {
			if (showShareDialog) {
				progressDialog.setMessage(context.getString(R.string.cargando));
                progressDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onImageDecoded(result);
		}
		
		/**
		 * After cancellation onPostExecute is not called, so a cancelled load never draws or
		 * reports a status.
		 */
		@Override
		protected void onCancelled() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

    /**
     * Downloads the phrase's audio or video to a fixed file in the root of external storage while
     * showing a dialog with a cancel button. It then shares the file either straight to a facebook
     * activity or through the chooser.
     */
    public class ShareMediaTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog;
        private AlertDialog shareDialog;
        private File downloadedFile;
        private boolean cancelled;

        public ShareMediaTask() {
            progressDialog = null;
            downloadedFile = null;
            cancelled = false;
            if (showShareDialog) {
                progressDialog = new ProgressDialog(context);
            }
        }

        protected Boolean downloadMedia(String... params) {

            try {
                assert getActivity() != null;
                // A malformed URL throws MalformedURLException, an IOException, so the download
                // returns false and nothing is shared.
                URL url = new URL(((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                File dir = Environment.getExternalStorageDirectory();

                // The task is started only when isAudio or isVideo is set, so one of the two fixed
                // names is used. Each download overwrites the last.
                if (isVideo) {
                    downloadedFile = new File(dir, "video.mp4");
                }

                else if (isAudio) {
                    downloadedFile = new File(dir, "audio.mp3");
                }

                FileOutputStream fileOutputStream = new FileOutputStream(downloadedFile);

                InputStream inputStream = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer,0, len);
                }
                fileOutputStream.close();
                inputStream.close();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        protected void sendDownloadedMedia(Boolean result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Cancelling the dialog does not stop the download. It only prevents the share once
            // the file is ready. A failed download shares nothing and only closes the dialog.
            if (!cancelled && result) {
                // Reached only for a finished download that was not cancelled. The MIME type
                // follows the flags the phrase had when the file was shared.
                Intent share = new Intent(Intent.ACTION_SEND);

                if (isVideo) {
                    share.setType("video/*");
                }
                else if (isAudio) {
                    share.setType("audio/*");
                }

                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(downloadedFile));
                assert getActivity() != null;
                share.putExtra(Intent.EXTRA_TEXT, ((FrasesActivity) getActivity()).fraseSeleccionada.text);

                // The waiting dialog is closed before any activity starts, whichever target is
                // used.
                this.shareDialog.cancel();
                this.shareDialog.dismiss();

                try {
                    // Here we set the package of Facebook, making sure it's a unique
                    // Activity from the system that can handle the intent.
                    if (shareToFacebook) {

                        // Packages/Activities installed on the device.
                        PackageManager pm = context.getPackageManager();
                        assert pm != null;
                        List<ResolveInfo> availableApps = pm.queryIntentActivities(share, 0);
                        for (ResolveInfo ri : availableApps) {
                            // Same class-name match as the facebook button. If nothing matches,
                            // the loop ends without starting anything.
                            if (ri.activityInfo.name.contains("facebook")) {
                                ActivityInfo ai = ri.activityInfo;
                                ComponentName component = new ComponentName(ai.applicationInfo.packageName, ai.name);
                                share.addCategory(Intent.CATEGORY_LAUNCHER);
                                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                share.setComponent(component);
                                context.startActivity(share);
                                return;
                            }
                        }


                    }
                    else {
                        // The chooser is started through the fragment, so this needs the fragment
                        // to still be attached. onDestroy cancels the task for that reason.
                        startActivity(Intent.createChooser(share, context.getString(R.string.enviar)));
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else {
                shareDialog.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadMedia(params);
        }

        @Override
        protected void onPreExecute() {
            if (showShareDialog) {
                progressDialog.setMessage(context.getString(R.string.cargando));
				progressDialog.show();
            }

            // This dialog stays up for the whole download. Its only button sets cancelled, which
            // sendDownloadedMedia checks once the download ends.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.al_texto));
            builder.setNegativeButton(R.string.al_cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    cancelled = true;
                    shareDialog.cancel();
                }
            });
            shareDialog = builder.create();
            shareDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            sendDownloadedMedia(result);
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
	
	/**
	 * Re-reads the selected phrase and writes its original image, decoded from the streams
	 * showPhraseImage prepared, to the media file. It then binds the phrase on the main thread.
	 * requestStoragePermission starts it each time permission is settled.
	 */
	public class RefreshImageTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog;
		private BitmapFactory.Options decodeOptions;
		private Bitmap refreshedBitmap;
		
		public RefreshImageTask() {
			progressDialog = null;
			decodeOptions = new BitmapFactory.Options();
			decodeOptions.inJustDecodeBounds = true;
			if (showLoadDialog) {
				progressDialog = new ProgressDialog(context);
			}
		}
		
		protected Boolean refreshPhraseImage(String... params) {
			assert getActivity() != null;
            ((FrasesActivity) getActivity()).fraseSeleccionada = phraseDatabase.getPhrase(((FrasesActivity) getActivity()).fraseSeleccionada.id);

            if (((FrasesActivity) getActivity()).fraseSeleccionada!=null && ((FrasesActivity) getActivity()).fraseSeleccionada.image!=null) {


				// This decode reads imageStream to its end, so the GIF branch copies from
				// gifStream, which still holds all its bytes.
				refreshedBitmap = BitmapFactory.decodeStream(imageStream);

				// A non-GIF image is written only when it decoded. A GIF's raw bytes are written
				// even if the decode failed.
				if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) {
					if (refreshedBitmap!=null) {
						saveImageFile(refreshedBitmap, null);
						// A null mediaFile leaves imageUri null, and showImageInWebView then loads
						// no page.
						imageUri = mediaFile != null ? Uri.fromFile(mediaFile) : null;
					}
				}
				else {
					saveImageFile(null, gifStream);
					imageUri = mediaFile != null ? Uri.fromFile(mediaFile) : null;
				}
			}
			return true;
		}
		
		/**
		 * Runs on the main thread after the refresh. A phrase without an image, or whose image did
		 * not decode, still gets its text and icons bound.
		 */
		protected void onPhraseRefreshed(Boolean success) {

			if (refreshedBitmap != null) {
				imageHeight = refreshedBitmap.getHeight();
				imageWidth = refreshedBitmap.getWidth();
				imageSizeKnown = true;
				
				// showImageInWebView itself waits until layoutReady is set, which the listener
				// sets on the next layout pass.
				registerLayoutListener();
				showImageInWebView();
			}
			// With true, a phrase that already has an optimized image schedules loadImage after
			// one second, replacing the original picture just drawn.
			bindPhrase(true);
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return refreshPhraseImage(params);
		}
		
		@Override
		protected void onPreExecute() {
			if (showLoadDialog) {
				progressDialog.setMessage(context.getString(R.string.cargando));
				progressDialog.show();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onPhraseRefreshed(result);
		}
		
		@Override
		protected void onCancelled() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

	}
	
	//Cargar la imagen de la frase en el WebView
	public void loadImage() {
		if (imageLoadTask != null) {
			imageLoadTask.cancel(true);
		}
		imageLoadTask = new LoadImageTask();
		imageLoadTask.execute();
	}

	/**
	 * On Android 6.0 and later, a phrase with an image or media URL asks for write access before
	 * any image work. Earlier versions, and phrases with neither, count as granted, which also
	 * skips the request for later phrases. Once granted, any previous refresh is cancelled and a
	 * new one starts.
	 */
	public void requestStoragePermission() {
		assert getActivity() != null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!storagePermissionGranted && (((FrasesActivity) getActivity()).fraseSeleccionada.image!=null || ((FrasesActivity) getActivity()).fraseSeleccionada.mediaUrl!=null)) {
				storagePermissionGranted = false;
				((FrasesActivity) getActivity()).setPermissionsFragment(this);
				// The callbacks below handle the outcomes this helper reports. Each path that ends
				// without access calls bindPhrase(false), so the text still appears without an
				// image refresh.
				UtilsRequestPermissions.checkPermission_Fragment(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, storagePermissionRequestCode, new UtilsRequestPermissionsListener() {

					@Override
					public void onPermissionPreviouslyDenied() {
						AlertDialog.Builder builder = new AlertDialog.Builder(VisualizarFraseFragment.this.getActivity());
						builder.setTitle(R.string.titulo_permiso_requerido).setMessage(R.string.dialog_escritura)
						.setPositiveButton("Permitir", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
							}
						})	.setNegativeButton("Denegar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Denying from the explanation dialog shows the phrase text
								// without starting a refresh.
								bindPhrase(false);
								dialog.cancel();
							}
						}).show();
					}
					@Override
					public void onPermissionDisabled() {
						bindPhrase(false);

						// First time: the flag reads false, the dialog is shown, and commit stores
						// true and returns true. From then on the disabled dialog is skipped,
						// though bindPhrase(false) still runs.
						SharedPreferences permisos = context.getSharedPreferences("permisos", Context.MODE_PRIVATE);
						storageNeverAskAgain = permisos.getBoolean("neverAskAgain_WES", false);

						if (!storageNeverAskAgain) {
							permisos = VisualizarFraseFragment.this.context.getSharedPreferences("permisos", Context.MODE_PRIVATE);
							storageNeverAskAgain = permisos.edit().putBoolean("neverAskAgain_WES", true).commit();
							AlertDialog.Builder builder = new AlertDialog.Builder(VisualizarFraseFragment.this.getActivity());
							builder.setTitle(R.string.titulo_permiso_deshabilitado).setMessage(R.string.dialog_permiso_escritura_deshabilitado)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).show();
						}
					}
					@Override
					public void onPermissionRequest() {
						ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequestCode);
					}
					@Override
					public void onPermissionGranted() {
						storagePermissionGranted = true;
						// With the flag now true, the recursive call skips the request and starts
						// RefreshImageTask.
						requestStoragePermission();
					}
				});
			}
			else {
				storagePermissionGranted = true;
			}
		}
		else {
			storagePermissionGranted = true;
		}

		// While a request is still pending the flag is false, so no refresh starts here. The
		// answer arrives through onRequestPermissionsResult.
		if (storagePermissionGranted) {
			if (refreshTask != null) {
				refreshTask.cancel(true);
			}
			refreshTask = new RefreshImageTask();
			refreshTask.execute();
		}
	}

	/**
	 * Same pattern as loadImage: a running download is cancelled and a new task starts, reading
	 * shareToFacebook as set by the caller.
	 */
	public void shareMedia() {
		if (shareTask != null) {
			shareTask.cancel(true);
		}
		shareTask = new ShareMediaTask();
		shareTask.execute();
	}
	
	public void cacheIcon(String iconName, Bitmap bitmap) {
		// Only stores a missing key, so a button keeps the bitmap it was given.
		if (getIcon(iconName) == null) {
			bitmapCache.put(iconName, bitmap);
		}
	}
	
	/**
	 * Returns null for a name that was never cached or has been evicted. setImageBitmap(null) then
	 * clears the button's image.
	 */
	public Bitmap getIcon(String iconName) {
		return bitmapCache.get(iconName);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-measures the WebView after a rotation or other change, so the image is re-scaled to
		// the new size.
		registerLayoutListener();
	}
	
	/**
	 * The order of lookups matters. playVideoButton and the image views must exist before
	 * updateMediaButtons and showPhraseImage run, and listenLayout before setupAudioPlayer. The
	 * views bindPhrase uses can be found after requestStoragePermission, because the task's
	 * onPostExecute runs on the main thread only after this method returns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		context = getActivity();
        dimensionHelper = new DisplayUtils();
		phraseDatabase = new PhraseDatabase(context);

		assert getActivity() != null;
        ((FrasesActivity) getActivity()).fragmentActual = "Fragment_VisualizarFrase";

		rootView =  inflater.inflate(R.layout.fragment_visualizar_frase, container, false);
		((FrasesActivity) getActivity()).toolbarTitle.setText("");

        // sizeOf reports kilobytes, so the limit of 5 × 1024 × 1024 counts kilobytes, that is 5
        // 242 880 KB. A 96×96 ARGB_8888 icon is 36 864 bytes, which counts as 36.
        bitmapCache = new LruCache<String, Bitmap>(5 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return bitmapSize(key, value);
			}
			protected int bitmapSize(String iconName, Bitmap originalImage) {
				return originalImage.getByteCount() / 1024; 
			}
			protected void recycleEvicted(boolean evicted, String iconName, Bitmap originalImage, Bitmap newImage) {
				originalImage.recycle();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				// An entry that leaves the cache is not recycled: a button may still draw it.
			}
		};
		
		customFont = Typeface.createFromAsset(context.getAssets(), "fonts/McLaren-Regular.ttf");
		
		assert rootView != null;
		rlImagenFrase = (RelativeLayout) rootView.findViewById(R.id.rl_imagenFrase);
		llBtnsCompartir = (LinearLayout) rootView.findViewById(R.id.ll_botones_compartir);
		llBtnsValoracion = (LinearLayout) rootView.findViewById(R.id.ll_botones_valoracion);
		prevNavLayout = (LinearLayout) rootView.findViewById(R.id.ll_botones_navegacion_izq);
		nextNavLayout = (LinearLayout) rootView.findViewById(R.id.ll_botones_navegacion_der);
		llEspacioFrase = (LinearLayout) rootView.findViewById(R.id.ll_espacio_frase);


        prevNavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousPhrase();
            }
        });

        nextNavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPhrase();
            }
        });

        imageWebView = (WebView) rootView.findViewById(R.id.webviewImagenFraseVisualizar);
        imageWebView.setClickable(true);

        playVideoButton = (ImageButton) rootView.findViewById(R.id.btnPlayPauseVideo);
        updateMediaButtons();
        showPhraseImage();

        phraseTextView = (TextView)rootView.findViewById(R.id.textoFrase);
        answerTextView = (TextView)rootView.findViewById(R.id.textoRespuesta);

        txtPuntuar = (TextView)rootView.findViewById(R.id.txtPuntuar);
        favoriteButton = (ImageButton) rootView.findViewById(R.id.btnFavoritos);
        favoriteButton.setOnClickListener(favoriteClickListener);
        facebookButton = (ImageButton) rootView.findViewById(R.id.btnFacebook);
        twitterButton = (ImageButton) rootView.findViewById(R.id.btnTwitter);
        shareButton = (ImageButton) rootView.findViewById(R.id.btnCompartir);
        star1Button = (ImageButton) rootView.findViewById(R.id.btnValoracion1);
        star2Button = (ImageButton) rootView.findViewById(R.id.btnValoracion2);
        star3Button = (ImageButton) rootView.findViewById(R.id.btnValoracion3);
        star4Button = (ImageButton) rootView.findViewById(R.id.btnValoracion4);
        star5Button = (ImageButton) rootView.findViewById(R.id.btnValoracion5);

		star1Button.setOnClickListener(ratingClickListener);
		star2Button.setOnClickListener(ratingClickListener);
		star3Button.setOnClickListener(ratingClickListener);
		star4Button.setOnClickListener(ratingClickListener);
		star5Button.setOnClickListener(ratingClickListener);

		playPauseButton = (ImageButton) rootView.findViewById(R.id.btnPlayPause);
		playPauseButton.setImageResource(R.drawable.icono_play_mod);
		listenTextView = (TextView) rootView.findViewById(R.id.txtReproducir);
		listenTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf"));
		listenTextView.setText(context.getString(R.string.txt_escuchar_ahora));

        circularSeekBar1 = (CircularSeekBar) rootView.findViewById(R.id.circularSeekBar1);
		circularSeekBar1.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar) {
				if (!((FrasesActivity) getActivity()).mediaReproduciendo) {
					circularSeekBar1.setProgress(playbackProgress);
				}
			}

			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar) {}

			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress,
					boolean fromUser) {}
		});
		
		listenLayout = (LinearLayout) rootView.findViewById(R.id.ll_reproducir);
		
		// Set before the permission step so the refresh it starts shows the loading dialog.
		// Clearing iconsLoaded makes bindPhrase load icons into this new view.
		showLoadDialog = true;
		iconsLoaded = false;
		requestStoragePermission();

		imagenAnime = (ImageView) rootView.findViewById(R.id.imagenAnime);
		imagenAnime.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.anime2));
        // Posted so the animation starts once the view is attached to a window. One cycle is six
        // 150 ms frames alternating anime2 and anime3, then anime1 for 2250 ms, 3150 ms in all,
        // repeated.
        imagenAnime.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = new AnimationDrawable();

				Drawable currentFrame = ContextCompat.getDrawable(context, R.drawable.anime2);
				frameAnimation.addFrame(currentFrame, 150);
				currentFrame = ContextCompat.getDrawable(context, R.drawable.anime3);
				frameAnimation.addFrame(currentFrame, 150);
				currentFrame = ContextCompat.getDrawable(context, R.drawable.anime2);
				frameAnimation.addFrame(currentFrame, 150);
				currentFrame = ContextCompat.getDrawable(context, R.drawable.anime3);
				frameAnimation.addFrame(currentFrame, 150);
				currentFrame = ContextCompat.getDrawable(context, R.drawable.anime2);
				frameAnimation.addFrame(currentFrame, 150);
				currentFrame = ContextCompat.getDrawable(context, R.drawable.anime3);
				frameAnimation.addFrame(currentFrame, 150);
				currentFrame = ContextCompat.getDrawable(context, R.drawable.anime1);
				frameAnimation.addFrame(currentFrame, 2250);

				frameAnimation.setOneShot(false);
				imagenAnime.setImageDrawable(frameAnimation);

				frameAnimation.start();
            }
        });

		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		
		// A fling counts only when it is more horizontal than vertical, covers more than 60 px and
		// is faster than 20 px/s. For example, from x 300 to x 200 is 100 px leftward, so the next
		// phrase is shown. Any exception, such as a null start event, makes it return false.
		gestureDetector = new GestureDetector(context, new SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		        try {
		            // right to left swipe
		            if (Math.abs(e1.getX() - e2.getX()) > Math.abs( e1.getY() - e2.getY()) ) {
		                if(e1.getX() - e2.getX() > 60 && Math.abs(velocityX) > 20) {
		                	showNextPhrase();
		                    return true;
		                }
		            	else if (e2.getX() - e1.getX() > 60 && Math.abs(velocityX) > 20) {
		            		showPreviousPhrase();
		            		return true;
		            	}
		            }
		        } catch (Exception e) {
		        }
		        return false;		
            }
		});
		
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
		            return true;
		        }
				// Returning true for UP and CANCEL means the ScrollView's own onTouchEvent does
				// not receive them. Other events pass through so scrolling still works.
				return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
			} 
		});
		
		setupAudioPlayer();

        //Menu control
        setHasOptionsMenu(true);

        // Ads load unless the "ajustes" preference "compradoNoPublicidad" equals "si"; the default
        // "no" shows them. Otherwise adsView stays null, which onPause checks.
        if (!context.getSharedPreferences("ajustes", Context.MODE_PRIVATE).getString("compradoNoPublicidad", "no").equals("si")) {
            adsView = (SpsView) rootView.findViewById(R.id.spsView);
            adsView.setSpsAppHash("YOUR_SPS_APP_HASH");
            adsView.setSpsAppSpaceHash("YOUR_SPS_APP_SPACE_HASH");
            adsView.loadSps();
        }

		return rootView;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d("LISTENER FRAG", "ENTRA AL LISTENER DEL FRAGMENT");
		// storagePermissionRequestCode (0) is both the request code and the index of the only permission requested.
		if (requestCode == storagePermissionRequestCode && grantResults.length > 0 && grantResults[storagePermissionRequestCode] == PackageManager.PERMISSION_GRANTED) {
			requestStoragePermission();
		}
		else {
			// Any other request code, an empty result or a denial shows the phrase text without an
			// image refresh.
			bindPhrase(false);
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Evicting drops every cached icon; the buttons keep drawing theirs, and the next change
		// of an icon takes it from the cache that loadIcons fills again.
		if (bitmapCache != null) {
			bitmapCache.evictAll();
			loadIcons();
		}
		// System.gc() is only a hint to the runtime.
		System.gc();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		if (imageLoadTask != null) {
			imageLoadTask.cancel(true);
			assert getActivity() != null;
            ((FrasesActivity) getActivity()).showStatus("cerrarLabel", 0);
		}
		if (adsView != null) {
            adsView.cleanAds();
		}
		if (stopHandler!=null) {
			stopHandler.removeCallbacks(pendingRunnable);
		}

        LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadImageReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(showContentReceiver);

        if (layoutListener != null) {
			try {
				imageWebView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // "recargarImagen" triggers loadImage. "volverAVisualizarFrase" shows the phrase content
        // again. Both are paired with the unregister calls in onPause.
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadImageReceiver, new IntentFilter("recargarImagen"));
        LocalBroadcastManager.getInstance(context).registerReceiver(showContentReceiver, new IntentFilter("volverAVisualizarFrase"));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		assert getActivity() != null;
		// 0 unlocks the drawer
		((FrasesActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		if (imageLoadTask != null) {
			imageLoadTask.cancel(true);
		}
		if (handler != null) {
			// Drops the delayed loadImage that bindPhrase may have scheduled and that has not run
			// yet.
			handler.removeCallbacks(reloadRunnable);
		}
		
		if (imagenAnime != null) {
			imagenAnime.removeCallbacks(animationRunnable);
		}
		
        try {
            // Each stop deletes the app's whole cache directory and the WebView databases, along
            // with the cached pages.
            clearWebViewCache(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A share still downloading when the screen goes gets onCancelled instead of
		// onPostExecute, so it never reaches for the activity.
		if (shareTask != null) {
			shareTask.cancel(true);
		}
	}

    /**
     * The share item's icon is tinted with SRC_ATOP, which recolours its opaque pixels and keeps
     * its transparency. A click behaves like the share button, always uses the chooser, and
     * returns true to consume the menu event.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_share, menu);
        MenuItem shareMenu = menu.findItem(R.id.action_share);
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_action_share);
		assert drawable != null;
		drawable.setColorFilter(ContextCompat.getColor(context, R.color.Color_Linea_Bar), PorterDuff.Mode.SRC_ATOP);
        shareMenu.setIcon(drawable);

        shareMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                shareToFacebook = false;
                if (isAudio || isVideo) {
                    shareMedia();
                }
                else {
                    Intent share = new Intent(Intent.ACTION_SEND);

                    assert getActivity() != null;
                    if (((FrasesActivity) getActivity()).fraseSeleccionada.image != null) {
                        Bitmap bitmap = null;
                        ByteArrayInputStream stream;
                        if (((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage != null) {
                            stream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage);
                        } else {
                            stream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);
                        }
                        if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) {
                            bitmap = BitmapFactory.decodeStream(stream);
                            saveImageFile(bitmap, null);
                            share.setType("image/jpg");
                        } else {
                            saveImageFile(null, stream);
                            share.setType("image/gif");
                        }

                        share.putExtra(Intent.EXTRA_STREAM, mediaFile != null ? Uri.fromFile(mediaFile) : null);
                    } else {
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, ((FrasesActivity) getActivity()).fraseSeleccionada.text);
                    }

                    try {
                        startActivity(Intent.createChooser(share, context.getString(R.string.enviar)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

    /**
     * Same flow as the menu item. Audio and video are downloaded first and then offered through
     * the chooser, because shareToFacebook is cleared here.
     */
    private OnClickListener shareClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            shareToFacebook = false;
            if (isAudio || isVideo) {
                shareMedia();
            }
            else {
                Intent share = new Intent(Intent.ACTION_SEND);

                assert getActivity() != null;
                if (((FrasesActivity) getActivity()).fraseSeleccionada.image!=null) {
                    Bitmap bitmap = null;
                    ByteArrayInputStream stream;
                    if (((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage!=null) {
                        stream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.optimizedImage);
                    }
                    else {
                        stream = new ByteArrayInputStream(((FrasesActivity) getActivity()).fraseSeleccionada.image);
                    }
                    if (!((FrasesActivity) getActivity()).fraseSeleccionada.imageExtension.equalsIgnoreCase("gif")) {
                        bitmap = BitmapFactory.decodeStream(stream);
                        saveImageFile(bitmap, null);
                        share.setType("image/jpg");
                    }
                    else {
                        saveImageFile(null, stream);
                        share.setType("image/gif");
                    }

                    share.putExtra(Intent.EXTRA_STREAM, mediaFile != null ? Uri.fromFile(mediaFile) : null);
                }
                else {
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, ((FrasesActivity) getActivity()).fraseSeleccionada.text);
                }

                try {
                    startActivity(Intent.createChooser(share, context.getString(R.string.enviar)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Maps the tapped star to a rating from 1 to 5, lights that many stars, and stores the rating
     * through currentPhrase, the phrase last bound by bindPhrase or reloaded here. It then
     * re-reads the phrase by the selected id and passes it to PhraseSyncManager with "valoracion".
     */
    private OnClickListener ratingClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnValoracion1: {
					rating = 1;
					star1Button.setImageBitmap(getIcon("icono_estrella_on"));
					star2Button.setImageBitmap(getIcon("icono_estrella_off"));
					star3Button.setImageBitmap(getIcon("icono_estrella_off"));
					star4Button.setImageBitmap(getIcon("icono_estrella_off"));
					star5Button.setImageBitmap(getIcon("icono_estrella_off"));
					break;
				}
				case R.id.btnValoracion2: {
					rating = 2;
					star1Button.setImageBitmap(getIcon("icono_estrella_on"));
					star2Button.setImageBitmap(getIcon("icono_estrella_on"));
					star3Button.setImageBitmap(getIcon("icono_estrella_off"));
					star4Button.setImageBitmap(getIcon("icono_estrella_off"));
					star5Button.setImageBitmap(getIcon("icono_estrella_off"));
					break;
				}
				case R.id.btnValoracion3: {
					rating = 3;
					star1Button.setImageBitmap(getIcon("icono_estrella_on"));
					star2Button.setImageBitmap(getIcon("icono_estrella_on"));
					star3Button.setImageBitmap(getIcon("icono_estrella_on"));
					star4Button.setImageBitmap(getIcon("icono_estrella_off"));
					star5Button.setImageBitmap(getIcon("icono_estrella_off"));
					break;
				}
				case R.id.btnValoracion4: {
					rating = 4;
					star1Button.setImageBitmap(getIcon("icono_estrella_on"));
					star2Button.setImageBitmap(getIcon("icono_estrella_on"));
					star3Button.setImageBitmap(getIcon("icono_estrella_on"));
					star4Button.setImageBitmap(getIcon("icono_estrella_on"));
					star5Button.setImageBitmap(getIcon("icono_estrella_off"));
					break;
				}
				case R.id.btnValoracion5: {
					rating = 5;
					star1Button.setImageBitmap(getIcon("icono_estrella_on"));
					star2Button.setImageBitmap(getIcon("icono_estrella_on"));
					star3Button.setImageBitmap(getIcon("icono_estrella_on"));
					star4Button.setImageBitmap(getIcon("icono_estrella_on"));
					star5Button.setImageBitmap(getIcon("icono_estrella_on"));
					break;
				}
			}

            phraseDatabase.setPhraseRating(currentPhrase, rating);

            assert getActivity() != null;
            currentPhrase = phraseDatabase.getPhrase(((FrasesActivity) getActivity()).fraseSeleccionada.id);

			PhraseSyncManager phraseSyncManager = new PhraseSyncManager();
			phraseSyncManager.setContext(context);
			phraseSyncManager.sendPhraseStat(currentPhrase, "valoracion");

		}
	};

    private OnClickListener favoriteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            assert getActivity() != null;
            // The favorite state is re-read from the database, so the toggle follows the stored
            // value, not the in-memory phrase.
            currentPhrase = phraseDatabase.getPhrase(((FrasesActivity) getActivity()).fraseSeleccionada.id);

            // Stored 1 becomes 0 with no stat sent. Anything else becomes 1 and sends a "favorito"
            // stat. For example, 0 becomes 1.
            if (currentPhrase.favorita == 1) {
                phraseDatabase.setPhraseFavorite(currentPhrase, 0);
                favoriteButton.setImageBitmap(getIcon("icono_favorito_add"));
            }
            else {
                phraseDatabase.setPhraseFavorite(currentPhrase, 1);
				//Notify favorite
				PhraseSyncManager phraseSyncManager = new PhraseSyncManager();
				phraseSyncManager.setContext(context);
				phraseSyncManager.sendPhraseStat(currentPhrase, "favorito");

                favoriteButton.setImageBitmap(getIcon("icono_favorito_quit"));
            }

        }

    };

    private BroadcastReceiver reloadImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            loadImage();
        }
    };

    /**
     * Makes the phrase area, text, answer, rating and share rows and the play button visible again
     * when the activity broadcasts "volverAVisualizarFrase", whatever the current phrase's answer
     * or media type.
     */
    private BroadcastReceiver showContentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            playVideoButton.setVisibility(View.VISIBLE);
            rlImagenFrase.setVisibility(View.VISIBLE);
            llEspacioFrase.setVisibility(View.GONE);
            llBtnsCompartir.setVisibility(View.VISIBLE);
            llBtnsValoracion.setVisibility(View.VISIBLE);
            phraseTextView.setVisibility(View.VISIBLE);
            answerTextView.setVisibility(View.VISIBLE);
            txtPuntuar.setVisibility(View.VISIBLE);
        }
    };

}
