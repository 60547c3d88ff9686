/*
 * Shows a searchable, pull-to-refresh list of phrases from PhraseDatabase in the activity's
 * realtabcontent container. When the "ultimosPorCategorias" setting is "si" and the activity
 * arrives from "UnoPrincipal" or "Fragment_Ultimos", it instead swaps itself for
 * CategoriasFragment and builds no list. The activity's fragmentDestino, copied into destino at
 * view creation, picks which list LoadFrasesTask queries off the main thread; the task fills
 * frases and frasesFiltradas, decodes images into an LRU bitmap cache, then binds a new
 * FraseAdapter over frasesFiltradas. Search text rebuilds frasesFiltradas from frases, and a
 * tapped row hands the full list to the activity before VisualizarFraseFragment takes over.
 * Receivers held between onResume and onPause reload on a "recargarTabla" broadcast, and onStop
 * cancels loading and deletes the app cache directory.
 */
package com.veltavex.frases;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltavex.frases.ChistesPRO.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorrovio.sps.SpsView;

import java.io.File;
import java.util.ArrayList;

/**
 * Registered with the toolbar SearchView in onCreateOptionsMenu, so typing calls onQueryTextChange
 * and submitting calls onQueryTextSubmit.
 */
public class UltimosFragment extends Fragment implements SearchView.OnQueryTextListener  {

    /**
     * The host activity, captured in onCreateView; the receivers, the load task, the adapter and
     * the lifecycle callbacks all use it afterwards.
     */
    private Context context;
    /**
     * Converts dp to pixels for row layout and crops phrase images to circles; created only when
     * the list layout is built.
     */
    DisplayUtils dimens;
    /**
     * Wraps a ListView; its pull gesture calls syncFrases on the activity, and showResult ends the
     * refresh indicator.
     */
    private PullToRefreshListView listView;
    /**
     * Replaced by showResult after each load, because the task assigns new list objects to
     * frasesFiltradas.
     */
    private FraseAdapter adapter;
    /**
     * Full result of the current query; filtering reads from it, and taps search it for the
     * selected phrase's index.
     */
    private ArrayList<Frase> frases;
    /**
     * The rows on screen; search rebuilds it in place from frases, so it must never be the same
     * list object as frases, or filterFrases would clear its own source.
     */
    private ArrayList<Frase> frasesFiltradas;
    PhraseDatabase frasesDb;
    /**
     * Loaded from the app's assets in onCreateView and applied to every real phrase row.
     */
    private Typeface typeface;
    /**
     * Set only when the list layout exists and the "compradoNoPublicidad" setting is not "si";
     * onPause null-checks it before cleaning ads.
     */
    private SpsView spsView;

    /**
     * The most recently started load; loadFrases cancels the previous one before replacing it, and
     * onResume inspects it to restart a load cut short.
     */
    private LoadFrasesTask loadTask = null;
    /**
     * Read only in the LoadFrasesTask constructor and in onPreExecute, so it decides whether that
     * task shows a progress dialog.
     */
    private boolean loading = false;
    /**
     * Scratch holder for the most recent bitmap decoded by LoadFrasesTask before it enters the
     * cache.
     */
    public Bitmap decodedBitmap;
    /**
     * Keys are phrase ids as strings plus the fixed icon names read by getView; null until the
     * list layout is built.
     */
    private LruCache<String, Bitmap> imageCache = null;

    /**
     * True while the list holds only the "no favourites" placeholder; rows then show text only,
     * taps are ignored, and no bitmaps are decoded.
     */
    private boolean sinFrases = false;
    // The list this fragment was opened for, so that a reload shows the same list
    private String destino;

    /**
     * Stays null when onCreateView redirects to CategoriasFragment, so the method returns no view
     * and the ad setup is skipped.
     */
    private View rootView;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so state comes
     * from the activity, not from arguments.
     */
    public UltimosFragment() {
    }

    /**
     * Deletes the app's whole cache directory, the directory included; any exception is printed
     * and dropped, so callers never see a failure.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteRecursive(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first delete: children go before their parent, because a directory can only be deleted
     * once it is empty.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;

        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            // The first child that fails stops the walk and returns false, leaving its parent and
            // any remaining siblings in place.
            for (String child : fileOrDirectory.list()) {
                result = deleteRecursive(new File(fileOrDirectory, child));
                if (!result) {
                    return false;
                }
            }
        }

        // An empty directory or a plain file skips the loop and is deleted directly; a null
        // argument returns false.
        return fileOrDirectory != null && fileOrDirectory.delete();
    }

    /**
     * Reloads the list when a "recargarTabla" broadcast arrives; it is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver ultimosReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Cleared before loadFrases so the new task, which reads this flag in its constructor,
            // shows no progress dialog for a background reload.
            loading = false;
            loadFrases();
        }
    };

    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Needed after the filters mutate frasesFiltradas in place, since the adapter holds that same
     * list object.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match that keeps the order of frases; for example, the query
     * "AMOR" keeps a phrase whose text contains "amor".
     */
    private void filterFrases(String query) {
        // Cleared first so each query starts from the full list, not from the previous filter's
        // results.
        frasesFiltradas.clear();

        for (int i = 0; i < frases.size(); i++) {
            if (frases.get(i).text.toLowerCase().contains(query.toLowerCase())) {
                frasesFiltradas.add(frases.get(i));
            }
        }
    }

    /**
     * Returns null for a key never cached or already evicted; getView passes that null straight to
     * the image view, leaving it blank.
     */
    public Bitmap getCachedBitmap(String key) {
        return imageCache.get(key);
    }

    /**
     * Only the newest load should bind its lists, so the previous task is cancelled first; a
     * cancelled task skips onPostExecute.
     */
    public void loadFrases() {
        if (loadTask != null) {
            // The true argument may interrupt the worker thread mid-query.
            loadTask.cancel(true);
        }

        loadTask = new LoadFrasesTask();
        loadTask.execute();
    }

    /**
     * Keeps the first bitmap stored under a key: a later bitmap for the same key is dropped while
     * the first is still cached.
     */
    public void cacheBitmap(String key, Bitmap bitmap) {

        if (getCachedBitmap(key) == null) {
            imageCache.put(key, bitmap);
        }
    }

    /**
     * Inflates the search action, tints its icon, and makes this fragment receive the query
     * callbacks.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        final Drawable searchDrawable = ContextCompat.getDrawable(context, R.drawable.ic_action_search);
        assert searchDrawable != null;
        // SRC_ATOP recolours the icon's opaque pixels with the bar colour and keeps its
        // transparent areas.
        searchDrawable.setColorFilter(ContextCompat.getColor(context, R.color.Color_Linea_Bar),
                PorterDuff.Mode.SRC_ATOP);
        // The search button's view id comes from the appcompat library, because SearchView builds
        // that button itself.
        ImageView icon = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_button);
        icon.setImageDrawable(searchDrawable);
        searchView.setQueryHint(context.getString(R.string.buscar_frases));
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Captured before either branch, because the rating prompt and the preferences code below
        // use it even after a redirect.
        context = getActivity();

        assert context != null;
        // Holds the "ultimosPorCategorias" switch, which defaults to "si", and the rating-prompt
        // counters.
        SharedPreferences sharedPref = context.getSharedPreferences("Ajustes", Activity.MODE_PRIVATE);

        ((FrasesActivity)getActivity()).fragmentActual = "Fragment_Ultimos";
        ((FrasesActivity) getActivity()).toolbarTitle.setText(context.getString(R.string.tit_ultimos));

        // Redirects only when arriving from "UnoPrincipal" or "Fragment_Ultimos"; fragmentDestino
        // is then set to a value that fails this check the next time around.
        if ((sharedPref.getString("ultimosPorCategorias", "si").equals("si")) &&
                ((((FrasesActivity) getActivity()).fragmentDestino.equals("UnoPrincipal")) ||
                        (((FrasesActivity) getActivity()).fragmentDestino.equals("Fragment_Ultimos")))) {

            ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Ultimos_Por_Categorias";

            // Detaches whatever fragment sits in realtabcontent and adds the categories list in
            // its place; the commit runs later on the main thread.
            CategoriasFragment newFragment = new CategoriasFragment();

            assert getFragmentManager() != null;
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));
            transaction.add(R.id.realtabcontent, newFragment);

            transaction.commit();
        }
        else {

            // List branch: everything below up to the closing brace exists only when no redirect
            // happened.
            dimens = new DisplayUtils();
            rootView = inflater.inflate(R.layout.fragment_ultimos, container, false);

            // A missing asset throws here, outside any try block.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/McLaren-Regular.ttf");

            assert rootView != null;

            listView = (PullToRefreshListView) rootView.findViewById(R.id.listaFrases);
            // Empty lists so the adapter and the search callbacks have objects to work on before
            // the first load finishes.
            frasesFiltradas = new ArrayList<>();
            frases = new ArrayList<>();
            frasesDb = new PhraseDatabase(context);

            // This the maximum size of cache to be used in Kb
            final int cacheSize = 1024 * 5;

            // Example: a 100x100 ARGB_8888 crop is 40,000 bytes, counted as 39, so the 5,120
            // budget holds about 131 of them before the least recently used entry is evicted;
            // bitmaps under 1 KB count as 0.
            imageCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size is measured in kilobytes rather than number of items
                    return bitmap.getByteCount() / 1024;
                }
            };

            // Read once here; later reloads use this value even after a tap has changed the
            // activity's fragmentDestino.
            destino = ((FrasesActivity) getActivity()).fragmentDestino;
            loading = false;
            // Safe to start before the adapter exists, since onPostExecute runs on the main thread
            // only after this method returns.
            loadFrases();

            // The notice view is not used by this list, so it is taken out of the layout.
            TextView textoFavorito = (TextView) rootView.findViewById(R.id.textoFavorito);
            textoFavorito.setVisibility(View.INVISIBLE);
            textoFavorito.setVisibility(View.GONE);

            // Binds the still-empty list; showResult replaces this adapter when the load
            // completes.
            adapter = new FraseAdapter(context, frasesFiltradas);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The "no favourites" notice is not a phrase to open
                    if (sinFrases) return;

                    // Positions are one higher than the indexes of frasesFiltradas, because the
                    // pull-to-refresh list puts one row ahead of the phrases; position-1 is the
                    // tapped phrase.
                    frasesDb.setPhraseNew(frasesFiltradas.get(position-1).id, 0);

                    // Finds the tapped phrase in the unfiltered list by id, so contadorFrases
                    // indexes frases; for example, with a filter showing two rows, the second may
                    // sit at index 7 in frases.
                    for (int i = 0; i < frases.size(); i++) {
                        if (frases.get(i).id == frasesFiltradas.get(position-1).id) {
                            ((FrasesActivity) getActivity()).fraseSeleccionada = frases.get(i);
                            ((FrasesActivity) getActivity()).contadorFrases = i;
                        }
                    }

                    ((FrasesActivity) getActivity()).frasesList = frases;
                    ((FrasesActivity) getActivity()).fragmentDestino = ((FrasesActivity) getActivity()).fragmentActual;

                    // fragmentDestino was set to the current screen just above, so the viewer
                    // knows where to return.
                    VisualizarFraseFragment newFragment = new VisualizarFraseFragment();

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.detach(getActivity().getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
                    transaction.add(R.id.realtabcontent, newFragment);
                    transaction.commit();
                }
            });

            // Pulling asks the activity to sync; the indicator stops only when a later load
            // reaches showResult.
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    Log.d("ENTRA A COMPROBAR", "FRAGMENT ULTIMOS");
                    ((FrasesActivity) getActivity()).syncFrases();
                }
            });
        }

        // Counts view creations toward the rating prompt, in both the list and the redirect
        // branch.
        int mostrarCalificarContador = sharedPref.getInt("mostrarCalificarContador", 0);
        boolean noMostrarCalificar = sharedPref.getBoolean("noMostrarCalificar", false);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the incremented count before the check, so the read value lags by one: the 31st
        // creation reads 30 and shows the prompt.
        editor.putInt("mostrarCalificarContador", mostrarCalificarContador + 1);
        editor.apply();

        if ((mostrarCalificarContador >= 30) && (!noMostrarCalificar)) {
            // Resetting to 0 means "later" brings the prompt back after another 31 creations.
            editor.putInt("mostrarCalificarContador", 0);
            editor.apply();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(R.string.calificar_texto);
            alertDialogBuilder.setPositiveButton(R.string.calificar_aceptar,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Opens the app's store page through the market scheme; with no app to
                            // handle it, startActivity throws ActivityNotFoundException, which is
                            // caught and printed.
                            Intent viewIntent =
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + "com.example.frases.ChistesPRO"));
                            try{
                                startActivity(viewIntent);
                            } catch (ActivityNotFoundException e){
                                e.printStackTrace();
                            }
                        }
                    });

            alertDialogBuilder.setNegativeButton(R.string.calificar_cancelar,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // "Never" stores noMostrarCalificar, which fails the prompt check above on every later
            // creation.
            alertDialogBuilder.setNeutralButton(R.string.calificar_nunca,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            SharedPreferences sharedPref = context.getSharedPreferences("Ajustes", Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();

                            editor.putBoolean("noMostrarCalificar", true);
                            editor.apply();
                        }
                    });

            alertDialogBuilder.show();
        }

        // Ad removal is read from the "ajustes" preferences, separate from the "Ajustes"
        // preferences used above.
        sharedPref = context.getSharedPreferences("ajustes", Activity.MODE_PRIVATE);

        // The ad view only exists when the list layout was inflated
        if (rootView != null && !sharedPref.getString("compradoNoPublicidad", "no").equals("si")) {
            // rootView is checked first because the redirect branch has no layout to search.
            spsView = (SpsView) rootView.findViewById(R.id.spsView);
            spsView.setSpsAppHash("YOUR_SPS_APP_HASH");
            spsView.setSpsAppSpaceHash("YOUR_SPS_APP_SPACE_HASH");
            spsView.loadSps();
        }

        // Also set in the redirect branch, so the search action is requested there too.
        setHasOptionsMenu(true);

        // Null in the redirect branch, so this fragment then shows no view of its own.
        return rootView;
    }

    /**
     * Draws one phrase row per call from the list given at construction, reading bitmaps from the
     * fragment's cache by key.
     */
    private class FraseAdapter extends ArrayAdapter<Frase> {

        /**
         * The same list object the fragment had in frasesFiltradas when this adapter was built, so
         * in-place filtering shows up here.
         */
        private ArrayList<Frase> frases;
        private LayoutInflater mInflater;

        public FraseAdapter(Context context, ArrayList<Frase> objects) {
            super(context, 0, objects);
            frases = objects;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.celda_frases, parent, false);
            }

            // A null entry passes the placeholder branch but skips the whole styling block below.
            Frase frase = frases.get(position);
            convertView = mInflater.inflate(R.layout.celda_frases, parent, false);

            assert convertView != null;
            TextView textoFrase = (TextView) convertView.findViewById(R.id.textoFrase);
            ImageView imagenFrase = (ImageView) convertView.findViewById(R.id.imagenFrase);

            // Placeholder row: text only, with no image and none of the cached icons.
            if (sinFrases) {
                imagenFrase.setVisibility(View.INVISIBLE);
                imagenFrase.setVisibility(View.GONE);
                textoFrase.setText(frase.text);
            }
            else {
                if (frase != null) {

                    textoFrase.setText(frase.text);

                    ImageView imagenNew = (ImageView) convertView.findViewById(R.id.imagenNuevo);
                    // The icon bitmaps are cached by LoadFrasesTask under these names; before a
                    // load caches them, getCachedBitmap returns null.
                    imagenNew.setImageBitmap(getCachedBitmap("icono_new"));

                    if (frase.image != null) {
                        // A phrase with image data shows its cached circular crop, keyed by its
                        // id.
                        imagenFrase.setImageBitmap(getCachedBitmap(String.valueOf(frase.id)));
                    }
                    else {
                        // Without an image, the image view leaves the layout and the "new" icon
                        // moves into its place as a 30 dp square centred vertically.
                        imagenFrase.setVisibility(View.INVISIBLE);
                        imagenFrase.setVisibility(View.GONE);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.width = (int) dimens.dpToPx(30, context);
                        lp.height = (int) dimens.dpToPx(30, context);
                        lp.addRule(RelativeLayout.CENTER_VERTICAL);
                        imagenNew.setLayoutParams(lp);
                    }

                    // Only a value of exactly 1 counts; any other value hides the icon but keeps
                    // its space.
                    if (frase.nuevo == 1) imagenNew.setVisibility(View.VISIBLE);
                    else imagenNew.setVisibility(View.INVISIBLE);

                    ImageView imagenFavorito = (ImageView) convertView.findViewById(R.id.imagenFavorito);
                    imagenFavorito.setImageBitmap(getCachedBitmap("icono_favorito"));

                    // Same rule for favourites: only 1 shows the icon.
                    if (frase.favorita == 1) imagenFavorito.setVisibility(View.VISIBLE);
                    else imagenFavorito.setVisibility(View.INVISIBLE);

                    ImageView imagenVal1 = (ImageView) convertView.findViewById(R.id.imagenVal1);
                    ImageView imagenVal2 = (ImageView) convertView.findViewById(R.id.imagenVal2);
                    ImageView imagenVal3 = (ImageView) convertView.findViewById(R.id.imagenVal3);
                    ImageView imagenVal4 = (ImageView) convertView.findViewById(R.id.imagenVal4);
                    ImageView imagenVal5 = (ImageView) convertView.findViewById(R.id.imagenVal5);

                    // A rating of 0 or less hides all five stars; above 0, all five show and the
                    // switch lights the first N.
                    if (frase.valoracion > 0) {
                        imagenVal1.setVisibility(View.VISIBLE);
                        imagenVal2.setVisibility(View.VISIBLE);
                        imagenVal3.setVisibility(View.VISIBLE);
                        imagenVal4.setVisibility(View.VISIBLE);
                        imagenVal5.setVisibility(View.VISIBLE);

                        // Example: a rating of 3 gives three "on" stars and two "off"; a rating
                        // above 5 matches no case, so the stars show without a bitmap set here.
                        switch (frase.valoracion) {
                            case 1: imagenVal1.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal2.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                imagenVal3.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                imagenVal4.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                imagenVal5.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                break;
                            case 2: imagenVal1.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal2.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal3.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                imagenVal4.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                imagenVal5.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                break;
                            case 3: imagenVal1.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal2.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal3.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal4.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                imagenVal5.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                break;
                            case 4: imagenVal1.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal2.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal3.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal4.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal5.setImageBitmap(getCachedBitmap("icono_estrella_off"));
                                break;
                            case 5: imagenVal1.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal2.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal3.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal4.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                imagenVal5.setImageBitmap(getCachedBitmap("icono_estrella_on"));
                                break;
                        }
                    } else {
                        imagenVal1.setVisibility(View.INVISIBLE);
                        imagenVal2.setVisibility(View.INVISIBLE);
                        imagenVal3.setVisibility(View.INVISIBLE);
                        imagenVal4.setVisibility(View.INVISIBLE);
                        imagenVal5.setVisibility(View.INVISIBLE);
                    }

                    ImageView imagenPlus = (ImageView) convertView.findViewById(R.id.imagenPlus);
                    imagenPlus.setImageBitmap(getCachedBitmap("icono_plus"));
                    // Typeface and colour are applied only to real phrases; the placeholder keeps
                    // the layout's text style.
                    textoFrase.setTypeface(typeface);
                    textoFrase.setTextColor(ContextCompat.getColor(context, R.color.Color_Letra_Frases));
                }
            }

            return convertView;
        }
    }

    /**
     * Drops every cached bitmap; rows drawn afterwards get null until a new load fills the cache
     * again.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (imageCache != null) {
            imageCache.evictAll();
        }
        System.gc();
    }

    /**
     * Cancels the load, so its onPostExecute never runs after the screen is left, and removes the
     * receivers registered in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (spsView != null) {
            spsView.cleanAds();
        }

        // Unregistering in onPause pairs with registering in onResume, so no reload starts while
        // the fragment is not in front.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(ultimosReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(imageReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty query restores every phrase; any other text filters, and the adapter is notified in
     * both cases.
     */
    @Override
    public boolean onQueryTextChange(String query) {

        if (TextUtils.isEmpty(query)) {
            frasesFiltradas.clear();
            frasesFiltradas.addAll(frases);
        } else {
            filterFrases(query);
        }
        refreshList();
        // Returning false leaves the SearchView's own handling of the change in place.
        return false;
    }

    /**
     * Same filtering as onQueryTextChange, so submitting gives the same rows the last typed text
     * already produced.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (TextUtils.isEmpty(query)) {
            frasesFiltradas.clear();
            frasesFiltradas.addAll(frases);
        } else {
            filterFrases(query);
        }

        refreshList();
        // Returning false lets the SearchView run its default submit action.
        return false;
    }

    /**
     * Registers both receivers through the local broadcast manager, so only broadcasts from inside
     * the app reach them.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(context).registerReceiver(ultimosReceiver,
                new IntentFilter("recargarTabla"));
        LocalBroadcastManager.getInstance(context).registerReceiver(imageReceiver,
                new IntentFilter("recargarImagen"));

        // A first load cancelled by onPause or onStop starts again
        if (loadTask != null && loadTask.isCancelled() && adapter.isEmpty()) {
            // loadTask is null in the redirect branch, so the null check comes first and adapter,
            // set only in the list branch, is read only once a load has started.
            loadFrases();
        }
    }

    /**
     * Cancels the load and clears the whole app cache directory, which affects any other code that
     * uses it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        try {
            clearCache(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * Runs one database query off the main thread, chosen by destino, and caches the bitmaps the
     * rows need; showResult then binds the lists on the main thread.
     */
    public class LoadFrasesTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Created only when loading is true at construction; otherwise it stays null, and every
         * use checks for null or for loading.
         */
        private ProgressDialog progressDialog = null;

        public LoadFrasesTask() {

            // onPreExecute runs inside execute(), right after this constructor, so both read the
            // same value of loading.
            if (loading) {
                progressDialog = new ProgressDialog(context);
            }
        }

        /**
         * Returns true once the lists and bitmaps are ready; any exception, such as a missing
         * category selection, returns false instead.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            try {
                assert getActivity() != null;
                // Each branch sets the toolbar title through post(), because this runs off the UI
                // thread. Each branch also resets fragmentDestino to "Fragment_Ultimos"; a reload
                // first puts back the destination this fragment was opened for. Both screen names
                // are written through setScreens, so the branch is picked from destino.
                setScreens(null, destino);
                // Only an empty favourites load below turns the placeholder mode on again
                sinFrases = false;
                // The category branches read categoriaSeleccionada.id from the activity, so that
                // selection must be set before the load starts.
                if (destino.equals(
                        "Fragment_Categorias_listView")) {
                    ((FrasesActivity) getActivity()).toolbarTitle
                            .post(new Runnable() {
                                public void run() {
                                    ((FrasesActivity) getActivity()).toolbarTitle
                                            .setText(context.getString(R.string.tit_frases));
                                }
                            });

                    assert getActivity() != null;
                    // Two separate queries fill the two fields, keeping frasesFiltradas a list
                    // distinct from frases.
                    frases = frasesDb.getPhrasesByCategory(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                    frasesFiltradas = frasesDb.getPhrasesByCategory(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                    // Runs after the setScreens(null, destino) above; both post to the main
                    // thread's queue in order, so fragmentDestino ends as "Fragment_Ultimos".
                    setScreens("Fragment_Ultimos_Categorias", "Fragment_Ultimos");
                }
                else if (destino.equals(
                        "Fragment_Categorias_listView_Ultimos")) {
                    ((FrasesActivity) getActivity()).toolbarTitle
                            .post(new Runnable() {
                                public void run() {
                                    ((FrasesActivity) getActivity()).toolbarTitle
                                            .setText(context.getString(R.string.tit_ultimos));
                                }
                            });

                    assert getActivity() != null;
                    // The "Ultimos" variants use the top-phrases query for the selected category.
                    frases = frasesDb.getTopPhrasesByCategory(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                    frasesFiltradas = frasesDb.getTopPhrasesByCategory(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                    setScreens("Fragment_Ultimos_Categorias_Ultimos", "Fragment_Ultimos");
                }
                else if (destino.equals(
                        "Fragment_Categorias_listView_Favoritos")) {
                    ((FrasesActivity) getActivity()).toolbarTitle
                            .post(new Runnable() {
                                public void run() {
                                    ((FrasesActivity) getActivity()).toolbarTitle
                                            .setText(context.getString(R.string.tit_favoritos));
                                }
                            });

                    assert getActivity() != null;
                    // An empty result here gets no placeholder; only the plain favourites branch
                    // below adds one.
                    frases = frasesDb.getFavoritePhrasesByCategory(
                            ((FrasesActivity) getActivity()).categoriaSeleccionada.id);

                    frasesFiltradas = frasesDb.getFavoritePhrasesByCategory(
                            ((FrasesActivity) getActivity()).categoriaSeleccionada.id);

                    setScreens("Fragment_Ultimos_Categorias_Favoritos", "Fragment_Ultimos");
                }
                else if (destino.equals(
                        "Fragment_Subcategorias_listView")) {
                    ((FrasesActivity) getActivity()).toolbarTitle
                            .post(new Runnable() {
                                public void run() {
                                    ((FrasesActivity) getActivity()).toolbarTitle
                                            .setText(context.getString(R.string.tit_frases));
                                }
                            });

                    assert getActivity() != null;
                    // The subcategory branches read subcategoriaSeleccionada.id instead and
                    // otherwise match the category branches.
                    frases = frasesDb.getPhrasesBySubcategory(((FrasesActivity) getActivity()).subcategoriaSeleccionada.id);
                    frasesFiltradas = frasesDb.getPhrasesBySubcategory(((FrasesActivity) getActivity()).subcategoriaSeleccionada.id);
                    setScreens("Fragment_Ultimos_Subcategorias", "Fragment_Ultimos");
                }
                else if (destino.equals(
                        "Fragment_Subcategorias_listView_Ultimos")) {
                    ((FrasesActivity) getActivity()).toolbarTitle
                            .post(new Runnable() {
                                public void run() {
                                    ((FrasesActivity) getActivity()).toolbarTitle
                                            .setText(context.getString(R.string.tit_ultimos));
                                }
                            });

                    assert getActivity() != null;
                    frases = frasesDb.getTopPhrasesBySubcategory(((FrasesActivity) getActivity()).subcategoriaSeleccionada.id);
                    frasesFiltradas = frasesDb.getTopPhrasesBySubcategory(((FrasesActivity) getActivity()).subcategoriaSeleccionada.id);
                    setScreens("Fragment_Ultimos_Subcategorias_Ultimos", "Fragment_Ultimos");
                }
                else if (destino.equals(
                        "Fragment_Subcategorias_listView_Favoritos")) {
                    ((FrasesActivity) getActivity()).toolbarTitle
                            .post(new Runnable() {
                                public void run() {
                                    ((FrasesActivity) getActivity()).toolbarTitle
                                            .setText(context.getString(R.string.tit_favoritos));
                                }
                            });
                    assert getActivity() != null;
                    frases = frasesDb.getFavoritePhrasesBySubcategory(
                            ((FrasesActivity) getActivity()).subcategoriaSeleccionada.id);

                    frasesFiltradas = frasesDb.getFavoritePhrasesBySubcategory(
                            ((FrasesActivity) getActivity()).subcategoriaSeleccionada.id);

                    setScreens("Fragment_Ultimos_Subcategorias_Favoritos", "Fragment_Ultimos");
                }
                else if (destino.equals("Fragment_Favoritos")) {
                    ((FrasesActivity) getActivity()).toolbarTitle
                            .post(new Runnable() {
                                public void run() {
                                    ((FrasesActivity) getActivity()).toolbarTitle
                                            .setText(context.getString(R.string.tit_favoritos));
                                }
                            });

                    // No id is involved: favourites from every category.
                    frases = frasesDb.getFavoritePhrases();
                    frasesFiltradas = frasesDb.getFavoritePhrases();

                    assert getActivity() != null;
                    setScreens("Fragment_Ultimos_Favoritos", "Fragment_Ultimos");

                    // With no favourites, a single placeholder phrase carrying the fa_aviso text
                    // is added to both lists, and sinFrases switches bitmap decoding and row
                    // images off.
                    if (frases.size() == 0) {
                        sinFrases = true;

                        // Texto por defecto sin datos
                        Frase fraseNueva = new Frase(0, 0, 0,
                                0, context.getString(R.string.fa_aviso), "", null, null,
                                0L, 0L, 0L, 0, 0, "",
                                "", 0, 0, "", "", "");

                        // Added to both lists, so search also sees the placeholder text.
                        frases.add(fraseNueva);
                        frasesFiltradas.add(fraseNueva);
                    }
                }
                else {
                    // Any other destination, including "Fragment_Ultimos", lists all phrases and
                    // posts no title, keeping the one set in onCreateView.
                    frases = frasesDb.getAllPhrases();
                    frasesFiltradas = frasesDb.getAllPhrases();

                    assert getActivity() != null;
                    setScreens("Fragment_Ultimos", "Fragment_Ultimos");
                }

                // The same options are used for every decode below.
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Versiones inferiores a Lollipop
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    options.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
                    options.inInputShareable = true; // Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
                }

                // Skipped in placeholder mode, which leaves the cache as it was; getView reads
                // none of its keys then.
                if (!sinFrases) {
                    for (Frase frase : frases) {
                        if (frase.image != null) {
                            // Each phrase image is decoded, cropped to a 100x100 circle and cached
                            // under its id, the key getView uses.
                            decodedBitmap = BitmapFactory.decodeByteArray(frase.image,
                                    0, frase.image.length, options);
                            cacheBitmap(String.valueOf(frase.id), dimens.cropCircle(decodedBitmap, 100, 100));
                        }
                    }

                    // The icons are decoded on every load, but cacheBitmap keeps an already cached
                    // copy and drops the new one.
                    decodedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_new, options);
                    cacheBitmap("icono_new", decodedBitmap);

                    decodedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_favorito, options);
                    cacheBitmap("icono_favorito", decodedBitmap);

                    decodedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_estrella_on, options);
                    cacheBitmap("icono_estrella_on", decodedBitmap);

                    decodedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_estrella_off, options);
                    cacheBitmap("icono_estrella_off", decodedBitmap);

                    decodedBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_plus, options);
                    cacheBitmap("icono_plus", decodedBitmap);
                }

                // The result is passed to showResult, which rebinds the lists whether it is true
                // or false.
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Writes the activity's screen names on the main thread, and only while this load's list
         * is still on show: once its screen is left (detached, paused or cancelled), the screen
         * that took over keeps its own names. A null fragmentActual is left as it is.
         */
        private void setScreens(final String fragmentActual, final String fragmentDestino) {
            // Taken on the worker thread, where the writes cannot run; the Runnable below makes
            // them on the main thread.
            final FrasesActivity activity = (FrasesActivity) getActivity();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // isCancelled resolves to this task and isDetached to the enclosing fragment,
                    // both checked when the Runnable finally runs.
                    if (isCancelled() || isDetached()) {
                        return;
                    }
                    if (fragmentActual != null) {
                        activity.fragmentActual = fragmentActual;
                    }
                    // Written even when fragmentActual is null, as in the first call with destino.
                    activity.fragmentDestino = fragmentDestino;
                }
            });
        }

        /**
         * After cancel, onPostExecute is skipped, so this only dismisses a dialog; the list and
         * the refresh indicator are left as they were.
         */
        @Override
        protected void onCancelled() {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Runs on the main thread only for a task that was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            showResult(result);
        }

        /**
         * Shows the dialog created by the constructor under the same loading check.
         */
        @Override
        protected void onPreExecute() {

            if (loading) {
                progressDialog.setMessage(context.getString(R.string.cargando));
                progressDialog.show();
            }
        }

        /**
         * Rebinds the freshly loaded list; any search text is not applied again, so the full
         * result shows until the query changes.
         */
        protected void showResult(Boolean result) {

            // A new adapter is needed because doInBackground assigned new list objects, and the
            // old adapter still holds the previous one.
            adapter = new FraseAdapter(context, frasesFiltradas);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Stops a pull-to-refresh indicator, if one was showing, once the reload has finished.
            listView.onRefreshComplete();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
