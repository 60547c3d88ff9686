/*
 * Launches FrasesActivity against the stub servers and, without waiting for a sync, checks the
 * main screen's frame: the default tab, the four tab tags, the navigation drawer fragment and
 * layout, the visible loading bar and the tab labels on show.
 */
package com.veltavex.frases;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TabHost;

import com.veltavex.frases.ChistesPRO.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StartApp;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer servers;

    @After
    public void stopServers() {
        // The servers may not have started if the test failed before assigning them.
        if (servers != null)
            servers.stop();
    }

    @Test
    public void launcherOpensMainScreenWithTabsDrawerAndLoadingBar() throws Exception {
        servers = StartApp.startServers();
        FrasesActivity main = StartApp.launch(null);

        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals("tabÚltimos", tabs.getCurrentTabTag());
        String[] names = {"Últimos", "Categorías", "Favoritos", "Ajustes"};
        // Going from the last tab to the first means each setCurrentTab changes tab, starting from
        // tab 0: 3, 2, 1, then 0.
        for (int i = names.length - 1; i >= 0; i--) {
            tabs.setCurrentTab(i);
            assertEquals("tab" + names[i], tabs.getCurrentTabTag());
        }
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        // The first resume starts a sync, which shows the loading bar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fr_barraCarga).getVisibility());
        // Collects the text of every visible view, to find the tab labels.
        String text = StartApp.visibleText(main.getWindow().getDecorView());
        assertTrue(text, text.contains("Últimos") && text.contains("Categorías") && text.contains("Favoritos") && text.contains("Ajustes"));
    }
}
