/*
 * Base for the main-screen tests. Before each test it starts the stub servers through StartApp and
 * keeps the installed PhraseApiServer in api, and it stops them afterwards. Helpers find the
 * fragment in realtabcontent and read its list, either the pull-to-refresh phrase list or the
 * categories list. Every user action ends with step(), so the next check sees the result. Waits go
 * through until(), which polls for up to 20 s and fails with the current fragment, the bar text
 * and the rows.
 */
package com.veltavex.frases;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltavex.frases.ChistesPRO.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.PhraseApiServer;
import stubs.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Drives the main screen as a user does: tabs, list rows, search box, pull, drawer, Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScreenDriver {
    StubServer server;
    PhraseApiServer api;
    /**
     * Set by open(). Tests that launch again replace it.
     */
    FrasesActivity a;

    @Before
    public void startServers() throws Exception {
        server = StartApp.startServers();
        api = PhraseApiServer.installed;
    }

    @After
    public void stopServers() {
        server.stop();
    }

    /** Opens the app from the launcher and waits until the first sync's list is shown. */
    FrasesActivity open() {
        a = StartApp.launch(null);
        // Also returns on "Error", so the tests of a refused sync can open the app.
        until(() -> bar().contains("frases modificadas") || bar().contains("Error"));
        StartApp.settle();
        return a;
    }

    void until(BooleanSupplier condition) {
        // The condition is checked before each 50 ms idle. The assertion only fails once 20 s have
        // passed, and its message reports the screen state.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); StartApp.idleFor(a, 50))
            assertTrue("timed out at " + a.fragmentActual + " bar [" + bar() + "] rows " + rows(), System.currentTimeMillis() < end);
        // One more idle after the condition holds lets the callbacks it started run.
        StartApp.idleFor(a, 50);
    }

    /** Waits until the shown list is exactly these rows. */
    void shows(String... rows) {
        // The rows must match in both order and count.
        until(() -> rows().equals(Arrays.asList(rows)));
    }

    int syncs() {
        // The requests the stub server recorded on PATH for the comprobarModificaciones task.
        return server.received(PhraseApiServer.PATH, "comprobarModificaciones").size();
    }

    /** The loading bar's message (it stays in its view after the bar hides). */
    String bar() {
        return ((TextView) a.findViewById(R.id.textoPuntos)).getText().toString();
    }

    Fragment screen() {
        return a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    ListView list() {
        View v = screen().getView(), ptr = v == null ? null : v.findViewById(R.id.listaFrases);
        // Phrase screens hold listaFrases, and this returns its inner ListView. Category screens
        // hold listaCategorias. It returns null before the fragment has a view.
        return ptr != null ? ((PullToRefreshListView) ptr).getRefreshableView() : v == null ? null : (ListView) v.findViewById(R.id.listaCategorias);
    }

    /** The texts of the shown rows (phrases or categories), without the pull-to-refresh rows. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list() == null ? null : list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            // Null items are skipped. Phrases give their text and categories their texto.
            if (o != null)
                rows.add(o instanceof Frase ? ((Frase) o).text : ((Categoria) o).texto);
        }
        return rows;
    }

    View rowView(String text) {
        ListAdapter adapter = list().getAdapter();
        // Builds a fresh row view through the adapter, so it also works for rows that are not laid
        // out.
        return adapter.getView(position(text), null, list());
    }

    int position(String text) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            Object o = list().getAdapter().getItem(i);
            if (o != null && text.equals(o instanceof Frase ? ((Frase) o).text : ((Categoria) o).texto))
                return i;
        }
        throw new AssertionError("no row " + text + " in " + rows());
    }

    void tap(String row) {
        // Clicks by adapter position, as found by position().
        list().performItemClick(null, position(row), 0);
        step();
    }

    /** After a user's step: the looper runs, then until the tasks it started have ended. */
    void step() {
        StartApp.idleFor(a, 100);
        StartApp.settle();
    }

    void tab(int index) {
        a.tabHost.setCurrentTab(index);
        step();
    }

    void back() {
        a.onBackPressed();
        step();
    }

    void click(int viewId) {
        a.findViewById(viewId).performClick();
        step();
    }

    void search(String query) {
        ((SearchView) a.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        step();
    }

    /** A finger pulls the list down from its top and lets go. */
    void pull() {
        until(() -> list().getChildCount() > 0);
        View ptr = screen().getView().findViewById(R.id.listaFrases);
        // Starts 10 px from the top and moves down 600 px in 40 px steps before lifting, which is
        // far enough to trigger a refresh in these tests.
        for (int y = 0; y <= 600; y += 40)
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 10 + y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 610, 0));
    }

    boolean refreshing() {
        return ((PullToRefreshListView) screen().getView().findViewById(R.id.listaFrases)).isRefreshing();
    }

    ListView drawer() {
        return (ListView) a.findViewById(R.id.listaMenuIzquierda);
    }

    void drawerRow(String name) {
        ListView drawer = drawer();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (name.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, 0);
                step();
                return;
            }
        throw new AssertionError("no drawer row " + name);
    }

    void at(String fragmentActual, int tab, String... rows) {
        // With no rows given, only the fragment name and the tab are checked.
        if (rows.length > 0)
            shows(rows);
        until(() -> fragmentActual.equals(a.fragmentActual));
        assertEquals(tab, a.tabHost.getCurrentTab());
    }
}
