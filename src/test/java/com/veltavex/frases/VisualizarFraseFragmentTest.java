/*
 * Tests the phrase screen, opened from the Últimos list or from a notification intent. It covers
 * stepping with the buttons and swipes, favourites and ratings stored locally and sent to the stub
 * API, fetching the full image, the image viewer and video player fragments, audio playback,
 * sharing through choosers, the storage permission dialogs, and failures of media downloads and
 * image decoding. It keeps its own helpers. idle() advances the main looper in 25 ms steps while
 * real time passes, so the servers' threads can answer. until() polls for up to 15 s. launch and
 * back wait until the Últimos list has more than 8 rows.
 */
package com.veltavex.frases;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltavex.frases.ChistesPRO.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import stubs.PhraseApiServer;
import stubs.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.PhraseApiServer.PHRASE_IMAGE_ANSWER;
import static stubs.PhraseApiServer.PHRASE_MP3;
import static stubs.PhraseApiServer.PHRASE_MP4;
import static stubs.PhraseApiServer.PHRASE_PLAIN;

/** The phrase screen, its image viewer and video player, opened from the Últimos list from the start. */
@RunWith(RobolectricTestRunner.class)
public class VisualizarFraseFragmentTest {

    /**
     * The storage permission the phrase screen asks for before it shows a phrase.
     */
    static final String WES = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    StubServer servers;
    PhraseApiServer api;
    FrasesActivity main;

    @Before
    public void start() throws Exception {
        // The support library's LocalBroadcastManager outlives a test: drop the receivers of earlier tests' screens.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Clearing the static field makes the next getInstance build a new manager.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        servers = StartApp.startServers();
        api = PhraseApiServer.installed;
        // The host's media player knows the stand-in's clip: 30 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(api.base + "/media/frase202.mp3"), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void stop() {
        servers.stop();
    }

    // ---- driving the app as a user does ----

    /** Launches the app (storage permission already granted or not) and waits for the synced Últimos list. */
    void launch(boolean granted) {
        // Granted before launch, so the phrase screen never asks.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WES);
        main = StartApp.launch(null);
        until(() -> list() != null && list().getCount() > 8);
    }

    ListView list() {
        PullToRefreshListView view = main.findViewById(R.id.listaFrases);
        return view == null ? null : view.getRefreshableView();
    }

    /** Taps the phrase with this id in the Últimos list; the phrase screen opens. */
    VisualizarFraseFragment open(int id) {
        ListView list = list();
        // Starts from position 1 and checks the item type, so only phrase rows with this id are
        // clicked.
        for (int i = 1; i < list.getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Frase && ((Frase) list.getAdapter().getItem(i)).id == id)
                list.performItemClick(null, i, i);
        // 300 ms lets the fragment change run.
        idle(300);
        return (VisualizarFraseFragment) shown();
    }

    void back() {
        main.onBackPressed();
        until(() -> list() != null && list().getCount() > 8);
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** The text of a visible TextView, null when it is hidden. */
    String text(int id) {
        TextView view = main.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void click(int id) {
        main.findViewById(id).performClick();
        idle(200);
    }

    /** How many stars are lit. */
    int stars(VisualizarFraseFragment f) {
        int on = 0;
        for (int id : new int[]{R.id.btnValoracion1, R.id.btnValoracion2, R.id.btnValoracion3, R.id.btnValoracion4, R.id.btnValoracion5})
            if (((BitmapDrawable) ((ImageButton) main.findViewById(id)).getDrawable()).getBitmap() == f.getIcon("icono_estrella_on"))
                on++;
        return on;
    }

    /** Whether the favourite icon says "remove". */
    boolean favouriteShown(VisualizarFraseFragment f) {
        return ((BitmapDrawable) ((ImageButton) main.findViewById(R.id.btnFavoritos)).getDrawable()).getBitmap() == f.getIcon("icono_favorito_quit");
    }

    /** The page last loaded into a WebView, or null. */
    static String page(View webView) {
        // Reads the data of the last loadDataWithBaseURL call on the WebView.
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) webView).getLastLoadDataWithBaseURL();
        return load == null ? null : load.data;
    }

    /** The file the page shows, decoded: its width, or 0 when there is no picture. */
    static int shownImageWidth(View webView) {
        String html = page(webView);
        if (html == null || !html.contains("<img src=\"file://"))
            return 0;
        // Takes the first img src, parses it as a URI to get the file path, decodes that file and
        // returns its width. The list's own image gives 16 and the server's full image gives 64 in
        // these tests.
        String path = Uri.parse(html.split("<img src=\"")[1].split("\"")[0]).getPath();
        return BitmapFactory.decodeFile(path).getWidth();
    }

    /** A horizontal fling of dx pixels over the given time. */
    static void fling(View view, float dx, long millis) {
        long t = SystemClock.uptimeMillis();
        // A leftward fling starts at x 400 and a rightward one at 100. For example, dx -300 over
        // 100 ms moves 60 px every 20 ms down to x 100.
        float x = dx < 0 ? 400 : 100, y = 200;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 5, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    List<Map<String, String>> sent(String tarea) {
        return servers.received(PhraseApiServer.PATH, tarea);
    }

    /** Runs the main looper with the clock moving for about this long. */
    void idle(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Sleeping 20 ms of real time each round lets background threads deliver. The last
            // idle runs whatever is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); idle(50))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    /** The intent inside the chooser opened next (after a download, when there is one). */
    Intent chosen() {
        Intent chooser = null;
        // The chooser may only start after a download, so this keeps idling for up to 15 s until
        // one appears.
        for (long end = System.currentTimeMillis() + 15000; chooser == null && System.currentTimeMillis() < end; idle(50))
            chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static byte[] streamed(Intent share) throws Exception {
        // Reads back the shared file from the path of its EXTRA_STREAM URI.
        return Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
    }

    /** A tap on the phrase's image: down, then up. */
    void tapImage() {
        View image = main.findViewById(R.id.webviewImagenFraseVisualizar);
        // Down and up 80 ms apart at the same point make a tap, not a swipe.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(300);
    }

    /** How many image viewers the screen holds. */
    long viewers() {
        // Counts the ImageFragment instances in the support fragment manager.
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ImageFragment).count();
    }

    // ---- jobs ----

    @Test
    public void opensPhraseFromListAndStepsThroughIt() {
        api.phrases.get(PHRASE_IMAGE_ANSWER).fullImg = null; // the server has no full image for it: the list's own one shows
        launch(true);
        VisualizarFraseFragment f = open(PHRASE_IMAGE_ANSWER);
        until(() -> "El amor todo lo puede".equals(text(R.id.textoFrase)));
        assertEquals("Y todo lo espera", text(R.id.textoRespuesta));
        assertEquals(0, stars(f));
        // Opening the phrase clears its "new" mark in the database.
        assertEquals(0, new PhraseDatabase(main).getPhrase(PHRASE_IMAGE_ANSWER).nuevo);
        View image = main.findViewById(R.id.webviewImagenFraseVisualizar);
        // Width 16 is the list's own image.
        until(() -> shownImageWidth(image) == 16);
        // contadorFrases is the selected phrase's place in the list. The right button does not
        // move past the last one.
        int last = main.contadorFrases;
        click(R.id.ll_botones_navegacion_der); // already the last (oldest) phrase: stays
        assertEquals(last, main.contadorFrases);
        assertEquals("El amor todo lo puede", text(R.id.textoFrase));
        // Lets pending loads end before stepping.
        StartApp.settle();
        click(R.id.ll_botones_navegacion_izq);
        until(() -> "Amar es dar".equals(text(R.id.textoFrase)));
        // The previous phrase has no answer and no image, so both are hidden.
        assertNull(text(R.id.textoRespuesta));
        assertEquals(View.GONE, main.findViewById(R.id.rl_imagenFrase).getVisibility());
        // Steps left one phrase at a time down to index 0.
        while (main.contadorFrases > 0) {
            click(R.id.ll_botones_navegacion_izq);
            StartApp.settle();
        }
        until(() -> "Vive y deja vivir".equals(text(R.id.textoFrase)));
        click(R.id.ll_botones_navegacion_izq); // the first (newest): stays
        assertEquals(0, main.contadorFrases);
        assertEquals("Vive y deja vivir", text(R.id.textoFrase));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // draws and decodes as a device does
    public void favouriteAndRatingAreStoredShownAgainAndSent() throws Exception {
        launch(true);
        VisualizarFraseFragment f = open(PHRASE_PLAIN);
        until(() -> "Amar es dar".equals(text(R.id.textoFrase)));
        click(R.id.btnFavoritos);
        assertTrue(favouriteShown(f));
        click(R.id.btnFavoritos);
        assertFalse(favouriteShown(f));
        // Removing the favourite stores 0.
        assertEquals(0, new PhraseDatabase(main).getPhrase(PHRASE_PLAIN).favorita);
        click(R.id.btnFavoritos);
        click(R.id.btnValoracion4);
        assertEquals(4, stars(f));
        Frase stored = new PhraseDatabase(main).getPhrase(PHRASE_PLAIN);
        assertEquals(1, stored.favorita);
        assertEquals(4, stored.valoracion);
        until(() -> api.favorites.size() == 2 && api.ratings.size() == 1); // removing sends nothing
        // The second favourite sent carries the phrase id.
        assertEquals(PHRASE_PLAIN, api.favorites.get(1).getInt("stat_fra_id"));
        assertEquals(4, api.ratings.get(0).getInt("stat_valoracion"));

        back();
        // Opening the phrase again reads the stored favourite and rating back.
        f = open(PHRASE_PLAIN);
        until(() -> "Amar es dar".equals(text(R.id.textoFrase)));
        assertTrue(favouriteShown(f));
        assertEquals(4, stars(f));

        main.onLowMemory(); // the system runs short of memory: the icons on show still draw and still change
        for (int id : new int[]{R.id.btnFavoritos, R.id.btnValoracion1, R.id.btnCompartir})
            main.findViewById(id).draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
        click(R.id.btnValoracion2);
        assertEquals(2, stars(f));
        click(R.id.btnFavoritos);
        assertFalse(favouriteShown(f));
    }

    @Test
    public void fullImageFetchedOnceAndViewerOpensAndSwipes() {
        launch(true);
        open(PHRASE_IMAGE_ANSWER);
        // Width 64 is the server's full image, which replaces the list's own one.
        until(() -> shownImageWidth(main.findViewById(R.id.webviewImagenFraseVisualizar)) == 64);
        // The full image is stored as the phrase's optimizedImage.
        assertArrayEquals(api.phrases.get(PHRASE_IMAGE_ANSWER).fullImg, new PhraseDatabase(main).getPhrase(PHRASE_IMAGE_ANSWER).optimizedImage);
        back();
        open(PHRASE_IMAGE_ANSWER);
        until(() -> shownImageWidth(main.findViewById(R.id.webviewImagenFraseVisualizar)) == 64);
        // The second open uses the stored image, so only one comprobarImagenFrase request was
        // sent.
        assertEquals(1, sent("comprobarImagenFrase").size());

        tapImage();
        assertTrue(shown() instanceof ImageFragment);
        assertEquals(1, viewers()); // one tap, one viewer
        View viewer = main.findViewById(R.id.webviewImagenFrase);
        until(() -> shownImageWidth(viewer) == 64);
        fling(viewer, -300, 100); // the last phrase: nothing further on
        assertEquals(PHRASE_IMAGE_ANSWER, main.fraseSeleccionada.id);
        // Swiping to the right goes to the previous phrase with an image and skips phrases without
        // one.
        fling(viewer, 300, 100); // to the previous image, past the plain phrase
        idle(300);
        assertTrue(shown() instanceof ImageFragment);
        assertEquals(201, main.fraseSeleccionada.id);
        until(() -> shownImageWidth(main.findViewById(R.id.webviewImagenFrase)) > 0);
        // Lets the image load end before the next fling.
        StartApp.settle();
        fling(main.findViewById(R.id.webviewImagenFrase), 300, 100); // past the .mp3 (no image) to the video
        idle(300);
        assertTrue(shown() instanceof VideoFragment);
        assertEquals(PHRASE_MP4, main.fraseSeleccionada.id);
    }

    @Test
    public void audioPlaysAndPausesWithTheRingMoving() {
        launch(true);
        open(PHRASE_MP3);
        until(() -> "Chiste para escuchar".equals(text(R.id.textoFrase)));
        // The label reads "listen now" until playback starts.
        assertEquals(main.getString(R.string.txt_escuchar_ahora), text(R.id.txtReproducir));
        MediaPlayer player = main.mediaPlayer;
        CircularSeekBar ring = main.findViewById(R.id.circularSeekBar1);
        click(R.id.btnPlayPause);
        assertTrue(player.isPlaying());
        assertEquals(main.getString(R.string.txt_detener), text(R.id.txtReproducir));
        // The ring moves while the clip plays.
        until(() -> ring.getProgress() >= 5);
        click(R.id.btnPlayPause);
        assertFalse(player.isPlaying());
        assertEquals(main.getString(R.string.txt_escuchar_ahora), text(R.id.txtReproducir));
        // After the pause, the ring keeps its position for 700 ms.
        int progress = ring.getProgress();
        idle(700);
        assertEquals(progress, ring.getProgress());

        click(R.id.ll_reproducir); // play again, then step on: the clip stops
        assertTrue(player.isPlaying());
        click(R.id.ll_botones_navegacion_der);
        assertFalse(player.isPlaying());
        click(R.id.ll_botones_navegacion_izq); // back to the clip: a fresh player, the ring from 0
        until(() -> "Chiste para escuchar".equals(text(R.id.textoFrase)));
        assertEquals(0, ring.getProgress());
        click(R.id.btnPlayPause);
        until(() -> ring.getProgress() > 0);
        // Playback started again after stepping away begins near 0, below 5.
        assertTrue(ring.getProgress() < 5);
    }

    @Test
    public void videoOpensThePlayerWhichSwipesOnAndShares() throws Exception {
        launch(true);
        open(PHRASE_MP4);
        until(() -> "Chiste para ver".equals(text(R.id.textoFrase)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPlayPauseVideo).getVisibility());
        click(R.id.btnPlayPauseVideo);
        assertTrue(shown() instanceof VideoFragment);
        VideoView video = main.findViewById(R.id.videoView);
        // The player streams the clip from the stub server's media path.
        assertEquals(api.base + "/media/frase203.mp4", shadowOf(video).getVideoURIString());
        // The prepared listener is called by hand, which starts playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent share = chosen();
        assertEquals("video/*", share.getType());
        // The video is downloaded before sharing, and the streamed file holds exactly the server's
        // bytes.
        assertArrayEquals(PhraseApiServer.mp4(), streamed(share));

        fling(video, -300, 100); // past the .mp3 (no image) to the next image
        idle(300);
        assertTrue(shown() instanceof ImageFragment);
        assertEquals(201, main.fraseSeleccionada.id);
    }

    @Test
    public void sharesTextImageAndAudioThroughTheChooser() throws Exception {
        launch(true);
        open(PHRASE_PLAIN);
        until(() -> "Amar es dar".equals(text(R.id.textoFrase)));
        click(R.id.btnCompartir);
        Intent share = chosen();
        assertEquals("text/plain", share.getType());
        // A plain phrase is shared as its text.
        assertEquals("Amar es dar", share.getStringExtra(Intent.EXTRA_TEXT));

        back();
        open(PHRASE_IMAGE_ANSWER);
        until(() -> shownImageWidth(main.findViewById(R.id.webviewImagenFraseVisualizar)) == 64);
        click(R.id.btnCompartir);
        share = chosen();
        assertEquals("image/jpg", share.getType());
        // An image phrase is shared as the 64 px full image.
        assertEquals(64, BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getWidth());

        back();
        open(PHRASE_MP3);
        until(() -> "Chiste para escuchar".equals(text(R.id.textoFrase)));
        click(R.id.btnCompartir);
        // Sharing audio first shows an alert with the al_texto message, and then the chooser.
        assertEquals(main.getString(R.string.al_texto), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        share = chosen();
        assertEquals("audio/*", share.getType());
        assertEquals("Chiste para escuchar", share.getStringExtra(Intent.EXTRA_TEXT));
        // The audio is shared with the phrase text and the exact mp3 bytes.
        assertArrayEquals(PhraseApiServer.mp3(), streamed(share));
    }

    @Test
    public void facebookAndTwitterOnlyWhenInstalled() {
        launch(true);
        open(PHRASE_PLAIN);
        until(() -> "Amar es dar".equals(text(R.id.textoFrase)));
        click(R.id.btnFacebook);
        click(R.id.btnTwitter);
        // With neither app installed, both buttons start nothing.
        assertNull(nextStarted());

        install(new ComponentName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"));
        install(new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity"));
        click(R.id.btnFacebook);
        Intent facebook = nextStarted();
        assertEquals("com.facebook.katana", facebook.getComponent().getPackageName());
        // Once installed, each app gets an intent aimed at its package, carrying the phrase text.
        assertEquals("Amar es dar", facebook.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.btnTwitter);
        Intent twitter = nextStarted();
        assertEquals("com.twitter.android", twitter.getComponent().getPackageName());
        assertEquals("Amar es dar", twitter.getStringExtra(Intent.EXTRA_TEXT));

        back(); // an image phrase goes to Twitter as its image
        open(PHRASE_IMAGE_ANSWER);
        until(() -> shownImageWidth(main.findViewById(R.id.webviewImagenFraseVisualizar)) == 64);
        click(R.id.btnTwitter);
        twitter = nextStarted();
        assertEquals("image/jpg", twitter.getType());
        // The image phrase goes out as the 64 px full image.
        assertEquals(64, BitmapFactory.decodeFile(((Uri) twitter.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getWidth());
    }

    void install(ComponentName app) {
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception, which is rethrown here as a test failure.
            throw new AssertionError(e);
        }
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void storagePermissionGrantedDeniedAndNeverAskAgain() {
        launch(false);
        open(PHRASE_IMAGE_ANSWER); // the first time the system asks; denied, the phrase still shows
        // The first open asks for the permission. The phrase text stays empty until the answer
        // comes.
        assertEquals(WES, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("", ((TextView) main.findViewById(R.id.textoFrase)).getText().toString());
        main.onRequestPermissionsResult(0, new String[]{WES}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(300);
        // After a denial, the phrase text still shows.
        assertEquals("El amor todo lo puede", text(R.id.textoFrase));

        back(); // "never ask again": told once, then only the phrase
        open(PHRASE_IMAGE_ANSWER);
        // Denied with no rationale to show, the second open is taken as never ask again. The app
        // tells the user once and stores neverAskAgain_WES.
        assertEquals("El amor todo lo puede", text(R.id.textoFrase));
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.titulo_permiso_deshabilitado), shadowOf(told).getTitle());
        assertTrue(main.getSharedPreferences("permisos", Context.MODE_PRIVATE).getBoolean("neverAskAgain_WES", false));
        told.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back();
        open(PHRASE_IMAGE_ANSWER);
        // The third open shows no new dialog.
        assertSame(told, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("El amor todo lo puede", text(R.id.textoFrase));

        back(); // denied before: the reason first; "Denegar" shows the phrase, "Permitir" asks again
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(WES, true);
        open(PHRASE_IMAGE_ANSWER);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        // With a rationale to show, the app explains first.
        assertEquals(main.getString(R.string.titulo_permiso_requerido), shadowOf(reason).getTitle());
        reason.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertEquals("El amor todo lo puede", text(R.id.textoFrase));
        back();
        open(PHRASE_IMAGE_ANSWER);
        Object asked = shadowOf(main).getLastRequestedPermission();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        // Permitir makes a new permission request.
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WES);
        main.onRequestPermissionsResult(0, new String[]{WES}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once granted, the image loads.
        until(() -> shownImageWidth(main.findViewById(R.id.webviewImagenFraseVisualizar)) > 0);
        assertEquals("El amor todo lo puede", text(R.id.textoFrase));
    }

    @Test
    public void phraseFromANotificationHasNoListToStepThrough() {
        launch(true); // the first start syncs; then the notification is tapped
        // extra1 carries the phrase id as a string, as a notification tap delivers it.
        Intent tap = new Intent().putExtra("extra1", "" + PHRASE_PLAIN);
        main = StartApp.launch(tap);
        until(() -> "Amar es dar".equals(text(R.id.textoFrase)));
        click(R.id.ll_botones_navegacion_der);
        click(R.id.ll_botones_navegacion_izq);
        // Opened this way, neither navigation button changes the phrase.
        assertEquals("Amar es dar", text(R.id.textoFrase));
    }

    @Test
    public void backFromANotifiedPhraseShowsTheListWhenTheListLoadEndsLate() {
        launch(true);
        CountDownLatch hold = new CountDownLatch(1); // the list's load queues behind this until the phrase screen is up
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        try {
            main = StartApp.launch(new Intent().putExtra("extra1", "" + PHRASE_PLAIN));
            until(() -> shown() instanceof VisualizarFraseFragment);
        } finally {
            hold.countDown();
        }
        until(() -> "Amar es dar".equals(text(R.id.textoFrase)));
        StartApp.settle();
        main.onBackPressed();
        // Back does not finish the app. The list shows once its late load ends.
        assertFalse(main.isFinishing());
        until(() -> list() != null && list().getCount() > 8);
    }

    @Test
    public void swipeThresholds() {
        launch(true);
        open(204);
        until(() -> "¿Qué es un chiste largo?".equals(text(R.id.textoFrase)));
        View image = main.findViewById(R.id.webviewImagenFraseVisualizar);
        until(() -> shownImageWidth(image) > 0);
        StartApp.settle();
        View page = main.findViewById(R.id.scrollView1); // the phrase: more than 60 px across
        // 50 px is under the 60 px threshold, so the phrase stays. 80 px moves on to the next one.
        fling(page, -50, 100);
        assertEquals(204, main.fraseSeleccionada.id);
        fling(page, -80, 100);
        StartApp.settle();
        assertEquals(PHRASE_MP4, main.fraseSeleccionada.id);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_imagenFrase).getVisibility()); // the play button's container,
        assertEquals(0, shownImageWidth(image)); // with no other phrase's picture in it
        fling(page, 80, 100);
        StartApp.settle();
        assertEquals(204, main.fraseSeleccionada.id);

        tapImage();
        StartApp.settle();
        View viewer = main.findViewById(R.id.webviewImagenFrase); // the viewer: more than 100 px at more than 800 px/s
        // 90 px is under 100 px. The 150 px fling over 500 ms is only 300 px/s, under 800. The 150
        // px fling over 100 ms is 1500 px/s, which passes both limits.
        fling(viewer, -90, 50);
        fling(viewer, -150, 500);
        assertEquals(204, main.fraseSeleccionada.id);
        fling(viewer, -150, 100);
        idle(300);
        StartApp.settle();
        assertTrue(shown() instanceof VideoFragment);
        View video = main.findViewById(R.id.videoView); // the player: the same
        // The same limits apply in the other direction on the player.
        fling(video, 90, 50);
        fling(video, 150, 500);
        assertEquals(PHRASE_MP4, main.fraseSeleccionada.id);
        fling(video, 150, 100);
        idle(300);
        StartApp.settle();
        assertTrue(shown() instanceof ImageFragment);
        assertEquals(204, main.fraseSeleccionada.id);
    }

    @Test
    public void mediaTypeRules() throws Exception {
        launch(true);
        open(PHRASE_PLAIN);
        PhraseDatabase db = new PhraseDatabase(main);
        Frase gif = db.getPhrase(201), videoWithImage = db.getPhrase(204);
        // Stores 201 as a GIF and gives 204 a video URL, changing only the database.
        gif.imageExtension = "gif";
        videoWithImage.mediaUrl = api.base + "/media/frase203.mp4";
        db.updatePhrase(gif);
        db.updatePhrase(videoWithImage);
        back(); // the list again, as now stored
        open(201); // a GIF is shared as it came, as image/gif
        until(() -> shownImageWidth(main.findViewById(R.id.webviewImagenFraseVisualizar)) == 64);
        click(R.id.btnCompartir);
        Intent share = chosen();
        assertEquals("image/gif", share.getType());
        // The GIF is shared under the name imagen_frase.gif.
        assertEquals("imagen_frase.gif", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The shared bytes are the server's full image, unchanged.
        assertArrayEquals(api.phrases.get(201).fullImg, streamed(share));

        click(R.id.ll_botones_navegacion_izq); // ".mp3": the player, no video button
        until(() -> "Chiste para escuchar".equals(text(R.id.textoFrase)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_reproducir).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnPlayPauseVideo).getVisibility());
        click(R.id.ll_botones_navegacion_izq); // ".mp4": the video button, no player
        until(() -> "Chiste para ver".equals(text(R.id.textoFrase)));
        assertEquals(View.GONE, main.findViewById(R.id.ll_reproducir).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPlayPauseVideo).getVisibility());
        click(R.id.ll_botones_navegacion_izq); // an image with an ".mp4": a touch does not open the image viewer
        until(() -> "¿Qué es un chiste largo?".equals(text(R.id.textoFrase)));
        tapImage();
        assertTrue(shown() instanceof VisualizarFraseFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPlayPauseVideo).getVisibility());
    }

    void shareFromToolbar() {
        // Runs the toolbar's share action as a menu tap would.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
    }

    @Test
    public void mediaThatCannotBeDownloadedIsNotShared() {
        api.phrases.get(PHRASE_MP4).url = api.base + "/media/perdido.mp4"; // the server has no such file
        launch(true);
        open(PHRASE_MP4);
        until(() -> "Chiste para ver".equals(text(R.id.textoFrase)));
        click(R.id.btnCompartir);
        StartApp.settle();
        // The failed download starts no chooser, and its waiting dialog closes.
        assertNull(nextStarted());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        click(R.id.btnPlayPauseVideo); // the same in the player
        assertTrue(shown() instanceof VideoFragment);
        shareFromToolbar();
        StartApp.settle();
        assertNull(nextStarted());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void leavingWhileTheMediaDownloadsSharesNothing() throws Exception {
        Semaphore served = new Semaphore(0); // the stand-in sends the video only when the test lets it
        // The handler waits for a permit before answering, so the download stays open until the
        // test releases it.
        servers.handle("/media/lento.mp4", form -> { served.acquire(); return null; });
        api.phrases.get(PHRASE_MP4).url = api.base + "/media/lento.mp4";
        try {
            launch(true);
            open(PHRASE_MP4);
            until(() -> "Chiste para ver".equals(text(R.id.textoFrase)));
            click(R.id.btnPlayPauseVideo);
            shareFromToolbar();
            until(served::hasQueuedThreads); // the download runs
            ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back closes the waiting dialog, Back again leaves the player
            main.onBackPressed();
            idle(300);
            assertTrue(shown() instanceof VisualizarFraseFragment);
            // The download ends after the user has left, and no chooser starts.
            served.release();
            StartApp.settle();
            assertNull(nextStarted());

            until(() -> "Chiste para ver".equals(text(R.id.textoFrase))); // the same from the phrase screen
            click(R.id.btnCompartir);
            until(served::hasQueuedThreads);
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            main.onBackPressed();
            idle(300);
            served.release();
            StartApp.settle();
            assertNull(nextStarted());
            until(() -> list() != null && list().getCount() > 8);
        } finally {
            // Spare permits let any handler still waiting return before the server stops.
            served.release(10);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesThatCannotBeSavedOrDecoded() throws Exception {
        // Bytes that no decoder reads as an image.
        byte[] notAnImage = "no es una imagen".getBytes(StandardCharsets.UTF_8);
        api.phrases.get(201).img = notAnImage; // the server's full image comes later
        api.phrases.get(302).img = notAnImage;
        api.phrases.get(302).fullImg = null;
        List<Throwable> crashes = new CopyOnWriteArrayList<>(); // a crash on any thread ends the app on a device
        Thread.UncaughtExceptionHandler given = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread are recorded instead of handled by the default
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            launch(true);
            open(302); // nothing decodes: shared with no picture
            until(() -> "Vive y deja vivir".equals(text(R.id.textoFrase)));
            click(R.id.btnCompartir);
            assertNull(chosen().getParcelableExtra(Intent.EXTRA_STREAM));
            back();

            File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + main.getPackageName());
            folder.getParentFile().mkdirs();
            // A plain file sits where the media folder would be created.
            assertTrue(folder.createNewFile()); // a file where the media folder goes: the folder cannot be made
            open(PHRASE_IMAGE_ANSWER);
            until(() -> "El amor todo lo puede".equals(text(R.id.textoFrase)));
            click(R.id.btnCompartir);
            assertNull(chosen().getParcelableExtra(Intent.EXTRA_STREAM));
            StartApp.settle();
            tapImage();
            assertTrue(shown() instanceof ImageFragment);
            idle(2000); // the viewer turns to the full image after 1.5 s
            StartApp.settle();
            shareFromToolbar();
            assertNull(chosen().getParcelableExtra(Intent.EXTRA_STREAM));

            // Removing the file lets the folder be made again.
            assertTrue(folder.delete());
            fling(main.findViewById(R.id.webviewImagenFrase), 300, 100); // to the phrase whose own image does not decode
            idle(300);
            assertEquals(201, main.fraseSeleccionada.id);
            until(() -> String.valueOf(page(main.findViewById(R.id.webviewImagenFrase))).contains("<img src=\"file://")); // the server's full image
            // No thread threw an uncaught exception during all of this.
            assertEquals(new ArrayList<Throwable>(), new ArrayList<>(crashes));
        } finally {
            // Restores the earlier default handler for later tests.
            Thread.setDefaultUncaughtExceptionHandler(given);
        }
    }
}
