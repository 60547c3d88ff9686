/*
 * Shows the subcategories of the category chosen in the host activity, in one of three modes
 * (plain, latest or favourites) picked from the host's destination and two settings switches. A
 * background task reads the list from the database, caches a round thumbnail for each entry in a
 * size-limited memory cache, then binds an adapter over the filtered list. The search view fills
 * the filtered list in place from the full list, and tapping a row puts UltimosFragment in the
 * shared container. While resumed, a local broadcast reloads the list.
 */
package com.veltavex.frases;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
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
import android.widget.TextView;

import com.veltavex.frases.ChistesPRO.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

public class SubcategoriesFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Crops each category image to a 60 by 60 circle inside the load task.
     */
    DisplayUtils bitmapResizer;
    /** Acceso a la base de datos de subcategorias. */
    PhraseDatabase categoryDatabase;
    /**
     * Set to the host activity in onCreateView and used by the task, the receiver and the
     * lifecycle callbacks.
     */
    private Context context;
    private ListView listView;
    /**
     * Full list from the last load; the search filter always reads from this list.
     */
    private ArrayList<Category> categories;
    /**
     * List the adapter shows; filtering clears and refills this same object, so an adapter built
     * over it sees the change.
     */
    private ArrayList<Category> filteredCategories;
    private Typeface typeface;
    private CategoryAdapter adapter;
    /**
     * Most recent load task, kept so a newer load, onPause or onStop can cancel it.
     */
    private LoadCategoriesTask loadTask = null;
    /**
     * Only when true does the task create and show a progress dialog.
     */
    private boolean progressRequired = false;
    /**
     * Thumbnails keyed by category id as text, plus the shared "icono_new" badge under that key.
     */
    private LruCache<String, Bitmap> bitmapCache = null;
    /** Receptor de broadcast que recarga la tabla al recibir "recargarTabla". */
    private BroadcastReceiver uiRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressRequired = false;
            loadCategories();
        }
    };

    /**
     * Borra toda la memoria cache de la app.
     *
     * @param context Contexto donde se ha llamado al metodo.
     */
    public static void clearCache(Context context) {

        // Failures while listing or deleting are only printed, so callers never see an exception.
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
     * Borra archivos y directorios recursivamente.
     *
     * @param fileOrDirectory Fichero o directorio a borrar.
     * @return Booleano con el resultado de la operacion.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {

        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {

            // Children are deleted first because a directory must be empty before File.delete can
            // remove it; the first failure stops the walk and returns false.
            for (String child : fileOrDirectory.list()) {

                if (!deleteRecursive(new File(fileOrDirectory, child))) {
                    return false;
                }
            }
        }

        // The starting directory itself is removed too, so clearCache deletes the cache directory
        // as well; null gives false.
        return fileOrDirectory != null && fileOrDirectory.delete();
    }

    private void refreshAdapter() {

        // The adapter only exists once the first load has ended
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void filterCategories(String query) {

        // Refills in place instead of assigning a new list, so the adapter keeps showing this
        // object.
        filteredCategories.clear();

        for (int i = 0; i < categories.size(); i++) {

            // Case-insensitive substring match: the query "AMor" keeps a subcategory titled
            // "Frases de amor".
            if (categories.get(i).texto.toLowerCase().contains(query.toLowerCase())) {
                filteredCategories.add(categories.get(i));
            }
        }
    }

    public Bitmap getBitmap(String key) {

        // Returns null for a key not yet cached or already evicted; the row image is then left
        // empty.
        return bitmapCache.get(key);
    }

    public void loadCategories() {

        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so an older load never
        // binds its adapter after a newer one starts.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadCategoriesTask();
        loadTask.execute();
    }

    public void putBitmap(String key, Bitmap bitmap) {

        // The first bitmap stored under a key is kept, and later ones for the same key are dropped
        // until eviction.
        if (getBitmap(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_search, menu);

        //Obtengo la Searchview del elemento del menu que en este caso es sólo la lupa
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Tints the search icon with the toolbar line colour before it replaces the default search
        // button image.
        Drawable searchIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_search);
        assert searchIcon != null;
        searchIcon.setColorFilter(ContextCompat.getColor(context, R.color.Color_Linea_Bar), PorterDuff.Mode.SRC_ATOP);

        ImageView imageView = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_button);

        imageView.setImageDrawable(searchIcon);

        searchView.setQueryHint(context.getString(R.string.buscar_subcategorias));
        // Typed and submitted queries go to onQueryTextChange and onQueryTextSubmit below.
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        bitmapResizer = new DisplayUtils();


        assert getActivity() != null;
        ((FrasesActivity) getActivity()).toolbarTitle.setText(context.getString(R.string.tit_subcategorias));

        // Both switches default to "si", so a missing key turns the mode on; for example,
        // destination "Fragment_Categorias_Favoritos" with favourites on sets the favourites title
        // and "Fragment_Subcategorias_Favoritos", which the task and the row click read later.
        SharedPreferences pref = context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

        //Controlo si se han habilitado las categorias por ultimos en el menu de ajustes
        if (pref.getString("ultimosPorCategorias", "si").equals("si") && ((FrasesActivity) getActivity()).fragmentDestino.equals("Fragment_Categorias_Ultimos")) {

            ((FrasesActivity) getActivity()).toolbarTitle.setText(context.getString(R.string.tit_ultimos));
            ((FrasesActivity) getActivity()).fragmentActual = "Fragment_Subcategorias_Ultimos";

            //Controlo si se han habilitado las categorias por favoritos en el menu de ajustes
        } else if (pref.getString("favoritosPorCategorias", "si").equals("si") && ((FrasesActivity) getActivity()).fragmentDestino.equals("Fragment_Categorias_Favoritos")) {

            ((FrasesActivity) getActivity()).toolbarTitle.setText(context.getString(R.string.tit_favoritos));
            ((FrasesActivity) getActivity()).fragmentActual = "Fragment_Subcategorias_Favoritos";
        } else {

            ((FrasesActivity) getActivity()).fragmentActual = "Fragment_Subcategorias";
        }

        View view = inflater.inflate(R.layout.fragment_categorias, container, false);
        // Font used for every row label in the adapter.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/McLaren-Regular.ttf");

        assert view != null;
        listView = (ListView) view.findViewById(R.id.listaCategorias);

        // Starts empty so a search made before the first load finishes only filters an empty list.
        categories = new ArrayList<Category>();
        filteredCategories = new ArrayList<Category>();

        // The limit is in kilobytes through sizeOf, so 5 * 1024 gives about 5120 KB of bitmaps.
        bitmapCache = new LruCache<String, Bitmap>(5 * 1024) {
            protected int sizeInKb(String key, Bitmap value) {
                // Integer division: a 60 by 60 bitmap at 4 bytes per pixel holds 14400 bytes and
                // counts as 14, and one under 1024 bytes counts as 0.
                return value.getByteCount() / 1024;
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeInKb(key, value);
            }
        };

        // The first load runs without a progress dialog.
        progressRequired = false;

        loadCategories();

        // Position indexes filteredCategories because that is the list the adapter shows, so it
        // stays correct while a search is active.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                ((FrasesActivity) getActivity()).subcategoriaSeleccionada = filteredCategories.get(position);

                // Maps the current mode to the matching phrase-list destination that the next
                // fragment reads from the host.
                if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Subcategorias_Ultimos")) {

                    ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Subcategorias_listView_Ultimos";

                } else if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Subcategorias_Favoritos")) {

                    ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Subcategorias_listView_Favoritos";
                } else {

                    ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Subcategorias_listView";
                }

                //Creo el frangmento
                UltimosFragment ultimosFragment = new UltimosFragment();

                //Procedo a realizar la transacion del framgento
                assert getFragmentManager() != null;
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Detaches whatever fragment holds the container, normally this one, before adding
                // the new one into the same container.
                ft.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));

                //Coloco el nuevo fragmento creado en la vista principal
                ft.add(R.id.realtabcontent, ultimosFragment);

                // The transaction is committed without a back stack entry.
                ft.commit();
            }
        });

        //Para que se cree el menu contextual que es el de la lupa
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (bitmapCache != null) {
            // Drops every cached thumbnail; rows then show empty images until the next load
            // refills the cache.
            bitmapCache.evictAll();
        }

        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops loading when leaving the screen; onResume restarts it only if no adapter was ever
        // bound.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Pairs with the registration in onResume, so reload broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(uiRefreshReceiver);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // An empty query restores the full list; returning false leaves the default SearchView
        // handling in place.
        if (TextUtils.isEmpty(newText)) {
            filteredCategories.clear();
            filteredCategories.addAll(categories);
        } else {
            filterCategories(newText);
        }

        refreshAdapter();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Same as typing, so submitting the query filters the list exactly as onQueryTextChange
        // does.
        if (TextUtils.isEmpty(query)) {
            filteredCategories.clear();
            filteredCategories.addAll(categories);
        } else {
            filterCategories(query);
        }

        refreshAdapter();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receives the "recargarTabla" broadcast that triggers a reload.
        LocalBroadcastManager.getInstance(context).registerReceiver(uiRefreshReceiver, new IntentFilter("recargarTabla"));

        // A first load cancelled by onPause or onStop starts again
        if (loadTask != null && loadTask.isCancelled() && adapter == null) {
            loadCategories();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        try {
            // Removes the whole app cache directory each time the fragment stops.
            clearCache(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    private class CategoryAdapter extends ArrayAdapter<Category> {
        /**
         * Same list object passed to super, which is filteredCategories when the task builds the
         * adapter.
         */
        private ArrayList<Category> categories;
        private LayoutInflater inflater;

        public CategoryAdapter(Context context, ArrayList<Category> categories) {
            super(context, 0, categories);
            this.categories = categories;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.celda_categorias, parent, false);
            }

            // Lookup view for data population
            Category category = categories.get(position);
            // Populate the data into the template view using the data object
            if (category != null) {
                convertView = inflater.inflate(R.layout.celda_categorias, parent, false);

                assert convertView != null;

                // Each row shows the title, the cached round image and the phrase count of its
                // category.
                TextView labelView = (TextView) convertView.findViewById(R.id.textoCategoria);
                labelView.setText(category.texto);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.imagenCategoria);
                // The key is the category id as text, the same key the load task used when
                // caching.
                imageView.setImageBitmap(getBitmap(String.valueOf(category.id)));

                TextView countView = (TextView) convertView.findViewById(R.id.textoContador);
                countView.setText(String.valueOf(category.phraseCount));

                ImageView imageNewView = (ImageView) convertView.findViewById(R.id.imagenNuevo);
                // The badge bitmap is shared by all rows; INVISIBLE keeps its space so row layouts
                // stay aligned.
                imageNewView.setImageBitmap(getBitmap("icono_new"));

                if (category.hasNewPhrases)

                    imageNewView.setVisibility(View.VISIBLE);
                else

                    imageNewView.setVisibility(View.INVISIBLE);

                labelView.setTypeface(typeface);
                // Font and colour are set on every call because the row view comes from a fresh
                // inflate.
                labelView.setTextColor(ContextCompat.getColor(context, R.color.Color_Texto_Menu_Normal));
            }

            // Return the completed view to render on screen
            return convertView;
        }
    }

    public class LoadCategoriesTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog = null;

        public LoadCategoriesTask() {

            // Built inside loadCategories on the UI thread, where the dialog can be created.
            if (progressRequired) {
                progressDialog = new ProgressDialog(context);
            }
        }

        protected Boolean doInBackground(String... params) {

            try {

                // A new database helper is made for each load.
                categoryDatabase = new PhraseDatabase(context);

                assert getActivity() != null;

                // Each query runs twice so categories and filteredCategories are separate lists,
                // and filtering one never changes the other.
                if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Subcategorias_Ultimos")) {

                    categories = categoryDatabase.getSubcategoriesWithPhrases(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                    filteredCategories = categoryDatabase.getSubcategoriesWithPhrases(((FrasesActivity) getActivity()).categoriaSeleccionada.id);

                } else if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Subcategorias_Favoritos")) {

                    categories = categoryDatabase.getFavoriteSubcategories(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                    filteredCategories = categoryDatabase.getFavoriteSubcategories(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                } else {

                    categories = categoryDatabase.getSubcategories(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                    filteredCategories = categoryDatabase.getSubcategories(((FrasesActivity) getActivity()).categoriaSeleccionada.id);
                }

                // Every category gets a thumbnail: its stored image bytes when present, else the
                // app icon, cropped to a circle before caching.
                for (Category category : categories) {

                    Bitmap bitmap = null;
                    if (category.image != null) {
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(category.image));
                    } else {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon);
                    }

                    Bitmap convertedRoundedBitmap = bitmapResizer.cropCircle(bitmap, 60, 60);
                    putBitmap(String.valueOf(category.id), convertedRoundedBitmap);
                }

                // The "new" badge is cached once per load under a fixed key shared by all rows.
                Bitmap bitmap_new = BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_new);
                putBitmap("icono_new", bitmap_new);


            } catch (Exception e) {

                // Any failure returns false, but onPostExecute ignores the result and binds
                // whatever the lists hold.
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean result) {

            // A new adapter is bound on each load over the filteredCategories object assigned in
            // this task.
            adapter = new CategoryAdapter(context, filteredCategories);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            listView.invalidateViews();

            // The dialog exists only when progressRequired was true at construction, hence the
            // null check.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        protected void onPreExecute() {

            if (progressRequired) {

                // The message is set just before showing, since the dialog was built in the
                // constructor.
                progressDialog.setMessage(context.getString(R.string.cargando));
                progressDialog.show();
            }
        }

        @Override
        protected void onCancelled() {

            // Closes the dialog if this task is cancelled before it finishes.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
