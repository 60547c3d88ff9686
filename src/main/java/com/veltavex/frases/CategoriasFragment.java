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
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class CategoriasFragment extends android.support.v4.app.Fragment
        implements android.support.v7.widget.SearchView.OnQueryTextListener {

    // LAS VISTAS
    private ListView categoriesList;

    // LOS OBJETOS
    private ArrayList<Categoria> categories;
    private ArrayList<Categoria> filteredCategories;
    private ArrayList<Category> subcategorias;
    private Typeface typeface;
    private Context context;
    private CategoriaAdapter adapter;
    DisplayUtils scaler;

    // LAS VARIABLES
    private PhraseDatabase database;
    private CargarCategoriasTask loadTask = null;
    private boolean showProgress = false;


    // LA CACHE
    private android.support.v4.util.LruCache<String, Bitmap> bitmapCache = null;

    // LOS BROADCAST RECEIVERS
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is cleared before reloadCategories constructs the task, so a reload
            // triggered by a broadcast shows no progress dialog.
            showProgress = false;
            reloadCategories();
        }
    };
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Borra el directorio de cache de la aplicacion
     *
     * @param context el contexto de la aplicacion
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            // A null or non-directory cache path leaves everything untouched.
            if ((dir != null) && dir.isDirectory()) {
                deleteRecursively(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Irá borrando recursivamente todos los ficheros de la cache
     *
     * @param directory el objeto File
     * @return un boolean
     */
    public static boolean deleteRecursively(File directory) {
        // A plain file skips the loop and goes straight to delete(). The first child that fails to
        // delete stops the walk, and the remaining children are left in place.
        if ((directory != null) && directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0, length = children.length; i < length; i++) {
                boolean success = deleteRecursively(new File(directory, children[i]));

                // Si no se borra el fichero paramos el bucle
                if (!success) {
                    return false;
                }
            }
        }

        // El directorio ahora esta vacio por lo cual podemos borrarlo
        return (directory != null) && directory.delete();
    }

    /**
     * Se notifica al adapter que se han actualizado los datos
     */
    private void refreshAdapter() {
        // adapter is only created in onLoadFinished; before the first load ends there is none yet.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Se filtran las categorias
     *
     * @param filter el filtro con el que se va a filtrar
     */
    private void filterCategories(String filter) {
        // The list is cleared and refilled in place rather than reassigned, so the reference held
        // by the adapter stays valid.
        filteredCategories.clear();
        for (int i = 0; i < categories.size(); i++) {
            // The match is a case-insensitive substring test. Callers handle empty input, so
            // filter is never null or empty here.
            if (categories.get(i).texto.toLowerCase().contains(filter.toLowerCase())) {
                filteredCategories.add(categories.get(i));
            }
        }
    }

    /**
     * Obtiene un nodo desde La Cache
     *
     * @param imageKey la clave del nodo de la cache
     * @return un objeto Bitmap
     */
    public Bitmap getCachedBitmap(String imageKey) {
        return bitmapCache.get(imageKey);
    }

    /**
     * Recarga el listview de categorias
     */
    public void reloadCategories() {
        // Only one load runs at a time. cancel(true) interrupts the previous task, and that task
        // then finishes through onCancelled instead of onPostExecute.
        if (loadTask != null) {
            // Cancelamos la tarea en curso
            loadTask.cancel(true);
        }
        loadTask = new CargarCategoriasTask();
        // The String[] is passed as the varargs array itself, so params in doInBackground is a
        // String[] at runtime and its cast succeeds.
        loadTask.execute(new String[0]);
    }

    /**
     * Guardamos un nodo en La Cache
     *
     * @param imageKey una clave para nuestro nodo
     * @param icon     el objeto bitmap de la imagen que se desea guardar en La Cache
     */
    public void cacheBitmap(String imageKey, Bitmap icon) {
        // This only stores a key that is absent, so the first bitmap cached under a key wins.
        // Later reloads keep it until it is evicted, for example by onLowMemory.
        if (getCachedBitmap(imageKey) == null) {
            bitmapCache.put(imageKey, icon);
        }
    }

    /**
     * Se prepara el search view en el action bar
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        // Cojo el search view y le asigno el oyente
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Cambio el color de la lupita
        Drawable searchIcon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_action_search);
        assert searchIcon != null;
        searchIcon.setColorFilter(android.support.v4.content.ContextCompat.getColor(context, R.color.Color_Linea_Bar),
                                  PorterDuff.Mode.SRC_ATOP);

        ImageView imageView = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_button);
        imageView.setImageDrawable(searchIcon);
        searchView.setQueryHint(context.getString(R.string.buscar_categorias));
        searchView.setOnQueryTextListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        // Vamos a instanciar todo
        context = getActivity();
        scaler = new DisplayUtils();

        // Ponemos el titulo en su sitio
        assert getActivity() != null;
        ((FrasesActivity) getActivity()).toolbarTitle.setText(context.getString(R.string
                                                                                        .tit_categorias));
        // Cargo las preferencias
        SharedPreferences prefs = context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);
        String porUltimos = prefs.getString("ultimosPorCategorias", "si");
        String porFavoritos = prefs.getString("favoritosPorCategorias", "si");

        // Both the preference and the pending destination must match. Resetting fragmentDestino to
        // "UnoPrincipal" means a later onCreateView takes the plain branch unless something sets
        // the destination again.
        if (porUltimos.equals("si") &&
            ((FrasesActivity) getActivity()).fragmentDestino.equals("Fragment_Ultimos_Por_Categorias")) {
            // Encargado de las categorias de la secion de Ultimas frases
            ((FrasesActivity) getActivity()).toolbarTitle.setText(context.getString(R.string.tit_ultimos));
            ((FrasesActivity) getActivity()).fragmentActual = "Fragment_Categorias_Ultimos";
            ((FrasesActivity) getActivity()).fragmentDestino = "UnoPrincipal";
        } else if (porFavoritos.equals("si") &&
                   ((FrasesActivity) getActivity()).fragmentDestino.equals("Fragment_Favoritos_Por_Categorias")) {
            // Encargado de las categorias de la secion de Favoritas
            ((FrasesActivity) getActivity()).toolbarTitle.setText(context.getString(R.string.tit_favoritos));
            ((FrasesActivity) getActivity()).fragmentActual = "Fragment_Categorias_Favoritos";
            ((FrasesActivity) getActivity()).fragmentDestino = "UnoPrincipal";
        } else {
            // Encargado de las categorias Normales...
            ((FrasesActivity) getActivity()).fragmentActual = "Fragment_Categorias";
        }


        // Infla la vista primero...
        View rootView = inflater.inflate(R.layout.fragment_categorias, container, false);
        // Creamos el Tipo de Fuente y lo asignamos a los campos
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/McLaren-Regular.ttf");

        // Recuperamos los elementos
        assert rootView != null;
        categoriesList = (ListView) rootView.findViewById(R.id.listaCategorias);

        // Inicializo los objetos
        categories = new ArrayList<>();
        filteredCategories = new ArrayList<>();

        // Inicio la Cache de RAM
        bitmapCache = new android.support.v4.util.LruCache<String, Bitmap>(5 * 1024) {
            // 5 MB, counted in kilobytes
            protected int bitmapSize(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }
        };

        // Recargamos el listado de categorias
        showProgress = false;
        reloadCategories();

        // Evento Click de una categoria
        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cojo la categoria
                ((FrasesActivity) getActivity()).categoriaSeleccionada = filteredCategories.get(position);
                subcategorias = new ArrayList<>();
                // Cargo las subcategorias mediante la query
                if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Categorias_Ultimos"))
                    subcategorias = database.getSubcategoriesWithPhrases(filteredCategories.get(position).id);
                else if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Categorias_Favoritos"))
                    subcategorias = database.getFavoriteSubcategories(filteredCategories.get(position).id);
                else
                    subcategorias = database.getSubcategories(filteredCategories.get(position).id);

                // Compruebo cuantas subcategorias devuelve
                android.support.v4.app.Fragment fragment;
                // A category with subcategories opens the subcategory screen. A category without
                // any opens its phrase list directly.
                if (subcategorias.size() > 0) {
                    // Envio estas categorias al siguiente fragmento
                    if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Categorias_Ultimos"))
                        ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Categorias_Ultimos";
                    else if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Categorias_Favoritos"))
                        ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Categorias_Favoritos";
                    else
                        ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Ultimos";

                    // Nos vamos a la vista de subcategorias
                    fragment = new SubcategoriesFragment();
                    assert getFragmentManager() != null;

                } else {
                    if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Categorias_Ultimos"))
                        ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Categorias_listView_Ultimos";
                    else if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Categorias_Favoritos"))
                        ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Categorias_listView_Favoritos";
                    else
                        ((FrasesActivity) getActivity()).fragmentDestino = "Fragment_Categorias_listView";

                    // Nos vamos a la vista de mostrar frases de la categoria
                    fragment = new UltimosFragment();
                    assert getFragmentManager() != null;
                }
                // Hacemos la llamda
                android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.detach(getFragmentManager().findFragmentById(R.id.realtabcontent));
                ft.add(R.id.realtabcontent, fragment);
                // Commit the transaction
                ft.commit();
            }
        });
        // Without this, onCreateOptionsMenu is never called and the search view never appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onLowMemory() {
        // After evictAll, rows show no images until the next load refills the cache.
        super.onLowMemory();
        // Vaciamos la cache
        if (bitmapCache != null)
            bitmapCache.evictAll();
        // Llamamos al Garbage Collector
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Desregistramos el Broadcast Receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        // Desregistramos el Broadcast Receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(imageReceiver);
        // Si la tarea de carga sigue ejecutandose la matamos
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query restores the full list, because filterCategories is never called with
        // empty text.
        if (TextUtils.isEmpty(newText)) {
            filteredCategories.clear();
            filteredCategories.addAll(categories);
        } else
            filterCategories(newText);
        // Cargo el adapter
        refreshAdapter();
        // Returning false leaves the SearchView's own default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (TextUtils.isEmpty(query)) {
            filteredCategories.clear();
            filteredCategories.addAll(categories);
        } else
            filterCategories(query);
        // Cargo el adapter
        refreshAdapter();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registro el Broadcast Receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, new IntentFilter("recargarTabla"));
        // Registro el Broadcast Receiver
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(imageReceiver, new IntentFilter("recargarImagen"));
        // A first load cancelled by onPause or onStop starts again
        if (loadTask != null && loadTask.isCancelled() && adapter == null)
            reloadCategories();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelo la tarea de carga en curso
        if (loadTask != null)
            loadTask.cancel(true);
        // Limpiamos la cache
        try {
            // This clears the cache directory on disk. The in-memory bitmapCache is not touched
            // here.
            clearCache(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Forzamos a que se ejecute el Garbage Collector:
        System.gc();
    }

    /**
     * Personalizo un adaptador
     */
    private class CategoriaAdapter extends ArrayAdapter<Categoria> {

        private ArrayList<Categoria> categories;
        private LayoutInflater inflater;

        /**
         * El constructor de nuestra clase
         *
         * @param context    el contexto de la app
         * @param categorias un array list con cada categoria
         */
        public CategoriaAdapter(Context context, ArrayList<Categoria> categorias) {
            super(context, 0, categorias);

            // Paso la variable a global
            this.categories = categorias;
            // Inicializo el inflater
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Si no hay vista reciclada la inflamos
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.celda_categorias, parent, false);
            }

            // Obtener la categoria de esta posicion
            Categoria categoria = categories.get(position);

            // A null entry returns the row without setting text or images.
            if (categoria != null) {
                // Recuperamos la Celda de Categoria
                convertView = inflater.inflate(R.layout.celda_categorias, parent, false);

                assert convertView != null;

                // Recuperamos el texto de la celda
                TextView titulo = (TextView) convertView.findViewById(R.id.textoCategoria);
                titulo.setText(categoria.texto);

                // Recuperamos la imagen de perfil de cada categoria
                ImageView imagenPerfil = (ImageView) convertView.findViewById(R.id.imagenCategoria);
                // This key must match the one built in loadCategories,
                // String.valueOf(categoria.id). If nothing is cached under it, setImageBitmap
                // receives null.
                imagenPerfil.setImageBitmap(getCachedBitmap(String.valueOf(categoria.id)));

                // El contador de la categoria
                TextView textoContador = (TextView) convertView.findViewById(R.id.textoContador);
                textoContador.setText(String.valueOf(categoria.phraseCount));

                // La imagen que indica si la categoria es nueva
                ImageView nuevo = (ImageView) convertView.findViewById(R.id.imagenNuevo);
                nuevo.setImageBitmap(getCachedBitmap("icono_new"));
                if (categoria.hasNewPhrases) {
                    nuevo.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the badge's space in the layout, so row contents stay
                    // aligned whether or not the badge shows.
                    nuevo.setVisibility(View.INVISIBLE);
                }

                // Cambiamos el tipo de letra
                titulo.setTypeface(typeface);

                // El color predeterminado al cual volver
                titulo.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.Color_Texto_Menu_Normal));
            }

            return convertView;
        }
    }

    /**
     * Se carga el listado con las categorias
     */
    public class CargarCategoriasTask extends AsyncTask {

        private ProgressDialog progressDialog = null;

        /**
         * showProgress is read once, at construction. When it is false, progressDialog stays null,
         * which is why every dismiss checks for null first.
         */
        public CargarCategoriasTask() {
            if (showProgress)
                progressDialog = new ProgressDialog(context);
        }


        /**
         * This runs on the background thread. categories and filteredCategories come from two
         * separate queries, so they are distinct lists and clearing the filtered one never empties
         * the full one. Any exception returns false, and bitmaps cached before the failure stay in
         * the cache.
         */
        protected Boolean loadCategories(String... strings) {
            try {
                // Inicializamos la base de datos
                database = new PhraseDatabase(context);
				assert getActivity() != null;
				if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Categorias_Ultimos")){
					// Recuperamos todas las categorias
					categories = database.getCategoriesWithPhrases();
					// Las cojo en la var que filtrara
					filteredCategories = database.getCategoriesWithPhrases();
				}
				else if (((FrasesActivity) getActivity()).fragmentActual.equals("Fragment_Categorias_Favoritos")){
					// Recuperamos todas las categorias
					categories = database.getCategoriesWithFavorites();
					// Las cojo en la var que filtrara
					filteredCategories = database.getCategoriesWithFavorites();
                }
				else{
					// Recuperamos todas las categorias
					categories = database.getCategories();
					// Las cojo en la var que filtrara
					filteredCategories = database.getCategories();
                }

                // Cargo las imagenes
                for (Categoria categoria : categories) {

                    // Cargo el bitmap para una categoria
                    Bitmap bitmap;
                    if (categoria.image != null) {
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(categoria.image));
                    } else {
                        // Sino hay imagen cargo una predeterminada...
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon);
                    }
                    // This key is what getView reads back for each row.
                    cacheBitmap(String.valueOf(categoria.id), scaler.cropCircle(bitmap, 60, 60));
                }
                // Va la imagen de icono_new
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_new);
                // "icono_new" is the fixed key getView reads for the badge image.
                cacheBitmap("icono_new", bitmap);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * success is not consulted. The adapter is always rebuilt from whatever filteredCategories
         * holds, even after a failed load.
         */
        protected void onLoadFinished(Boolean success) {
            // Cargo el adapter
            adapter = new CategoriaAdapter(context, filteredCategories);
            categoriesList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // invalidateViews forces the visible rows to be redrawn with the new adapter data.
            categoriesList.invalidateViews();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCategories((String[]) params);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task runs this instead of onPostExecute, so the list is not rebuilt, and
            // only the dialog, if one was created, is dismissed.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadFinished((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                progressDialog.setMessage(context.getString(R.string.cargando));
                progressDialog.show();
            }
        }
    }
}
