/*
 * Drives app startup and the home screen under Robolectric. The splash activity is built, the test
 * polls until it launches the next activity, and that intent's extras go to Pruebas.inicio, so the
 * home screen opens as it does at launch. One test checks the news list against the stubbed
 * servers, the browser intent from a card and the municipality table. Another stops the service
 * and expects the empty-news label. The third walks every drawer entry and then the back key.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cta.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Servidores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /** Lo que hace la app al arrancar: el splash carga municipios y noticias y abre la portada. */
    private static InicioActivity arrancar() {
        // setup() runs create, start and resume, so the splash starts its loading here. It only
        // starts the next activity after that work ends, which is why the line below polls.
        Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent[] siguiente = new Intent[1];
        // The one-slot array lets the lambda keep the intent it found. Each poll also idles the
        // main looper, so background results get delivered.
        Pruebas.esperar(() -> (siguiente[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(InicioActivity.class.getName(), siguiente[0].getComponent().getClassName());
        return Pruebas.inicio(siguiente[0].getExtras());
    }

    @Test
    public void arrancaConLasNoticiasDelServicioYAbreLaNoticiaPulsada() {
        Servidores.arrancar();
        InicioActivity inicio = arrancar();

        RecyclerView lista = (RecyclerView) inicio.findViewById(R.id.lista_noticias);
        // Three items means the stubbed news answer was parsed. The first card shows id 3, which
        // the click below must carry into the URL.
        assertEquals(3, lista.getAdapter().getItemCount());
        View tarjeta = lista.getChildAt(0);
        assertTrue(((TextView) tarjeta.findViewById(R.id.titulo)).getText().length() > 0);
        assertEquals("3", ((TextView) tarjeta.findViewById(R.id.idNoticia)).getText().toString());

        tarjeta.findViewById(R.id.btn_url).performClick();
        Intent navegador = shadowOf(inicio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        // The trailing "&" makes 3 a whole parameter value rather than a prefix of a longer id.
        assertTrue(navegador.getDataString().contains("identificador=3&"));

        // Los municipios quedan en la BD una sola vez
        MunicipioDbHelper municipios = new MunicipioDbHelper(inicio, "DB", null, Integer.parseInt(inicio.getString(R.string.versionBD)));
        // Exactly 78 rows: loading in the splash and then opening the home screen must not insert
        // the municipalities twice.
        assertEquals(78, android.database.DatabaseUtils.queryNumEntries(municipios.getReadableDatabase(), "municipios"));
    }

    @Test
    public void sinServicioLaPortadaSeAbreSinNoticias() {
        Servidores.pararServicio();
        try {
            InicioActivity inicio = arrancar();
            assertEquals(View.VISIBLE, inicio.findViewById(R.id.lbl_sin_noticias).getVisibility());
            assertEquals(View.GONE, inicio.findViewById(R.id.lista_noticias).getVisibility());
        } finally {
            // Restarting in finally keeps later tests from inheriting a stopped service, even when
            // an assertion above fails.
            Servidores.arrancar();
        }
    }

    @Test
    public void cadaEntradaDelMenuAbreSuPantallaYAtrasVuelveALaPortada() {
        // Null extras open the home screen with SIN_NOTICIAS, so no news loading takes part.
        InicioActivity inicio = Pruebas.inicio(null);
        Class<?>[] pantallas = {ConsultaSaldoFragment.class, RecargaTarjetaFragment.class, ZoneOriginFragment.class,
                LlegaDestinoFragment.class, HorariosParadaFragment2.class, PuntosVentaFragment2.class,
                IncidenciaInicioFragment.class};
        for (int i = 0; i < pantallas.length; i++) {
            // Drawer row i + 1 must open pantallas[i], and every section hides the home layout.
            Fragment f = Pruebas.seccion(inicio, i + 1);
            assertTrue(f + " en " + (i + 1), pantallas[i].isInstance(f));
            assertEquals(View.GONE, inicio.findViewById(R.id.inicio).getVisibility());
        }
        // La tecla atrás de la sección vuelve a la portada, con su título
        Pruebas.actual(inicio).getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Pruebas.idle();
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.inicio).getVisibility());
        assertEquals(inicio.getString(R.string.title_section1), inicio.getSupportActionBar().getTitle());
    }
}
