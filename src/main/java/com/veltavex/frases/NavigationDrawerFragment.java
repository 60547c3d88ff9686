/*
 * Builds a navigation drawer list of two fixed rows, optional category names from PhraseDatabase,
 * two more fixed rows and optional settings rows, with each optional block toggled by an expand
 * arrow. The host must be a FrasesActivity implementing NavigationDrawerCallbacks, because menu
 * flags, row counts, derived indices, categories and the ActionBarDrawerToggle all live in that
 * activity's fields. The activity must call setUp so drawerToggle exists before configuration
 * changes, option items or drawer events use it. Row taps go through selectItem to
 * onDrawerItemSelected; arrow taps flip the flags and rebuild the adapter.
 */
package com.veltavex.frases;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavex.frases.ChistesPRO.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Shared preference that records whether the user has already opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Source of the category list; created in onCreateView and queried on every menu rebuild that
     * shows categories.
     */
    PhraseDatabase menuDataLoader;
    /**
     * Used in getView for dp-to-pixel icon sizing and for cropping category icons.
     */
    DisplayUtils layoutUtils;

    private DrawerLayout drawerLayout;
    private ListView listView;
    private View drawerView;
    /**
     * Row last chosen; kept across recreation under the selected_navigation_drawer_position bundle
     * key and rechecked when the list view is built.
     */
    private int selectedPosition = 0;
    /**
     * True once the drawer has been opened, persisted under PREF_USER_LEARNED_DRAWER in the
     * default shared preferences.
     */
    private boolean learnedDrawer;
    /**
     * Set when the fragment is recreated from saved state, so setUp does not auto-open the drawer
     * again after, for example, a rotation.
     */
    private boolean restored;
    public Context activity;
    public Typeface typeface;

    /**
     * Fails fast when the host does not implement NavigationDrawerCallbacks, rethrowing the cast
     * failure with a clearer message.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops reporting to an activity the fragment is no longer attached
        // to.
        callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of
        // the drawer. See PREF_USER_LEARNED_DRAWER for details.
        learnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // On recreation, restores the selection written by onSaveInstanceState and marks the
        // instance as restored.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            restored = true;
        }
        activity = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for options callbacks so onOptionsItemSelected can hand the drawer icon tap to
        // drawerToggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        assert getActivity() != null;

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/McLaren-Regular.ttf");

        View myFragmentView = inflater.inflate(R.layout.menu_izquierda, container, false);

        listView = (ListView) myFragmentView.findViewById(R.id.listaMenuIzquierda);
        // A tap on the row itself selects it; the expand arrow inside the row is handled
        // separately in MenuAdapter.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Helpers are recreated with the view, and both sections start expanded each time the view
        // is created, whatever flags the activity held before.
        menuDataLoader = new PhraseDatabase(getActivity());
        layoutUtils = new DisplayUtils();
        ((FrasesActivity) getActivity()).mostrarCategorias = true;
        ((FrasesActivity) getActivity()).mostrarAjustes = true;

        ((FrasesActivity) getActivity()).ultimaActualizacionText = (TextView) myFragmentView.findViewById(R.id.textoUltimaActualizacion);
        // The last update text lives in the private Ajustes preferences, separate from the default
        // preferences that hold the learned-drawer flag.
        SharedPreferences ajustes = getActivity().getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

        // The label is filled only when last_update holds text; a missing key yields the default
        // and leaves the layout's own text.
        if (!ajustes.getString("last_update", "").isEmpty()) {
            ((FrasesActivity) getActivity()).ultimaActualizacionText.setText(getActivity().getString(R.string.txt_ultima_actualizacion) + "\n" + ajustes.getString("last_update", ""));
        }

        // buildMenuItems also writes the row counts into the activity, which getView later reads
        // to place icons and arrows.
        MenuAdapter adapterMenu = new MenuAdapter(getActivity(),
                buildMenuItems(((FrasesActivity) getActivity()).mostrarCategorias,
                        ((FrasesActivity) getActivity()).mostrarAjustes));

        listView.setAdapter(adapterMenu);
        adapterMenu.notifyDataSetChanged();

        // Re-highlights the saved selection; after recreation this is the restored position.
        listView.setItemChecked(selectedPosition, true);

        return myFragmentView;
    }

    /**
     * Forwards to drawerToggle so the drawer indicator follows the new configuration; requires
     * setUp to have run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        assert getActivity() != null;
        ((FrasesActivity) getActivity()).drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        assert getActivity() != null;
        // The toggle consumes the drawer icon tap by opening or closing the drawer; other items
        // fall through to the default handling.
        if (((FrasesActivity) getActivity()).drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        assert getActivity() != null;
        // drawerView is the fragment's container in the activity layout, the view that openDrawer
        // and closeDrawer act on.
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.shadow, Gravity.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        ((FrasesActivity) getActivity()).drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ) {
            // Invalidates the options menu so the activity rebuilds its action bar items for the
            // closed state.
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                // Drawer events can arrive after the fragment is detached, when getActivity would
                // return null; they are ignored then.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (!isAdded()) {
                    return;
                }

                // The first open writes the learned flag once, so later launches do not auto-open
                // the drawer.
                if (!learnedDrawer) {
                    learnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!learnedDrawer && !restored) {
            this.drawerLayout.openDrawer(drawerView);
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            // Runs syncState after the current layout pass, once DrawerLayout has restored its
            // open or closed state, so the indicator matches it.
            @Override
            public void run() {
                ((FrasesActivity) getActivity()).drawerToggle.syncState();
            }
        });

        assert getActivity() != null;
        // Without this the toggle would not hear drawer slides, opens or closes, and the callbacks
        // defined above would never run.
        this.drawerLayout.setDrawerListener(((FrasesActivity) getActivity()).drawerToggle);
    }

    /**
     * Records and highlights the choice, closes the drawer and reports the position, skipping each
     * step whose target is not yet set up or already detached. The position is the raw row index,
     * so the callback must read it against the activity's index fields.
     */
    private void selectItem(int position) {
        selectedPosition = position;
        if (listView != null) {
            listView.setItemChecked(position, true);
        }
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onDrawerItemSelected(position);
        }
    }

    /**
     * Rows are built in this order: static entries 0 and 1, the category names when
     * mostrarCategorias, static entries 2 and 3, then the settings array when mostrarAjustes.
     * menu_izquierda_array must hold at least four entries. Also stores in the activity the counts
     * the adapter uses to work out row indices.
     */
    private String[] buildMenuItems(boolean mostrarCategorias, boolean mostrarAjustes) {

        // With three categories and both sections shown, rows 0 and 1 are static, rows 2 to 4 are
        // categories, rows 5 and 6 are static entries 2 and 3, and the settings entries follow
        // from row 7.
        List<String> textosMenu = new ArrayList<>();
        assert getActivity() != null;
        String[] staticMenu = getActivity().getResources().getStringArray(R.array.menu_izquierda_array);
        textosMenu.add(staticMenu[0]);
        textosMenu.add(staticMenu[1]);

        // The activity's categorias list is reloaded only when categories are shown; when
        // collapsed it keeps its previous list, which getView does not read because
        // numeroCategorias is then 0.
        if (mostrarCategorias) {
            ((FrasesActivity) getActivity()).categorias = menuDataLoader.getCategories();

            for (Categoria categoria : ((FrasesActivity) getActivity()).categorias) {
                textosMenu.add(categoria.texto);
            }
        }

        textosMenu.add(staticMenu[2]);
        textosMenu.add(staticMenu[3]);

        if (mostrarAjustes) {
            String[] textosAjustes = getActivity().getResources().getStringArray(R.array.menu_izquierda_array_ajustes);
            Collections.addAll(textosMenu, textosAjustes);
        }

        String[] items = textosMenu.toArray(new String[textosMenu.size()]);

        // categoriasDesplegadas mirrors whether the categories are expanded. numeroCategorias is 0
        // when they are collapsed, so the index arithmetic treats the section as empty.
        if (mostrarCategorias) {
            ((FrasesActivity) getActivity()).numeroCategorias = ((FrasesActivity) getActivity()).categorias.size();
            ((FrasesActivity) getActivity()).categoriasDesplegadas = true;
        } else {
            ((FrasesActivity) getActivity()).numeroCategorias = 0;
            ((FrasesActivity) getActivity()).categoriasDesplegadas = false;
        }

        // numeroOpciones counts the four static rows plus the categories, plus five more when
        // settings are shown, matching the five settings icon positions numeroOpciones - 5 to
        // numeroOpciones - 1. Three categories give 12 with settings and 7 without.
        if (mostrarAjustes) {
            ((FrasesActivity) getActivity()).numeroOpciones = ((FrasesActivity) getActivity()).numeroCategorias + 9;
            ((FrasesActivity) getActivity()).showExtraOptions = true;
        } else {
            ((FrasesActivity) getActivity()).numeroOpciones = ((FrasesActivity) getActivity()).numeroCategorias + 4;
            ((FrasesActivity) getActivity()).showExtraOptions = false;
        }
        return items;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onDrawerItemSelected(int position);
    }

    /**
     * Rebuilds through buildMenuItems, which refreshes the counts getView depends on, then swaps
     * in a new adapter and redraws the visible rows so each picks up the new indices.
     */
    private void refreshMenuAdapter() {
        assert getActivity() != null;
        NavigationDrawerFragment.MenuAdapter adapterMenu = new NavigationDrawerFragment.MenuAdapter(getActivity(),
                buildMenuItems(((FrasesActivity) getActivity()).mostrarCategorias, ((FrasesActivity) getActivity()).mostrarAjustes));
        listView.setAdapter(adapterMenu);
        adapterMenu.notifyDataSetChanged();
        listView.invalidateViews();
    }

    /**
     * Adapter with no row resource; getView inflates celda_menu_izquierda itself and picks icon
     * size, icon and arrow for each position from the activity's counts.
     */
    private class MenuAdapter extends ArrayAdapter<String> {

        private Context context;
        private String[] items;
        private LayoutInflater inflater;
        boolean itemClicked = false;

        public MenuAdapter(Context context, String[] items) {
            super(context, 0, items);

            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (rowView == null)
                rowView = inflater.inflate(R.layout.celda_menu_izquierda, parent, false);

            // Positions past the array end yield null, and such a row is returned without being
            // filled.
            String item = position < items.length ? items[position] : null;
            if (item != null) {
                // If the item exists in range, inflate it
                rowView = inflater.inflate(R.layout.celda_menu_izquierda, parent, false);

                assert rowView != null;

                // textoMenuEspacio is the indent spacer: blank for the main rows, a run of spaces
                // for nested ones.
                final TextView textoMenuEspacio = (TextView) rowView.findViewById(R.id.textoMenuEspacio);
                textoMenuEspacio.setText("");


                TextView textoMenu = (TextView) rowView.findViewById(R.id.textoMenu);
                final ImageView imagenMenu = (ImageView) rowView.findViewById(R.id.imagenMenu);
                final ImageButton imagenDesplegable = (ImageButton) rowView.findViewById(R.id.imagenDesplegable);

                assert getActivity() != null;
                // Derived indices are recomputed for every row from numeroOpciones. With three
                // categories and settings shown, 12 gives indiceTabTercero 5, indiceTabCuarto 6
                // and ultimoIndiceCategoria 4; without settings, 7 gives 5, 6 and 4 again, because
                // the settings rows sit after them.
                if (((FrasesActivity) getActivity()).showExtraOptions) {
                    ((FrasesActivity) getActivity()).indiceTabTercero = ((FrasesActivity) getActivity()).numeroOpciones - 7;
                    ((FrasesActivity) getActivity()).indiceTabCuarto = ((FrasesActivity) getActivity()).numeroOpciones - 6;
                    ((FrasesActivity) getActivity()).ultimoIndiceCategoria = ((FrasesActivity) getActivity()).numeroOpciones - 8;
                } else {
                    ((FrasesActivity) getActivity()).indiceTabTercero = ((FrasesActivity) getActivity()).numeroOpciones - 2;
                    ((FrasesActivity) getActivity()).indiceTabCuarto = ((FrasesActivity) getActivity()).numeroOpciones - 1;
                    ((FrasesActivity) getActivity()).ultimoIndiceCategoria = ((FrasesActivity) getActivity()).numeroOpciones - 3;
                }

                // Rows 0, 1, indiceTabTercero and indiceTabCuarto are the four static entries,
                // with 40dp icons and no indent. Only rows 1 and indiceTabCuarto, which head the
                // category and settings blocks, show the expand arrow.
                if (position == 0 || position == 1 || position == ((FrasesActivity) getActivity()).indiceTabTercero || position == ((FrasesActivity) getActivity()).indiceTabCuarto) {
                    // Las opciones principales usan una imagen de mayor tamaño
                    imagenMenu.getLayoutParams().height = (int) layoutUtils.dpToPx(40, getActivity());
                    imagenMenu.getLayoutParams().width = (int) layoutUtils.dpToPx(40, getActivity());
                    textoMenuEspacio.setText("");
                    // Sólo mostrar la imagen desplegable en las opciones que se pueden desplegar
                    if (position == 1 || position == ((FrasesActivity) getActivity()).indiceTabCuarto) {
                        imagenDesplegable.setVisibility(View.VISIBLE);
                    } else {
                        // Setting INVISIBLE then GONE leaves the arrow GONE, so it takes no space
                        // in the row.
                        imagenDesplegable.setVisibility(View.INVISIBLE);
                        imagenDesplegable.setVisibility(View.GONE);
                    }

                } else {
                    // El resto de opciones usan un tamaño menor para la imagen y contenido separado
                    imagenMenu.getLayoutParams().height = (int) layoutUtils.dpToPx(26, getActivity());
                    imagenMenu.getLayoutParams().width = (int) layoutUtils.dpToPx(26, getActivity());
                    // Indents nested category and settings rows beneath their header.
                    textoMenuEspacio.setText("         ");
                    // Ocultar la imagen desplegable
                    imagenDesplegable.setVisibility(View.INVISIBLE);
                    imagenDesplegable.setVisibility(View.GONE);
                }

                if (position == 0) {
                    imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tab_menu1));
                }

                // Categorias
                if (position == 1) {
                    imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tab_menu2));
                }

                // Categorias dinamicas
                if (((FrasesActivity) getActivity()).numeroCategorias > 0
                        && (position >= 2 && position <= ((FrasesActivity) getActivity()).ultimoIndiceCategoria)) {

                    // The numeroCategorias > 0 check keeps collapsed categories from being read.
                    // position - 2 maps row 2 to the first category, and ultimoIndiceCategoria
                    // works out to numeroCategorias + 1 in both modes, the last category row.
                    Categoria menuIzqItem = ((FrasesActivity) getActivity()).categorias.get(position - 2);
                    textoMenu.setText(menuIzqItem.texto);

                    Bitmap icono_categoria;
                    // A category without stored image bytes falls back to the app icon; the bitmap
                    // then gets a border background and is passed through cropCircle at 50 by 50.
                    if (menuIzqItem.image != null) {
                        icono_categoria = BitmapFactory.decodeStream(new ByteArrayInputStream(menuIzqItem.image));
                    } else {
                        icono_categoria = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.appicon);
                    }

                    imagenMenu.setBackgroundResource(R.drawable.imagen_borde_menu_izq);
                    imagenMenu.setImageBitmap(layoutUtils.cropCircle(icono_categoria, 50, 50));
                }

                if (position == ((FrasesActivity) getActivity()).indiceTabTercero) {
                    imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tab_menu3));
                }

                // Opción que despliega los ajustes
                if (position == ((FrasesActivity) getActivity()).indiceTabCuarto) {
                    imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tab_menu4));
                }

                // Ajustes
                if (((FrasesActivity) getActivity()).showExtraOptions) {
                    // Preferencias
                    if (position == ((FrasesActivity) getActivity()).numeroOpciones - 5) {
                        // Settings rows take the last five positions; with three categories that
                        // is rows 7 to 11.
                        imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icono_preferencias));
                    }

                    // Actualizaciones
                    if (position == ((FrasesActivity) getActivity()).numeroOpciones - 4) {
                        imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icono_actualizar));
                    }

                    // Acerca De
                    if (position == ((FrasesActivity) getActivity()).numeroOpciones - 3) {
                        imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icono_acerca));
                    }

                    // Compartir
                    if (position == ((FrasesActivity) getActivity()).numeroOpciones - 2) {
                        imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icono_compartir_ajustes));
                    }

                    // Calificar
                    if (position == ((FrasesActivity) getActivity()).numeroOpciones - 1) {
                        imagenMenu.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icono_calificar));
                    }
                }

                // Text comes from the row array for every row, so category rows end up with the
                // same categoria.texto set above.
                textoMenu.setText(item);

                // The listener is attached to every row but acts only for row 1 and
                // indiceTabCuarto, the rows where the arrow is visible; position is the index
                // captured for this row.
                imagenDesplegable.setOnClickListener(new ImageButton.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        itemClicked = true;

                        // Toggles the categories section. categoriasDesplegadas flips,
                        // mostrarAjustes keeps the settings section as it was, and
                        // refreshMenuAdapter rebuilds the rows and indices.
                        if (position == 1) {
                            // Para el item "Categorías" mostrar u ocultar
                            // las categorías dentro del menú
                            if (((FrasesActivity) getActivity()).categoriasDesplegadas) {
                                ((FrasesActivity) getActivity()).categoriasDesplegadas = false;
                                // Both branches reduce to mostrarCategorias = false and
                                // mostrarAjustes = showExtraOptions, so collapsing categories
                                // leaves the settings block as it was.
                                if (!((FrasesActivity) getActivity()).showExtraOptions) {
                                    ((FrasesActivity) getActivity()).mostrarCategorias = false;
                                    ((FrasesActivity) getActivity()).mostrarAjustes = false;
                                } else {
                                    ((FrasesActivity) getActivity()).mostrarCategorias = false;
                                    ((FrasesActivity) getActivity()).mostrarAjustes = true;
                                }
                            } else {
                                ((FrasesActivity) getActivity()).categoriasDesplegadas = true;
                                // Expanding likewise sets mostrarCategorias to true and
                                // mostrarAjustes to showExtraOptions.
                                if (!((FrasesActivity) getActivity()).showExtraOptions) {
                                    ((FrasesActivity) getActivity()).mostrarCategorias = true;
                                    ((FrasesActivity) getActivity()).mostrarAjustes = false;
                                } else {
                                    ((FrasesActivity) getActivity()).mostrarCategorias = true;
                                    ((FrasesActivity) getActivity()).mostrarAjustes = true;
                                }
                            }

                            // buildMenuItems then sets numeroCategorias to 0 or to the list size,
                            // shifting every index after the category block.
                            refreshMenuAdapter();
                        }

                        // Toggles the settings section the same way, keeping mostrarCategorias
                        // equal to whether the categories are expanded.
                        if (position == ((FrasesActivity) getActivity()).indiceTabCuarto) {
                            // Para este item mostrar u ocultar
                            // las opciones de ajustes dentro del menú
                            if (((FrasesActivity) getActivity()).showExtraOptions) {
                                ((FrasesActivity) getActivity()).showExtraOptions = false;
                                // mostrarCategorias is copied from categoriasDesplegadas in both
                                // branches; only showExtraOptions and mostrarAjustes change.
                                // Hiding settings with three categories moves numeroOpciones from
                                // 12 to 7.
                                if (((FrasesActivity) getActivity()).categoriasDesplegadas) {
                                    ((FrasesActivity) getActivity()).mostrarCategorias = true;
                                } else {
                                    ((FrasesActivity) getActivity()).mostrarCategorias = false;
                                }
                                ((FrasesActivity) getActivity()).mostrarAjustes = false;
                            } else {
                                ((FrasesActivity) getActivity()).showExtraOptions = true;
                                if (((FrasesActivity) getActivity()).categoriasDesplegadas) {
                                    ((FrasesActivity) getActivity()).mostrarCategorias = true;
                                } else {
                                    ((FrasesActivity) getActivity()).mostrarCategorias = false;
                                }
                                ((FrasesActivity) getActivity()).mostrarAjustes = true;
                            }

                            refreshMenuAdapter();
                        }
                    }
                });
                // A focusable button inside a list row would take focus and keep the ListView's
                // onItemClick from firing for that row.
                imagenDesplegable.setFocusable(false);
            }

            return rowView;
        }
    }
}
