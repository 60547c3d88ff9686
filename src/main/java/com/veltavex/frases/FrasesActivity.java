/*
 * Runs the app's main screen: a navigation drawer, four tabs whose content is swapped inside
 * R.id.realtabcontent, and a loading/status bar that reports phrase syncs and image downloads.
 * onCreate seeds three defaults in the "Ajustes" preferences, opens the phrase database, builds
 * the tabs through TabManager, and, when launched with an "extra1" phrase id, opens that phrase
 * directly. onResume registers a local receiver and starts syncFrases; sync and image results
 * reach the status bar through showStatus and tell the lists to refresh through in-process
 * broadcasts. Drawer selections and back presses replace the container's fragment, and
 * onBackPressed picks its target only from the string fields fragmentActual and fragmentDestino.
 * Nothing in this class assigns fragmentActual after its initial value.
 */
package com.veltavex.frases;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.veltavex.frases.ChistesPRO.R;
import com.google.firebase.messaging.RemoteMessage;
import com.dorrovio.push.PushLib;
import com.dorrovio.push.PushLibListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FrasesActivity
        extends
        AppCompatActivity
        implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * The activity itself, captured in onCreate so the anonymous listeners below can read
     * preferences and string resources.
     */
    private Context context;

    /**
     * False until the first onResume, which sets it and starts a sync; together with
     * actualizacionRealizada it decides whether a resume syncs again.
     */
    private boolean yaActualizado;

    /**
     * Set true by the first sync that reports changes and never reset in this class, so from then
     * on every onResume starts another sync.
     */
    private boolean actualizacionRealizada = false;

    // Muestra el numero de frases recibido por broadcast
    private BroadcastReceiver frasesReceiver = new BroadcastReceiver() {
        // A missing "numeroFrases" extra reads as 0; showStatus then shows that count next to a
        // running spinner.
        @Override
        public void onReceive(Context context, Intent intent) {
            int numeroFrases = intent.getIntExtra("numeroFrases", 0);
            showStatus("visualizarNumeroFrases", numeroFrases);
        }
    };

    /**
     * Created in onCreate; this class does not read it again.
     */
    DisplayUtils utilidades;

    /**
     * Opened in onCreate; used to resolve a phrase id from the launch intent and to check
     * categories for subcategories when a drawer item is picked.
     */
    PhraseDatabase frasesDb;

    /**
     * Receives permission results whose request code is not permissionRequestCode; set through
     * setPermissionsFragment.
     */
    private Fragment permissionsFragment;

    /**
     * String keys for back navigation: onBackPressed branches on fragmentActual, while
     * fragmentDestino records where a detail screen came from and is rewritten by drawer and back
     * handling.
     */
    public String fragmentActual = "UnoPrincipal";
    /**
     * Starts equal to fragmentActual; a push launch copies "UnoPrincipal" into it, which
     * onBackPressed treats as an unmatched origin.
     */
    public String fragmentDestino = "UnoPrincipal";

    /// DRAWER
    public DrawerLayout drawerLayout;
    /**
     * Installed as the support action bar in onCreate; its built-in title is hidden in favour of
     * toolbarTitle.
     */
    public Toolbar toolbar;

    public ActionBarDrawerToggle drawerToggle;
    // -------

    /// TABHOST
    public TabHost tabHost;

    /**
     * Owns the tab-to-fragment mapping; must exist before setupTabs because addTabIndicator passes
     * every tab to it.
     */
    TabManager tabManager;
    public TextView toolbarTitle;
    // -------

    // BARRA PROGRESO

    public TextView ultimaActualizacionText;

    /**
     * Loading bar container; showStatus shows it and, for result statuses, hides it again 3000 ms
     * later.
     */
    FrameLayout loadingLayout;
    /**
     * Status text line: empty while loading, then an error, a changed-count or an image-done
     * message.
     */
    TextView puntosText;
    /**
     * Spinner, shown only while a sync or image request runs or a phrase count is displayed.
     */
    ProgressBar loadingProgress;
    /**
     * Second text line, used for the received phrase count or the "optimizing image" message;
     * showStatus hides it first on every call.
     */
    TextView numeroFrasesText;

    // --------

    public int numeroCategorias;
    /**
     * Drawer index fields: onDrawerItemSelected uses numeroCategorias, ultimoIndiceCategoria,
     * indiceTabTercero and indiceTabCuarto to decide what a tapped position opens.
     */
    public boolean categoriasDesplegadas;
    public int indiceTabTercero;
    public int indiceTabCuarto;
    /**
     * Last drawer position that is a category. Positions 2 through this value map to
     * categorias.get(position - 2); for example, position 4 opens categorias.get(2).
     */
    public int ultimoIndiceCategoria;

    /// PARA CONFIGURACION
    public boolean showExtraOptions;
    /**
     * Total drawer item count. When showExtraOptions is true, the last five positions are extra
     * actions: with 12 items, 7 opens preferences, 8 syncs, 9 opens About, 10 shares and 11 opens
     * the store.
     */
    public int numeroOpciones;
    // ----


    // VARIABLES PARA LA REPRODUCCION DE SONIDOS E IMAGENES/VIDEOS
    public Frase fraseSeleccionada;
    /**
     * Set when a category drawer item is chosen, before the category's fragment is created.
     */
    public Categoria categoriaSeleccionada;

    public int contadorFrases;
    /**
     * Indexed by onDrawerItemSelected with position - 2, so it must hold at least
     * ultimoIndiceCategoria - 1 entries whenever numeroCategorias > 0.
     */
    public ArrayList<Categoria> categorias;
    /**
     * Phrase list for the phrase view; a push launch replaces it with a one-element list.
     */
    public ArrayList<Frase> frasesList;
    /**
     * Paused by onBackPressed when mediaReproduciendo is true and the phrase view's origin is not
     * a known list key.
     */
    public MediaPlayer mediaPlayer;
    public Category subcategoriaSeleccionada;
    public boolean isMediaVisible = false;

    /**
     * Guards mediaPlayer.pause() in onBackPressed; true must imply mediaPlayer is non-null.
     */
    public boolean mediaReproduciendo = false;
    // -----------------------
    public boolean mostrarCategorias;

    public boolean isOptionsLoaded;


    // COSAS PARA LOS PERMISOS

    final int permissionRequestCode = 1;


    public boolean mostrarAjustes;

    boolean isPushListening = false;

    boolean isPendingInit = true;


    /**
     * True until the first permission result with permissionRequestCode, which runs push
     * registration once more and then clears it.
     */
    boolean pushPendiente = true;


    /**
     * Order matters here: push registration starts first, then the preference defaults are
     * written. setContentView runs before any findViewById, TabManager is built before the tabs
     * are added, and a saved tab is restored only after every tab exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // PushLib
        initPushLib();

        // All preference reads and writes in this class use the private "Ajustes" file.
        SharedPreferences sharedPreferences =  context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();




        String conPorCategoriasUltimos = sharedPreferences.getString("ultimosPorCategorias"
                , "");



        // A key that has never been stored reads back as the "" default, so "no" is written only
        // on first run; a value the user already chose is kept.
        if (conPorCategoriasUltimos.equals("")) {

            editor.putString("ultimosPorCategorias", "no");

        }


        String conPorCategoriasFavoritos = sharedPreferences.getString("favoritosPorCategorias"
                , "");

        if (conPorCategoriasFavoritos.equals("")) {

            editor.putString("favoritosPorCategorias", "no");

        }

        String pushFrase = sharedPreferences.getString("pushFrase"
                , "");

        // Phrase push notifications default to "si" on first run, unlike the two per-category
        // options, which default to "no".
        if (pushFrase.equals("")) {

            editor.putString("pushFrase", "si");



        }

        // One apply commits all three defaults asynchronously; repeated launches change nothing
        // because every key is already present.
        editor.apply();

        // INICIALIZA LA BBDD
        frasesDb = new PhraseDatabase(context);

        // OBJETOS UTILIDATRIA PARA IMAGENES
        utilidades = new DisplayUtils();

        // Must precede every findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_frases);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title is shown in the custom toolbarTitle view instead, so the action bar's own
        // title is turned off.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        NavigationDrawerFragment navigationDrawerFragment =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        drawerLayout = (DrawerLayout)
                findViewById(R.id.drawer_layout);

        // Links the drawer fragment to the drawer layout; the home button enabled below is the
        // toolbar's drawer toggle.
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout.isDrawerOpen(Gravity.START);

        // A TabHost found by id rather than hosted by a TabActivity needs setup() before tabs can
        // be added.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // La inicializamos
        tabHost.setup();

        tabManager = new TabManager(this, tabHost, R.id.realtabcontent);

        setupTabs();

        // Restores the tab whose tag was saved under "tab"; tags have the form "tab" plus the
        // localized tab title.
        if (savedInstanceState != null) {


            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        loadingLayout = (FrameLayout) findViewById(R.id.fr_barraCarga);

        puntosText = (TextView) findViewById(R.id.textoPuntos);

        loadingProgress = (ProgressBar) findViewById(R.id.progressBarPuntos);

        // Tints the spinner with R.color.Color_Blanco using SRC_ATOP, so the colour replaces the
        // drawable's own while keeping its shape.
        loadingProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context,
                R.color.Color_Blanco), PorterDuff.Mode.SRC_ATOP);

        // TEXTVIEW CON EL NUMERO DE FRASES EN LA BBDD
        numeroFrasesText = (TextView) findViewById(R.id.textoNumeroFrases);

        // The same asset font is loaded again for each tab label in addTabIndicator.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/McLaren-Regular.ttf");
        this.toolbarTitle = (TextView) findViewById(R.id.titulo_toolbar);
        toolbarTitle.setTypeface(typeface);

        Bundle extras = getIntent().getExtras();

        // A launch intent carrying "extra1" opens that phrase directly. The extra must be a
        // decimal integer string, because Integer.parseInt throws otherwise; an id not in the
        // database leaves the normal first screen.
        if (extras != null && extras.containsKey("extra1")) {


            boolean phraseExists = frasesDb.phraseExists(Integer.parseInt(extras.getString("extra1")));

            if (phraseExists) {


                // Selects the first tab, marks the phrase as not new (flag 0) and loads it as the
                // whole list the phrase view steps through.
                tabHost.setCurrentTab(0);
                frasesDb.setPhraseNew(Integer.parseInt(extras.getString("extra1")), 0);

                fraseSeleccionada = frasesDb.getPhrase(Integer.parseInt(extras.getString("extra1")));
                // The phrase is the whole list to step through.
                frasesList = new ArrayList<>();
                frasesList.add(fraseSeleccionada);
                // fragmentActual still holds "UnoPrincipal" here, so the phrase view's origin
                // falls into onBackPressed's default branch.
                fragmentDestino = fragmentActual;
                VisualizarFraseFragment visualizarFraseFragment = new VisualizarFraseFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Detaches whatever fragment TabManager placed in the container and adds the
                // phrase view untagged on top; the tab fragment stays in TabManager's record and
                // is reattached when tabs change.
                transaction.detach(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
                transaction.add(R.id.realtabcontent, visualizarFraseFragment);
                transaction.commit();

            }

        }


    }

    /**
     * Builds one tab: the tag is "tab" plus the title (for example "Favoritos" gives
     * "tabFavoritos"), and the indicator is a custom view with the title in the app font and the
     * given icon. The fragment class is handed to TabManager, which creates the fragment only when
     * the tab is first shown.
     */
    private void addTabIndicator(String nombre, int icono, Class<?> tabFragment) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("tab" + nombre);

        // Set the Font Face
        ViewGroup tabContent = (ViewGroup) findViewById(android.R.id.content);
        // The content root is used only to supply LayoutParams to the inflated indicator, which is
        // not attached to it.
        ViewGroup rootView = (ViewGroup) tabContent.getChildAt(0);

        LayoutInflater layoutInflater = LayoutInflater.from(FrasesActivity.this);

        // Inflate the layout using the rootview as the ViewGroup for the LayoutParams
        // and have layoutInflater not add the View to it, because we are adding it
        final View view = layoutInflater.inflate(R.layout.tab_indicador, rootView, false);

        // Assuming the view isn't null, find the TextView and set the Typeface on it
        assert view != null;

        // The indicator layout must contain R.id.titulo and R.id.icono, or the casts and setters
        // below throw.
        TextView textView = (TextView) view.findViewById(R.id.titulo);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/McLaren-Regular.ttf");
        textView.setTypeface(tf);
        textView.setText(nombre);

        ImageView imageView = (ImageView) view.findViewById(R.id.icono);
        imageView.setImageResource(icono);

        tabSpec.setIndicator(view);
        tabManager.addTab(tabSpec, tabFragment, null);

    }

    /**
     * Tab order fixes the indices used by every setCurrentTab call in this class: 0 latest, 1
     * categories, 2 favourites, 3 settings.
     */
    private void setupTabs() {

        /////  ultimos50, listadoCategoriasUltimos50
        this.addTabIndicator(getString(R.string.barra1), R.drawable.tab_menu1, UltimosFragment.class);


        ///// listadoCategorias
        this.addTabIndicator(getString(R.string.barra2), R.drawable.tab_menu2, CategoriasFragment.class);


        ///// listadoFavoritos, listadoCategoriasFavoritos
        this.addTabIndicator(getString(R.string.barra3), R.drawable.tab_menu3, FavoritosFragment.class);


        // AJUSTES
        this.addTabIndicator(getString(R.string.barra4), R.drawable.tab_menu4, SettingsFragment.class);


    }

    /**
     * In-process broadcast with only the "recargarTabla" action and no extras; sent after every
     * sync, whether it succeeds or fails.
     */
    private void sendReloadTableBroadcast() {

        Intent intent = new Intent("recargarTabla");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * In-process broadcast with the "recargarImagen" action, sent once a phrase image request
     * completes.
     */
    private void sendReloadImageBroadcast() {

        Intent intent = new Intent("recargarImagen");

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Shows the loading bar with a spinner and empty text, then starts a modification check. The
     * outcome arrives later through the listener: success stores a timestamp and reports the
     * changed count, and an error reports a failure. Both paths hide the bar after 3 s via
     * showStatus.
     */
    public void syncFrases() {

        loadingLayout.setVisibility(View.VISIBLE);
        puntosText.setText("");
        loadingProgress.setVisibility(View.VISIBLE);


        PhraseSyncManager phraseSyncManager = new PhraseSyncManager();
        phraseSyncManager.setContext(context);


        phraseSyncManager.setListener(new PhraseSyncManager.SyncListener() {

            @Override
            public void onPhrasesChanged(int frasesCambiadas) {

                SharedPreferences sharedPreferences = context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Makes every later onResume start another sync.
                actualizacionRealizada = true;

                // The pattern puts two spaces between the date and the time, and the default
                // locale only affects digit rendering.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "dd-MM-yyyy  HH:mm:ss", Locale.getDefault());

                Date now = new Date();
                String strDate = simpleDateFormat.format(now);

                editor.putString("last_update", strDate);
                editor.apply();

                // This class never assigns ultimaActualizacionText, so it must be non-null by the
                // time a sync reports changes. Reading "last_update" right after apply already
                // returns the new value, because apply updates the in-memory preferences at once.
                ultimaActualizacionText.setText(context.getString(R.string.txt_ultima_actualizacion) + "\n" +
                        sharedPreferences.getString("last_update", ""));

                // Lists listening for "recargarTabla" reload before the changed count is shown.
                sendReloadTableBroadcast();

                // MOSTRAR EL NUMERO DE FRASES CAMBIADAS

                showStatus("comprobarModificaciones", frasesCambiadas);

            }

            @Override
            public void onError(String error) {

                // MOSTRAR CUANDO SALTE EL ERROR
                showStatus("error", 0);

                // The lists reload too, which also ends a pull-to-refresh
                sendReloadTableBroadcast();

            }
        });

        // Returns at once; the listener above runs when the check finishes.
        phraseSyncManager.requestModificationCheck();

    }

    /**
     * Registers with the push library and keeps the stored "token_user" in step with the server.
     * onGetToken acts only when no token is stored yet, onRegisterToken acts on every non-null
     * token, and onUpdateToken reports the stored token as the previous one. In each case the new
     * token is saved only when the user check reports userCreated as false.
     */
    private void initPushLib() {

        Log.d("PushLib", " ENTRA A LANZAR LAS PUSH");


        PushLib pushLib = new PushLib();

        pushLib.setPushLibListener(new PushLibListener() {
            @Override
            public void onError(String error) {

                Log.d("PushLib Error", error);

            }

            @Override
            public void onGetToken(final String token) {

                SharedPreferences sp =  context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

                // RECOGEMOS EL TOKEN_USER DEL SHARED PREFERENCES

                String savedToken = sp.getString("token_user", "");

                // An empty stored value means no token has been saved yet; once one is, onGetToken
                // does nothing more.
                if (savedToken.equals("") && (token != null)){

                    PhraseSyncManager phraseSyncManager = new PhraseSyncManager();
                    phraseSyncManager.setContext(context);

                    phraseSyncManager.setListener(new PhraseSyncManager.SyncListener() {
                        @Override
                        public void onUserChecked(boolean userCreated) {

                            // The token is written only when the check reports userCreated false;
                            // when it reports true, nothing is stored and the next onGetToken
                            // checks again.
                            if (!userCreated){

                                SharedPreferences sp =  context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("token_user", token);
                                editor.apply();

                            }

                        }
                    });

                    // A null second argument means there is no replacement token, only the current
                    // one.
                    phraseSyncManager.requestUserCheck(token, null);

                }


            }

            @Override
            public void onRegisterToken(final String token) {

                if (token != null){


                    PhraseSyncManager phraseSyncManager = new PhraseSyncManager();
                    phraseSyncManager.setContext(context);

                    phraseSyncManager.setListener(new PhraseSyncManager.SyncListener() {
                        @Override
                        public void onUserChecked(boolean userCreated) {

                            if (!userCreated){

                                SharedPreferences sp =  context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("token_user", token);
                                editor.apply();

                            }

                        }
                    });

                    phraseSyncManager.requestUserCheck(token, null);

                }

            }

            // Settings updates from the push library are received and ignored.
            @Override
            public void onUpdateSettings() {



            }

            @Override
            public void onUpdateToken(final String tokenOld, final String tokenNew) {

                if (tokenNew != null){


                    // Declared final so the inner listener can write the new token through the
                    // same preferences instance.
                    final SharedPreferences sp =  context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

                    // RECOGEMOS EL TOKEN_USER DEL SHARED PREFERENCES

                    String savedToken = sp.getString("token_user", "");

                    PhraseSyncManager phraseSyncManager = new PhraseSyncManager();
                    phraseSyncManager.setContext(context);

                    phraseSyncManager.setListener(new PhraseSyncManager.SyncListener() {
                        @Override
                        public void onUserChecked(boolean userCreated) {

                            if (!userCreated){

                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("token_user", tokenNew);
                                editor.apply();

                            }

                        }
                    });

                    phraseSyncManager.requestUserCheck(savedToken, tokenNew);

                }

            }

            @Override
            public void onReceiveMessage(Map<String, String> data) {

                Log.d("PushLib Message", data.toString());

            }

            @Override
            public void onReceiveNotification(RemoteMessage.Notification notification) {

                Log.d("PushLib Notification", notification.getBody());

            }

        });

        // Small status-bar icon and large notification icon handed to the push registration.
        int iconPushLib = R.drawable.ic_stat_ic_launcher_push;
        int iconLarge = R.drawable.ic_launcher_pro;

        String my_project_id = "YOUR_PUSH_PROJECT_ID";

        // Registration takes the activity, a project id and the two icons; token results come back
        // through the listener above.
        pushLib.registerPush(FrasesActivity.this, my_project_id, iconPushLib ,iconLarge);


    }

    /**
     * Each condition is tested separately rather than with else-if, so a position that matches
     * several ranges runs every matching branch in order. Position 0 opens the latest tab, 1 the
     * categories tab, and 2 through ultimoIndiceCategoria a category. indiceTabTercero and
     * indiceTabCuarto open the last two tabs, and the final five positions are the extra options.
     */
    @Override
    public void onDrawerItemSelected(int position) {

        if (position == 0) {


            // The destination key is set before the tab switch, so the latest tab starts with it
            // in place.
            fragmentDestino = "Fragment_Ultimos";
            tabHost.setCurrentTab(0);


        }

        if (position == 1) {


            tabHost.setCurrentTab(1);


        }

        // Category positions are honoured only when there is at least one category, so categorias
        // is not indexed while empty.
        if (numeroCategorias > 0) {

            if (position >= 2 && position <= ultimoIndiceCategoria) {


                tabHost.setCurrentTab(1);


                // Drawer positions 0 and 1 are the first two tabs, so the category index is
                // position - 2; position 2 gives categorias.get(0).
                categoriaSeleccionada = categorias.get(position - 2);


                // A category with subcategories opens the subcategory list; otherwise its phrases
                // are listed directly.
                boolean containsSubcategory = frasesDb.hasSubcategories(categoriaSeleccionada.id);


                Fragment fragment = null;

                if (containsSubcategory) {


                    fragmentDestino = "Fragment_Ultimos";
                    fragment = new SubcategoriesFragment();

                } else {


                    fragmentDestino = "Fragment_Categorias_listView";

                    fragment = new UltimosFragment();

                }

                @SuppressWarnings("deprecation")
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                // Same swap pattern as the push launch: the current content is detached rather
                // than removed and a new untagged fragment is added on top, while the categories
                // tab stays selected.
                ft.detach(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));

                ft.add(
                        R.id.realtabcontent
                        , fragment);


                ft.commit();


            }

        }


        if (position == indiceTabTercero) {

            tabHost.setCurrentTab(2);


        }


        if (position == indiceTabCuarto) {

            tabHost.setCurrentTab(3);


        }


        // These five positions count back from the end of the drawer, so adding items elsewhere
        // moves them with numeroOpciones.
        if (showExtraOptions) {

            // Preferences open over the settings tab, which is selected first so TabManager's
            // state matches the screen.
            if (position == numeroOpciones - 5) {


                tabHost.setCurrentTab(3);

                PreferencesFragment preferencesFragment = new PreferencesFragment();


                @SuppressWarnings("deprecation")
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.detach(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));

                ft.add(
                        R.id.realtabcontent
                        , preferencesFragment);

                ft.commit();


            }

            // Runs the same sync as onResume, including the loading bar and list reload.
            if (position == numeroOpciones - 4) {


                syncFrases();

            }

            // About screen, shown over the settings tab in the same way as preferences.
            if (position == numeroOpciones - 3) {


                tabHost.setCurrentTab(3);

                AboutFragment aboutFragment = new AboutFragment();

                @SuppressWarnings("deprecation")
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                ft.detach(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));

                ft.add(
                        R.id.realtabcontent
                        , aboutFragment);

                ft.commit();

            }

            if (position == numeroOpciones - 2) {


                // Plain-text share: the subject fills the app name into the format string, and the
                // body is the recommendation text followed by a fixed link with app id 2.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                String textoSubject = String.format(context.getString(R.string.ajustes_recomendar_email_subjeto)
                        , context.getString(R.string.app_name));

                shareIntent.putExtra(Intent.EXTRA_SUBJECT, textoSubject);


                String shareBody = context.getString(R.string.ajustes_recomendar_email_texto) +
                        "http://apps.example/multiplataforma.php?app_id=" + "2";

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);


                // With no app able to handle the chooser, the exception is only logged and the
                // drawer stays as it was.
                try {


                    startActivity(Intent.createChooser(shareIntent, context.getString(R.string.enviar)));


                } catch (ActivityNotFoundException e) {


                    e.printStackTrace();


                }

            }

            if (position == numeroOpciones - 1) {


                Intent marketIntent = new Intent(Intent.ACTION_VIEW);

                // The market: scheme opens the store listing for the fixed package id; if nothing
                // handles it, the exception is logged and ignored.
                marketIntent.setData(Uri.parse("market://details?id=" + "com.example.frases"));

                try {


                    startActivity(marketIntent);


                } catch (android.content.ActivityNotFoundException anfe) {


                    anfe.printStackTrace();


                }
            }


        }

    }


    /**
     * Kept so onRequestPermissionsResult can forward results for request codes other than
     * permissionRequestCode.
     */
    public void setPermissionsFragment(Fragment fragmentoPermisos) {

        this.permissionsFragment = fragmentoPermisos;

    }

    /**
     * Muestra el estado en la barra de carga en funcion del status
     * pasado por parametro.
     */

    ///
    /// MOSTRAR POR PANTALLA LEYENDO INTENT BROADCAST
    ///

    public void showStatus(final String status, int valor) {

        // Every status starts the same way: the status text shows, the count line ends up GONE and
        // the bar becomes visible. The branches below then adjust it, and an unknown status leaves
        // the bar visible with the spinner hidden and no hide scheduled.
        puntosText.setVisibility(View.VISIBLE);
        numeroFrasesText.setVisibility(View.INVISIBLE);
        numeroFrasesText.setVisibility(View.GONE);

        loadingLayout.setVisibility(View.VISIBLE);


        if (puntosText == null) {

            puntosText = (TextView) findViewById(R.id.textoPuntos);

        }



        // Only this status and "optimizandoImagen" leave the spinner visible; every other status
        // hides it here. The count is shown as a plain number, so 42 shows "42".
        if (status.equals("visualizarNumeroFrases")) {


            numeroFrasesText.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.VISIBLE);
            numeroFrasesText.setText(String.valueOf(valor));
            puntosText.setText("");



        } else {

            loadingProgress.setVisibility(View.INVISIBLE);

        }


        if (status.equals("error")) {

            puntosText.setText(R.string.error);

            // Error text stays for 3000 ms before the bar is hidden; each call schedules its own
            // hide, and earlier scheduled hides still run.
            loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
            }, 3000);

        }


        if (status.equals("comprobarModificaciones")) {

            // With valor 3 the text reads "3 " followed by the changed-phrases string resource;
            // zero changes still shows "0 ...".
            puntosText.setText(valor + " " + context.getString(R.string.frases_modificadas));

            loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
            }, 3000);

        }


        // *************
        // IMAGENES
        // *************

        if (status.equals("optimizandoImagen")) {


            // Restores the spinner that the shared prelude hid, and shows the optimizing message
            // on the count line.
            loadingLayout.setVisibility(View.VISIBLE);
            puntosText.setText("");
            loadingProgress.setVisibility(View.VISIBLE);
            numeroFrasesText.setVisibility(View.VISIBLE);
            numeroFrasesText.setText(context.getString(R.string.optimizando_imagen));

        }


        // Image finished: the count line is hidden, the done message shows, and the bar closes
        // after 3 s.
        if (status.equals("comprobarImagenFrase")) {

            numeroFrasesText.setVisibility(View.INVISIBLE);
            numeroFrasesText.setVisibility(View.GONE);
            puntosText.setText(context.getString(R.string.imagen_optimizada));

            loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    loadingLayout.setVisibility(View.GONE);
                }
            }, 3000);

        }


        // CIERRA EL LAYOUT DE CARGA
        if (status.equals("cerrarLabel")) {

            // Closes the bar at once, without a delay.
            loadingLayout.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.GONE);


        }


    }

    ///
    /// OPTIMIZAR LA IMAGEN
    ///

    public void optimizeImage(int id) {

        // Shows the loading bar with the optimizing message, then requests the image for phrase
        // id. When it completes, image views are told to reload before the done message shows; an
        // error shows the error text. Both results hide the bar after 3 s.
        loadingLayout.setVisibility(View.VISIBLE);
        puntosText.setText("");
        numeroFrasesText.setVisibility(View.VISIBLE);
        numeroFrasesText.setText(context.getString(R.string.optimizando_imagen));
        loadingProgress.setVisibility(View.VISIBLE);


        PhraseSyncManager phraseSyncManager = new PhraseSyncManager();
        phraseSyncManager.setContext(FrasesActivity.this);

        phraseSyncManager.setListener(new PhraseSyncManager.SyncListener() {

            @Override
            public void onComplete() {

                sendReloadImageBroadcast();

                showStatus("comprobarImagenFrase", 0);

            }

            @Override
            public void onError(String error) {

                // MOSTRAR CUANDO SALTE EL ERROR
                showStatus("error", 0);

            }
        });

        // Returns at once; the listener above runs when the request ends.
        phraseSyncManager.requestPhraseImage(id);

    }

    @Override
    public void onBackPressed() {

        // The "si" defaults below apply only if a key is missing; onCreate seeds both per-category
        // options with "no" on first run.
        SharedPreferences sharedPreferences = context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);


        // -----------
        // FRAGMENT ULTIMOS
        // -----------


        if (fragmentActual.equals("Fragment_Ultimos")) {

            // From the latest list, back leaves the activity.
            super.onBackPressed();


        }

        // -----------
        // FRAGMENT ULTIMOS POR CATEGORIAS
        // -----------


        if (fragmentActual.equals("Fragment_Ultimos_Categorias")) {


            // From a category's latest list, back shows a new categories list in place of the
            // current fragment, using remove rather than detach.
            CategoriasFragment categoriasFragment = new CategoriasFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , categoriasFragment);


            ft.commit();


        }


        // -----------
        // FRAGMENT CATEGORIAS SELECCIONADAS (DESDE HOME)
        // -----------


        if (fragmentActual.equals("Fragment_Ultimos_Categorias_Ultimos")) {

            // The destination is switched to the per-category latest view only when that
            // preference is "si"; with "no" it keeps its current value.
            if (sharedPreferences.getString("ultimosPorCategorias", "si").equals("si")) {
                fragmentDestino = "Fragment_Ultimos_Por_Categorias";


            }


            CategoriasFragment categoriasFragment = new CategoriasFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , categoriasFragment);


            ft.commit();


        }


        // Same as the branch above, but for favourites and the "favoritosPorCategorias"
        // preference.
        if (fragmentActual.equals("Fragment_Ultimos_Categorias_Favoritos")) {

            if (sharedPreferences.getString("favoritosPorCategorias", "si").equals("si")) {
                fragmentDestino = "Fragment_Favoritos_Por_Categorias";


            }


            CategoriasFragment categoriasFragment = new CategoriasFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , categoriasFragment);


            ft.commit();


        }


        // -----------
        // FRAGMENT CATEGORIAS CON LISTVIEW
        // -----------

        if (fragmentActual.equals("Fragment_Ultimos_Subcategorias")) {


            // From a subcategory's phrase list, back returns to a new subcategory list.
            SubcategoriesFragment subcategoriesFragment = new SubcategoriesFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , subcategoriesFragment);


            ft.commit();


        }


        // -----------
        // FRAGMENT CATEGORIAS CON LISTVIEW (ULTIMOS)
        // -----------


        if (fragmentActual.equals("Fragment_Ultimos_Subcategorias_Ultimos")) {

            // The destination becomes "Fragment_Categorias_Ultimos" only when the per-category
            // latest preference is "si".
            if (sharedPreferences.getString("ultimosPorCategorias", "si").equals("si")) {
                fragmentDestino = "Fragment_Categorias_Ultimos";


            }


            SubcategoriesFragment subcategoriesFragment = new SubcategoriesFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , subcategoriesFragment);


            ft.commit();


        }


        // Favourites counterpart of the branch above, controlled by "favoritosPorCategorias".
        if (fragmentActual.equals("Fragment_Ultimos_Subcategorias_Favoritos")) {

            if (sharedPreferences.getString("favoritosPorCategorias", "si").equals("si")) {
                fragmentDestino = "Fragment_Categorias_Favoritos";


            }


            SubcategoriesFragment subcategoriesFragment = new SubcategoriesFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , subcategoriesFragment);


            ft.commit();


        }


        // -----------
        // FRAGMENT VISUALIZAR FRASE
        // -----------


        if (fragmentActual.equals("Fragment_VisualizarFrase")) {

            PhraseSyncManager phraseSyncManager = new PhraseSyncManager();
            phraseSyncManager.setContext(context);


            UltimosFragment ultimosFragment = new UltimosFragment();


            // The origin is mapped in two steps: fragmentDestino gives a code, and the code gives
            // the list key to return to. For example, "Fragment_Ultimos_Categorias_Ultimos" gives
            // 4, which becomes "Fragment_Categorias_listView_Ultimos" only if
            // "ultimosPorCategorias" is "si"; with "no" fragmentDestino stays as it was.
            int codigoOrigen = -1;

            switch (fragmentDestino) {


                case "Fragment_Ultimos_Subcategorias":
                    codigoOrigen = 0;
                    break;
                case "Fragment_Ultimos_Subcategorias_Ultimos":
                    codigoOrigen = 1;
                    break;
                case "Fragment_Ultimos_Subcategorias_Favoritos":
                    codigoOrigen = 2;
                    break;
                case "Fragment_Ultimos_Categorias":
                    codigoOrigen = 3;
                    break;
                case "Fragment_Ultimos_Categorias_Ultimos":
                    codigoOrigen = 4;
                    break;
                case "Fragment_Ultimos_Categorias_Favoritos":
                    codigoOrigen = 5;
                    break;
                case "Fragment_Ultimos_Favoritos":
                    codigoOrigen = 6;
                    break;
                // Any other origin, including "UnoPrincipal" from a push launch, keeps code -1, so
                // fragmentDestino is left unchanged by the second switch.
                default:

                    // For any other origin, media is paused only while it plays
                    // (mediaReproduciendo). In that case mediaPlayer must not be null.
                    if (mediaReproduciendo) {

                        mediaPlayer.pause();


                    }


                    break;
            }


            switch (codigoOrigen) {


                // Subcategory origin: always mapped, with no preference check.
                case 0:
                    // ULTIMOS

                    fragmentDestino = "Fragment_Subcategorias_listView";

                    break;

                case 1:
                    // ULTIMOS
                    if (sharedPreferences.getString("ultimosPorCategorias", "si").equals("si")) {
                        fragmentDestino = "Fragment_Subcategorias_listView_Ultimos";


                    }

                    break;

                case 2:
                    // FAVORITOS


                    if (sharedPreferences.getString("favoritosPorCategorias", "si").equals("si")) {

                        fragmentDestino = "Fragment_Subcategorias_listView_Favoritos";

                    }


                    break;


                case 3:
                    // ULTIMOS - CATEGORIAS ESTATICAS

                    fragmentDestino = "Fragment_Categorias_listView";

                    break;
                case 4:
                    // ULTIMOS - CATEGORIAS ESTATICAS


                    // PREFERENCIAS
                    if (sharedPreferences.getString("ultimosPorCategorias", "si").equals("si")) {

                        fragmentDestino = "Fragment_Categorias_listView_Ultimos";

                    }


                    break;
                case 5:
                    // FAVORITOS - CATEGORIAS ESTATICAS


                    // PREFERENCIAS
                    if (sharedPreferences.getString("favoritosPorCategorias", "si").equals("si")) {

                        fragmentDestino = "Fragment_Categorias_listView_Favoritos";

                    }


                    break;

                // A favourites origin always returns to the favourites list key.
                case 6:

                    fragmentDestino = "Fragment_Favoritos";

                    break;
                default:
                    break;


            }


            // Whatever the origin, back from the phrase view shows a new latest-list fragment,
            // which reads fragmentDestino to know which list it represents.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , ultimosFragment);


            ft.commit();


        }


        // Back from an image or video returns to the phrase view, using the same origin mapping as
        // above. Here the mapping has no preference checks and no favourites case, so
        // "Fragment_Ultimos_Favoritos" and unknown origins leave fragmentDestino unchanged.
        if ((fragmentActual.equals("Fragment_VisualizarImagen")) || (fragmentActual.equals("Fragment_VisualizarVideo"))) {


            VisualizarFraseFragment visualizarFraseFragment = new VisualizarFraseFragment();

            int codigoOrigen = -1;

            switch (fragmentDestino) {

                case "Fragment_Ultimos_Subcategorias":
                    codigoOrigen = 0;
                    break;
                case "Fragment_Ultimos_Subcategorias_Ultimos":
                    codigoOrigen = 1;
                    break;
                case "Fragment_Ultimos_Subcategorias_Favoritos":
                    codigoOrigen = 2;
                    break;
                case "Fragment_Ultimos_Categorias":
                    codigoOrigen = 3;
                    break;
                case "Fragment_Ultimos_Categorias_Ultimos":
                    codigoOrigen = 4;
                    break;
                case "Fragment_Ultimos_Categorias_Favoritos":
                    codigoOrigen = 5;
                    break;
                default:
                    break;

            }

            switch (codigoOrigen) {


                case 0:
                    // ULTIMOS

                    fragmentDestino = "Fragment_Subcategorias_listView";

                    break;

                case 1:
                    // ULTIMOS


                    fragmentDestino = "Fragment_Subcategorias_listView_Ultimos";

                    break;

                case 2:
                    // FAVORITOS


                    fragmentDestino = "Fragment_Subcategorias_listView_Favoritos";

                    break;


                case 3:
                    // ULTIMOS - CATEGORIAS ESTATICAS
                    fragmentDestino = "Fragment_Categorias_listView";

                    break;
                case 4:
                    // ULTIMOS - CATEGORIAS ESTATICAS
                    fragmentDestino = "Fragment_Categorias_listView_Ultimos";

                    break;
                case 5:
                    // FAVORITOS - CATEGORIAS ESTATICAS
                    fragmentDestino = "Fragment_Categorias_listView_Favoritos";
                    break;

                default:
                    break;


            }


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , visualizarFraseFragment);


            ft.commit();


        }


        // -----------
        // FRAGMENT CATEGORIAS
        // -----------


        if (fragmentActual.equals("Fragment_Categorias") || fragmentActual.equals("Fragment_Categorias_Ultimos")
                || fragmentActual.equals("Fragment_Categorias_Favoritos")) {

            // The three category views are tab-level screens, so back leaves the activity.
            super.onBackPressed();


        }

        // -----------
        // FRAGMENT SUBCATEGORIAS
        // -----------


        if (fragmentActual.equals("Fragment_Subcategorias")) {

            // From a subcategory list, back returns to a new categories list without changing
            // fragmentDestino.
            CategoriasFragment categoriasFragment = new CategoriasFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , categoriasFragment);


            ft.commit();


        }


        if (fragmentActual.equals("Fragment_Subcategorias_Ultimos")) {

            // Unlike the category-phrase branches, this sets the per-category latest destination
            // without checking the preference.
            fragmentDestino = "Fragment_Ultimos_Por_Categorias";
            CategoriasFragment categoriasFragment = new CategoriasFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , categoriasFragment);


            ft.commit();


        }


        if (fragmentActual.equals("Fragment_Subcategorias_Favoritos")) {


            // Set unconditionally, as in the branch above, then the categories list is shown.
            fragmentDestino = "Fragment_Favoritos_Por_Categorias";
            CategoriasFragment categoriasFragment = new CategoriasFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , categoriasFragment);


            ft.commit();


        }


        // -----------
        // FRAGMENT FAVORITOS
        // -----------


        if (fragmentActual.equals("Fragment_Ultimos_Favoritos")) {

            // From favourites, back leaves the activity.
            super.onBackPressed();


        }

        // -----------
        // FRAGMENT AJUSTES
        // -----------


        if (fragmentActual.equals("Fragment_Ajustes")) {


            // From the settings tab, back leaves the activity.
            super.onBackPressed();


        }


        // -----------
        // FRAGMENT AJUSTES / ACERCA DE
        // -----------


        if (fragmentActual.equals("Fragment_Ajustes_AcercaDe")) {


            // From About, back returns to a new settings fragment in the container.
            SettingsFragment settingsFragment = new SettingsFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , settingsFragment);


            ft.commit();


        }


        if (fragmentActual.equals("Fragment_Ajustes_EditarPreferencias")) {


            // From the preferences editor, back also returns to a new settings fragment.
            SettingsFragment settingsFragment = new SettingsFragment();


            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


            ft.remove(getSupportFragmentManager().findFragmentById(R.id.realtabcontent));


            ft.add(
                    R.id.realtabcontent
                    , settingsFragment);


            ft.commit();


        }


    }

    @Override
    public void onDestroy() {
        // Unregisters the local phrase-count receiver before the activity is torn down.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(frasesReceiver);
        super.onDestroy();
    }

    /**
     * Pairs with the registration in onResume, so counts are only received while the activity is
     * in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(frasesReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for permissionRequestCode are handled here; any other code is passed to the
        // fragment stored by setPermissionsFragment, if one was set.
        Log.d("PERMISOS", "ENTRA AL LISTENER DE LA ACTIVITY");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {

            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                int version = Build.VERSION.SDK_INT;
            }

            // The first result with this code re-runs push registration; pushPendiente then stays
            // false, so later results with the same code do not register again.
            if (pushPendiente) {
                initPushLib();
                pushPendiente = false;
            }

        } else if (permissionsFragment != null) {

            // Reenvia el resultado al fragment que pidio los permisos
            Log.d("PERMISOS", "DETECTA QUE EL FRAGMENT ES DIFERENTE DE NULL");
            // Forwarding keeps the activity's copy of the arrays; the fragment receives exactly
            // what the system delivered.
            permissionsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(frasesReceiver, new IntentFilter("visualizarNumeroFrases"));

        // Sincroniza la primera vez y tras cada actualizacion correcta
        if (actualizacionRealizada || !yaActualizado) {
            yaActualizado = true;
            syncFrases();
        }
    }

    /**
     * Clase que gestiona el fragment.
     * Establece el contenido del fragment que ocupa todo el espacio en funcion del tab
     */

    public static class TabManager implements TabHost.OnTabChangeListener {


        /**
         * Maps each tab tag to a TabInfo holding its fragment class and, once created, its
         * fragment. On a tab change it detaches the old content and attaches or creates the new
         * tab's fragment in containerId, running the transaction at once.
         */
        private final FragmentActivity activity;
        private final TabHost tabHost;
        private final int containerId;
        /**
         * Keyed by tab tag; a lookup for an unknown tag returns null, which onTabChanged treats as
         * "show nothing".
         */
        private final HashMap<String, TabInfo> tabInfos = new HashMap<>();
        /**
         * Null until the first tab is shown, so the first change detaches nothing.
         */
        TabInfo currentTab;

        /**
         * The fragment stays null until the tab is first shown or a fragment with the same tag is
         * found from a restored state.
         */
        static final class TabInfo {
            private final String tag;
            private final Class<?> clazz;
            private final Bundle args;
            private Fragment fragment;

            TabInfo(String tag, Class<?> clazz, Bundle args) {
                this.tag = tag;
                this.clazz = clazz;
                this.args = args;
            }
        }


        public TabManager(FragmentActivity activity, TabHost tabHost, int containerId) {

            this.activity = activity;
            this.tabHost = tabHost;
            this.containerId = containerId;
            // Registering here means TabHost's own selection of the first added tab already
            // reaches onTabChanged.
            this.tabHost.setOnTabChangedListener(this);

        }


        public void addTab(TabHost.TabSpec tabSpec, Class<?> clazz, Bundle args) {

            // The TabHost shows zero-size placeholder views; the visible content lives in the
            // container managed by onTabChanged.
            tabSpec.setContent(new EmptyTabContentFactory(activity));
            String tag = tabSpec.getTag();


            TabInfo tabInfo = new TabInfo(tag, clazz, args);


            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state.  If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // Only a restored fragment that is still attached is detached here; a detached one is
            // simply reattached when its tab is selected.
            if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.detach(tabInfo.fragment);
                ft.commit();
            }

            // The TabInfo is stored before tabHost.addTab, because adding the first tab selects it
            // and fires onTabChanged, which looks the tag up in tabInfos.
            tabInfos.put(tag, tabInfo);
            tabHost.addTab(tabSpec);

        }


        @Override
        public void onTabChanged(String tabId) {

            TabInfo newTab = tabInfos.get(tabId);

            if (currentTab != newTab) {
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                if (currentTab != null) {

                    // The container may hold a screen added on top of the tab, not the tab's own
                    // fragment, so both are detached; when they are the same fragment it is
                    // detached twice.
                    ft.detach(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));

                    if (currentTab.fragment != null) {
                        ft.detach(currentTab.fragment);
                    }
                }
                if (newTab != null) {
                    if (newTab.fragment == null) {


                        // Created once by class name with the tab's arguments (null for every tab
                        // added in this class) and tagged with the tab tag, so addTab can find it
                        // after a restore.
                        newTab.fragment = Fragment.instantiate(
                                activity, newTab.clazz.getName(), newTab.args);

                        ft.add(containerId, newTab.fragment, newTab.tag);


                    } else {

                        ft.attach(newTab.fragment);
                    }
                }

                currentTab = newTab;
                ft.commit();

                FragmentManager fm = activity.getSupportFragmentManager();
                // Running the transaction at once makes the new tab's fragment occupy the
                // container before setCurrentTab returns, which onCreate relies on when it
                // detaches that fragment right after selecting the first tab.
                fm.executePendingTransactions();
            }
        }


        /**
         * Supplies empty zero-size views so TabHost has content for each tab while the real
         * fragments go in the container.
         */
        static class EmptyTabContentFactory
                implements
                TabHost.TabContentFactory {

            private final Context context;

            public EmptyTabContentFactory(Context context) {
                this.context = context;
            }

            @Override
            public View createTabContent(String tag) {

                View view = new View(this.context);
                view.setMinimumWidth(0);
                view.setMinimumHeight(0);


                return view;
            }
        }

    }


}
