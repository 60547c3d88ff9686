/*
 * Checks how the app syncs phrases with the stub PhraseApiServer and lists them: the first sync,
 * later syncs after server edits and deletes, paging, refusal or unreachable servers, and asking
 * again for categories reported unfinished. syncs() counts comprobarModificaciones requests, and
 * bar() reads the "N frases modificadas" or "Error" message. Together they give the round trips a
 * sync took and the phrases it changed. Large category images are checked against the list screens
 * too.
 */
package com.veltavex.frases;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.veltavex.frases.ChistesPRO.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Random;
import java.util.stream.Stream;

import stubs.PhraseApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static stubs.PhraseApiServer.*;

public class PhraseSyncManagerTest extends ScreenDriver {
    /**
     * The Últimos rows after the first sync, newest first. The hidden phrase is not among them.
     * FrasesActivityTest reuses this list.
     */
    static final String[] NEWEST = {"Vive y deja vivir", "La vida es bella", "¿Qué es un chiste largo?", "Chiste para ver",
            "Chiste para escuchar", "Un chiste corto", "Amar es dar", "El amor todo lo puede"};

    @Test
    public void firstStartSyncsAndListsTheNewestPhrases() {
        open();
        // The phrase hidden on Android is stored (so it is not sent again) but neither counted nor listed.
        assertEquals("8 frases modificadas", bar());
        shows(NEWEST);
        PhraseDatabase db = new PhraseDatabase(a);
        assertTrue(db.phraseExists(PHRASE_HIDDEN));
        // Amor holds two stored phrases.
        assertEquals(2, db.getPhrasesByCategory(CAT_AMOR).size());
        // One row comes from a phrase with an image and one from a phrase without, so the image
        // view is shown on one and gone on the other.
        View withImage = rowView("Vive y deja vivir"), plain = rowView("La vida es bella");
        assertNotNull(((ImageView) withImage.findViewById(R.id.imagenFrase)).getDrawable());
        assertEquals(View.GONE, plain.findViewById(R.id.imagenFrase).getVisibility());
        // A freshly synced phrase shows the "new" mark, no favourite mark and no lit rating.
        assertEquals(View.VISIBLE, plain.findViewById(R.id.imagenNuevo).getVisibility());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.imagenFavorito).getVisibility());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.imagenVal1).getVisibility());
        // Favourite, rating and "seen" as the phrase screen stores them show on the row.
        db.setPhraseFavorite(db.getPhrase(301), 1);
        db.setPhraseRating(db.getPhrase(301), 3);
        db.setPhraseNew(301, 0);
        // Switching to another tab and back reloads the list from the database.
        tab(1);
        tab(0);
        shows(NEWEST);
        plain = rowView("La vida es bella");
        assertEquals(View.VISIBLE, plain.findViewById(R.id.imagenFavorito).getVisibility());
        // A rating of 3 lights imagenVal3.
        assertEquals(View.VISIBLE, plain.findViewById(R.id.imagenVal3).getVisibility());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.imagenNuevo).getVisibility());
    }

    @Test
    public void laterSyncsApplyExactlyWhatChanged() {
        open();
        int first = syncs();
        // A sync with nothing changed takes one request and reports 0.
        pull();
        until(() -> bar().equals("0 frases modificadas"));
        assertEquals(first + 1, syncs());
        shows(NEWEST);
        // Edits phrase 302, deletes Amor and adds category 4 with phrase 401 on the server.
        api.editPhrase(302, "Vive y deja vivir feliz");
        api.deleteCategory(CAT_AMOR);
        api.category(4, "Trabajo", null);
        api.phrase(401, 4, 0, "El trabajo dignifica", null);
        pull();
        // The edit to 302 and the new 401 give 2. The Amor phrases removed with their category are
        // not counted.
        until(() -> bar().equals("2 frases modificadas"));
        shows("El trabajo dignifica", "Vive y deja vivir feliz", "La vida es bella", "¿Qué es un chiste largo?",
                "Chiste para ver", "Chiste para escuchar", "Un chiste corto");
        // The hidden phrase stored by the first sync is also gone after this sync.
        assertFalse(new PhraseDatabase(a).phraseExists(PHRASE_HIDDEN));
        tab(1);
        // Trabajo falls between Humor and Vida in the sorted categories.
        shows("Humor", "Trabajo", "Vida");
    }

    @Test
    public void syncPagesWithLimiteAndDeletes() {
        api.pageSize = 3;
        open();
        // 9 phrases in pages of 3; the app asks again while a page comes back full.
        assertEquals("8 frases modificadas", bar());
        // Pages of 3 over 9 phrases come back full three times, so a fourth request returns empty:
        // 4 requests.
        assertEquals(4, syncs());
        shows(NEWEST);
        api.deletePhrase(PHRASE_PLAIN);
        api.deleteSubcategory(SUB_CORTOS);
        pull();
        until(() -> bar().equals("0 frases modificadas"));
        // Deleting "Amar es dar" and the Chistes cortos subcategory removes that phrase and both
        // Chistes cortos phrases from Últimos.
        shows("Vive y deja vivir", "La vida es bella", "¿Qué es un chiste largo?", "Chiste para ver", "El amor todo lo puede");
        tab(1);
        tap("Humor");
        shows("Chistes largos");
    }

    @Test
    public void refusedOrUnreachableSyncShowsTheError() throws Exception {
        api.refuse = true;
        open();
        assertEquals("Error", bar());
        // A refused sync leaves the list empty.
        shows();
        // The socket takes a free port and closes at the end of the block. frases.servers then
        // points at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("frases.servers", "http://127.0.0.1:" + closed.getLocalPort());
        }
        pull();
        // The spinner is on right after the pull, while the failing request runs.
        assertTrue(refreshing());
        until(() -> bar().equals("Error") && !refreshing());
    }

    @Test
    public void unfinishedCategoriesAndSubcategoriesAreAskedForAgain() {
        // At most 2 phrases of one category or subcategory a reply: Amor (4 phrases) comes unfinished,
        // ahead of Humor and Vida, which come finished.
        api.perItem = 2;
        api.phrase(104, CAT_AMOR, 0, "Quien ama espera", null);
        open();
        // The 8 earlier phrases plus "Quien ama espera" make 9.
        assertEquals("9 frases modificadas", bar());
        // One request brings Amor unfinished, and a second asks for the rest.
        assertEquals(2, syncs());
        shows(Stream.concat(Stream.of("Quien ama espera"), Stream.of(NEWEST)).toArray(String[]::new));
        // Chistes cortos (3 new) comes unfinished, ahead of Chistes largos (1 new), which comes finished.
        for (int id = 205; id <= 208; id++)
            api.phrase(id, CAT_HUMOR, id < 208 ? SUB_CORTOS : SUB_LARGOS, "Chiste " + id, null);
        pull();
        until(() -> bar().equals("4 frases modificadas"));
        // That pull took two more requests, for a total of 4.
        assertEquals(4, syncs());
        shows(Stream.concat(Stream.of("Chiste 208", "Chiste 207", "Chiste 206", "Chiste 205", "Quien ama espera"), Stream.of(NEWEST))
                .toArray(String[]::new));
    }

    @Test
    public void listsByCategoryWithLargeImagesShowEveryRow() {
        // Every category and subcategory image is over 1 MB, so each row needs its own 2 MB cursor window.
        for (PhraseApiServer.Item item : new PhraseApiServer.Item[]{api.categories.get(CAT_AMOR), api.categories.get(CAT_HUMOR),
                api.categories.get(CAT_VIDA), api.subcategories.get(SUB_CORTOS), api.subcategories.get(SUB_LARGOS)})
            item.img = photo(item.id);
        // "si" for both settings opens tab 0 and tab 2 on their category lists.
        RuntimeEnvironment.getApplication().getSharedPreferences("Ajustes", Context.MODE_PRIVATE).edit()
                .putString("ultimosPorCategorias", "si").putString("favoritosPorCategorias", "si").commit();
        open();
        at("Fragment_Categorias_Ultimos", 0, "Amor", "Humor", "Vida");
        tap("Humor");
        at("Fragment_Subcategorias_Ultimos", 0, "Chistes cortos", "Chistes largos");
        PhraseDatabase db = new PhraseDatabase(a);
        // These favourites fall in Amor, Chistes cortos and Chistes largos, so Amor and Humor list
        // and both subcategories show.
        for (int id : new int[]{PHRASE_PLAIN, 201, 204})
            db.setPhraseFavorite(db.getPhrase(id), 1);
        tab(2);
        at("Fragment_Categorias_Favoritos", 2, "Amor", "Humor");
        tap("Humor");
        at("Fragment_Subcategorias_Favoritos", 2, "Chistes cortos", "Chistes largos");
    }

    /** An opaque PNG of random pixels, which hardly compresses: 600 x 600 pixels keep it over 1 MB. */
    static byte[] photo(int seed) {
        int[] pixels = new int[600 * 600];
        Random random = new Random(seed);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000 | random.nextInt();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        Bitmap.createBitmap(pixels, 600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
