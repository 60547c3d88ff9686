/*
 * Drives FrasesActivity through ScreenDriver's helpers against the stub phrase API. After each
 * navigation, preference, search, pull-to-refresh, drawer or settings action, it checks the
 * current fragment name (fragmentActual), the current tab and the rows shown. Tab 0 holds the
 * Últimos lists, 1 the categories, 2 the favourites and 3 the settings. Every test starts with
 * open(), which launches the app and waits for the first sync. favourites() writes straight to the
 * local PhraseDatabase, so a list only shows the change after it reloads, for example on a tab
 * switch.
 */
package com.veltavex.frases;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.veltavex.frases.ChistesPRO.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import stubs.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FrasesActivityTest extends ScreenDriver {
    /**
     * The expected rows for the synced categories and for Humor's subcategories, in the order the
     * lists show them.
     */
    static final String[] CATEGORIES = {"Amor", "Humor", "Vida"}, SUBCATEGORIES = {"Chistes cortos", "Chistes largos"};
    /**
     * Shown as the only row when a favourites list is empty.
     */
    static final String NOTICE = "Todavía no hay frases en esta lista.";

    /**
     * Marks each id as a favourite directly in the database, and no list refreshes. In these
     * tests, 201 is "Un chiste corto" (Humor, Chistes cortos) and 302 is "Vive y deja vivir"
     * (Vida), as the favourites rows asserted below show.
     */
    void favourites(int... ids) {
        PhraseDatabase db = new PhraseDatabase(a);
        for (int id : ids)
            db.setPhraseFavorite(db.getPhrase(id), 1);
    }

    @Test
    public void categoriesSubcategoriesPhrasesAndBack() {
        open();
        tab(1);
        at("Fragment_Categorias", 1, CATEGORIES);
        // Humor has subcategories, so tapping it opens a subcategory list. Amor, tapped later,
        // opens its phrases directly.
        tap("Humor");
        at("Fragment_Subcategorias", 1, SUBCATEGORIES);
        tap("Chistes largos");
        at("Fragment_Ultimos_Subcategorias", 1, "¿Qué es un chiste largo?", "Chiste para ver");
        // The toolbar title on a subcategory's phrase list is "Frases".
        assertEquals("Frases", a.toolbarTitle.getText().toString());
        back();
        at("Fragment_Subcategorias", 1, SUBCATEGORIES);
        back();
        at("Fragment_Categorias", 1, CATEGORIES);
        tap("Amor");
        at("Fragment_Ultimos_Categorias", 1, "Amar es dar", "El amor todo lo puede");
        // Back goes up one level each time. At the categories root the activity is still open, and
        // only the next Back finishes it.
        back();
        at("Fragment_Categorias", 1, CATEGORIES);
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void preferencesSetListModesAndPushFrequency() {
        open();
        favourites(201, 302);
        tab(3);
        click(R.id.ll_editarPreferencias);
        at("Fragment_Ajustes_EditarPreferencias", 3);
        // These two radios switch tab 0 and tab 2 to their by-category modes, as the fragment
        // names checked below show.
        click(R.id.radioUltimosCategorias);
        click(R.id.radioFavoritosCategorias);
        click(R.id.radioPushDiario);
        // Waits until the stub API records the daily push frequency chosen by radioPushDiario.
        until(() -> api.users.containsValue("Diario"));
        // Latest by categories: tab 0 lists categories, then subcategories, then their newest phrases.
        tab(0);
        at("Fragment_Categorias_Ultimos", 0, CATEGORIES);
        tap("Humor");
        at("Fragment_Subcategorias_Ultimos", 0, SUBCATEGORIES);
        tap("Chistes cortos");
        at("Fragment_Ultimos_Subcategorias_Ultimos", 0, "Un chiste corto", "Chiste para escuchar");
        back();
        at("Fragment_Subcategorias_Ultimos", 0, SUBCATEGORIES);
        back();
        at("Fragment_Categorias_Ultimos", 0, CATEGORIES);
        // Favourites by categories: only categories and subcategories holding favourites.
        tab(2);
        // With favourites 201 and 302, only Humor and Vida are listed, because Amor holds none.
        at("Fragment_Categorias_Favoritos", 2, "Humor", "Vida");
        tap("Humor");
        at("Fragment_Subcategorias_Favoritos", 2, "Chistes cortos");
        tap("Chistes cortos");
        at("Fragment_Ultimos_Subcategorias_Favoritos", 2, "Un chiste corto");
        // Two Backs lead from the phrases through the subcategories back to the categories.
        back();
        back();
        // Vida has no subcategories, so its favourite phrases open directly.
        tap("Vida");
        at("Fragment_Ultimos_Categorias_Favoritos", 2, "Vive y deja vivir");
        back();
        at("Fragment_Categorias_Favoritos", 2, "Humor", "Vida");
    }

    @Test
    public void favouritesFlatWithTheNoticeWhenNone() {
        open();
        tab(2);
        at("Fragment_Ultimos_Favoritos", 2, NOTICE);
        // Tapping the notice row leaves the same fragment in place.
        tap(NOTICE);
        assertEquals("Fragment_Ultimos_Favoritos", a.fragmentActual);
        favourites(201, 302);
        // Leaving tab 2 and coming back reloads the favourites from the database, which now holds
        // 201 and 302.
        tab(0);
        tab(2);
        at("Fragment_Ultimos_Favoritos", 2, "Vive y deja vivir", "Un chiste corto");
        // Back at the favourites tab root finishes the activity.
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void favouritesTabGroupsByCategoryWhileItsSettingIsUnsaved() {
        open();
        favourites(201, 302);
        // With the favoritosPorCategorias key removed, the favourites tab still opens on
        // categories.
        a.getSharedPreferences("Ajustes", 0).edit().remove("favoritosPorCategorias").commit();
        tab(2);
        at("Fragment_Categorias_Favoritos", 2, "Humor", "Vida");
    }

    /** Opens a screen and types into its search box while the screen's first load is held back. */
    void searchWhileLoading(Runnable open, String query) {
        // A task waiting on the latch is queued on AsyncTask.SERIAL_EXECUTOR. Any AsyncTask the
        // screen starts queues behind it, so the first load cannot run until hold is released.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        try {
            open.run();
            // Gives the screen 300 ms to come up while its load is still held.
            StartApp.idleFor(a, 300);
            ((SearchView) a.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        } finally {
            // Released in finally, so a failing step never leaves the serial executor blocked for
            // later tests.
            hold.countDown();
        }
        // Lets the held load run, and then whatever it started.
        step();
    }

    @Test
    public void searchWhileAListIsStillLoading() {
        open();
        searchWhileLoading(() -> a.tabHost.setCurrentTab(1), "hu");
        // Once the held load ends, the list shows every category, not only those matching the
        // query typed during loading.
        at("Fragment_Categorias", 1, CATEGORIES);
        searchWhileLoading(() -> list().performItemClick(null, position("Humor"), 0), "largos");
        at("Fragment_Subcategorias", 1, SUBCATEGORIES);
    }

    @Test
    public void searchNarrowsEachListAndClearingRestoresIt() {
        open();
        // "VIDA" matches "La vida es bella", so matching ignores case. An empty query brings back
        // the whole NEWEST list.
        search("VIDA");
        shows("La vida es bella");
        search("");
        shows(PhraseSyncManagerTest.NEWEST);
        tab(1);
        search("hu");
        shows("Humor");
        search("");
        shows(CATEGORIES);
        tap("Humor");
        search("largos");
        shows("Chistes largos");
        search("");
        shows(SUBCATEGORIES);
    }

    @Test
    public void pullToRefreshAndAjustesActualizarSyncAgain() {
        open();
        tab(1);
        tap("Vida");
        at("Fragment_Ultimos_Categorias", 1, "Vive y deja vivir", "La vida es bella");
        // Sync requests counted before the pull. Each pull or update adds one request when nothing
        // pages.
        int before = syncs();
        // Changes phrase 301 on the stub server only, so just the next sync can bring the new
        // text.
        api.editPhrase(301, "La vida es muy bella");
        pull();
        // Waits both for a new sync request and for the refresh spinner to stop.
        until(() -> syncs() > before && !refreshing());
        // The reload shows the same list, and Back still leads to the categories.
        at("Fragment_Ultimos_Categorias", 1, "Vive y deja vivir", "La vida es muy bella");
        // The pull brought exactly one changed phrase, 301.
        assertEquals("1 frases modificadas", bar());
        back();
        at("Fragment_Categorias", 1, CATEGORIES);
        tab(3);
        click(R.id.ll_actualizar);
        // The Actualizar row in settings runs one more sync, which finds nothing new. That makes
        // two syncs since before, with a count of zero.
        until(() -> syncs() == before + 2 && bar().equals("0 frases modificadas"));
    }

    @Test
    public void backFromAPhraseReturnsToItsList() {
        open();
        // 102 is "Amar es dar", which the favourites tab shows at the end.
        favourites(102);
        tap("Amar es dar");
        // The phrase opens on the tab whose list it came from, here tab 0.
        at("Fragment_VisualizarFrase", 0);
        back();
        at("Fragment_Ultimos", 0, PhraseSyncManagerTest.NEWEST);
        tab(1);
        tap("Humor");
        tap("Chistes largos");
        tap("Chiste para ver");
        at("Fragment_VisualizarFrase", 1);
        back();
        at("Fragment_Ultimos_Subcategorias", 1, "¿Qué es un chiste largo?", "Chiste para ver");
        back();
        back();
        tap("Vida");
        tap("La vida es bella");
        back();
        at("Fragment_Ultimos_Categorias", 1, "Vive y deja vivir", "La vida es bella");
        tab(2);
        tap("Amar es dar");
        // Back from a phrase opened in the favourites tab returns to that flat list.
        back();
        at("Fragment_Ultimos_Favoritos", 2, "Amar es dar");
    }

    @Test
    public void drawerRowsOpenWhatTheyName() {
        open();
        a = StartApp.launch(null);   // a second start: the drawer lists the synced categories
        StartApp.settle();
        drawerRow("Vida");
        at("Fragment_Ultimos_Categorias", 1, "Vive y deja vivir", "La vida es bella");
        drawerRow("Humor");
        at("Fragment_Subcategorias", 1, SUBCATEGORIES);
        drawerRow("Favoritos");
        at("Fragment_Ultimos_Favoritos", 2, NOTICE);
        drawerRow("Categorías");
        at("Fragment_Categorias", 1, CATEGORIES);
        drawerRow("Acerca de");
        at("Fragment_Ajustes_AcercaDe", 3);
        back();
        at("Fragment_Ajustes", 3);
        drawerRow("Últimos");
        at("Fragment_Ultimos", 0, PhraseSyncManagerTest.NEWEST);
        drawerRow("Preferencias");
        at("Fragment_Ajustes_EditarPreferencias", 3);
        // Going from Ajustes to Últimos and back must still end on Fragment_Ajustes.
        drawerRow("Ajustes");
        drawerRow("Últimos");
        drawerRow("Ajustes");
        at("Fragment_Ajustes", 3);
        int before = syncs();
        drawerRow("Actualizar");
        // The drawer's Actualizar row runs exactly one sync.
        until(() -> syncs() == before + 1);
        drawerRow("Compartir");
        // Compartir starts a chooser, and Calificar starts an intent with a market: URI.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        drawerRow("Calificar");
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void drawerPositionsFollowTheOpenSections() {
        open();
        a = StartApp.launch(null);
        StartApp.settle();
        arrow("Categorías");   // categories folded: Favoritos is row 2
        // The drawer has four section rows. Amor, Humor and Vida add 3 under Categorías, and
        // Ajustes adds 5 (Preferencias, Actualizar, Compartir, Calificar, Acerca de). Folding
        // Categorías gives 4 + 5 = 9, folding both gives 4, and opening only Categorías gives 4 +
        // 3 = 7.
        assertEquals(9, drawer().getAdapter().getCount());
        drawerRow("Favoritos");
        at("Fragment_Ultimos_Favoritos", 2, NOTICE);
        arrow("Ajustes");      // settings folded too
        assertEquals(4, drawer().getAdapter().getCount());
        drawerRow("Ajustes");
        at("Fragment_Ajustes", 3);
        arrow("Categorías");   // categories open, settings folded
        assertEquals(7, drawer().getAdapter().getCount());
        drawerRow("Amor");
        at("Fragment_Ultimos_Categorias", 1, "Amar es dar", "El amor todo lo puede");
        drawerRow("Favoritos");
        at("Fragment_Ultimos_Favoritos", 2, NOTICE);
    }

    void arrow(String row) {
        // Idling before and after lets the drawer lay out its rows first and show the adapter
        // change afterwards.
        StartApp.idleFor(a, 100);
        // Looks only at child views that are laid out. Every row whose textoMenu matches gets its
        // fold arrow clicked.
        for (int i = 0; i < drawer().getChildCount(); i++) {
            View v = drawer().getChildAt(i);
            if (row.equals(((android.widget.TextView) v.findViewById(R.id.textoMenu)).getText().toString()))
                v.findViewById(R.id.imagenDesplegable).performClick();
        }
        StartApp.idleFor(a, 100);
    }

    @Test
    public void ajustesAboutRecommendRateAndBuy() {
        open();
        tab(3);
        click(R.id.ll_acercaDe);
        at("Fragment_Ajustes_AcercaDe", 3);
        String about = StartApp.visibleText(screen().getView());
        // The about screen shows the version and the last_update value stored in the "Ajustes"
        // preferences.
        assertTrue(about, about.contains("Versión 1.0"));
        assertTrue(about, about.contains(a.getSharedPreferences("Ajustes", 0).getString("last_update", "?")));
        back();
        click(R.id.ll_recomendar);
        // The chooser wraps an ACTION_SEND intent that carries the recommendation subject.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Te recomiendo la aplicación Frases", share.getStringExtra(Intent.EXTRA_SUBJECT));
        click(R.id.ll_calificar);
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
        // Buying: the store answers unpaid, the app comes back and the ads stay.
        SharedPreferences ajustes = a.getSharedPreferences("ajustes", 0);
        // Clears the lower-case "ajustes" preferences, where compradoNoPublicidad is checked, so
        // no purchase flag is left over.
        ajustes.edit().clear().commit();
        click(R.id.ll_comprar);
        // Buying finishes the main activity and starts the shop for a result.
        assertTrue(a.isFinishing());
        Intent buy = shadowOf(a).getNextStartedActivityForResult().intent;
        // Builds the shop from the intent that was started. It finishes at once and starts
        // FrasesActivity again.
        ComprasInApp shop = Robolectric.buildActivity(ComprasInApp.class, buy).setup().get();
        assertTrue(shop.isFinishing());
        assertEquals(FrasesActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
        assertNull(ajustes.getString("compradoNoPublicidad", null));
    }

    @Test
    public void ratePromptAfterThirtyOpensUntilNever() {
        SharedPreferences ajustes = RuntimeEnvironment.getApplication().getSharedPreferences("Ajustes", 0);
        // With the counter at 29, the launch inside open() shows no prompt, and the launch after
        // it does.
        ajustes.edit().putInt("mostrarCalificarContador", 29).commit();   // 29 opens so far
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a = StartApp.launch(null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The neutral button is the choice that stops the prompt for good, per the test's name.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Even with the counter well past the threshold, the next launch shows no new dialog. The
        // latest dialog is still the old one, now closed.
        ajustes.edit().putInt("mostrarCalificarContador", 40).commit();
        a = StartApp.launch(null);
        assertFalse(prompt.isShowing());
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
