/*
 * Tests the sales-point map section (drawer row 6). It covers filtering with the two checkboxes,
 * the markers placed from the stubbed service, the camera centred on the device position, and the
 * location-permission flow with its toast and second request. It also covers leaving before the
 * answers arrive. In that last test a paused executor holds the queries back until after the back
 * press. localizar opens the map and waits for markers; marcas flattens them to title|snippet text
 * for comparison.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.view.View;

import com.cta.android.app.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PuntosVentaTest {

    @Test
    public void localizaPuntosDeVentaYTotemsEnElMapa() {
        // The position is set before the activity is built, so the map can centre on it.
        Pruebas.posicion(43.5335, -5.6616);
        InicioActivity inicio = Pruebas.inicio(null);

        // Solo puntos de venta; sin nada marcado no se puede localizar
        View form = Pruebas.seccion(inicio, 6).getView();
        // Both boxes start checked. Unchecking both disables the button, and checking sales points
        // again leaves only them selected.
        form.findViewById(R.id.chk_totems).performClick();
        form.findViewById(R.id.chk_pvs).performClick();
        assertFalse(form.findViewById(R.id.btn_localiza_pv).isEnabled());
        form.findViewById(R.id.chk_pvs).performClick();
        GoogleMap mapa = localizar(inicio, form);
        // The four sales points, in marker order, as title|snippet.
        assertEquals("[Estanco La Escandalera|Plaza de la Escandalera 2, Oviedo, Taquillas ALSA Oviedo|Estación de Autobuses, Oviedo, "
                + "Kiosko El Humedal|Plaza del Humedal 1, Gijón, Estanco El Muelle|C/ La Cámara 10, Avilés]", marcas(mapa));
        // The camera target matches the position set above, within 1e-6.
        assertEquals(43.5335, mapa.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-5.6616, mapa.getCameraPosition().target.longitude, 1e-6);

        // Los dos
        form = Pruebas.seccion(inicio, 6).getView();
        mapa = localizar(inicio, form);
        // With both boxes checked there are 7 markers, and the last one is a totem.
        assertEquals(7, mapa.getMarkers().size());
        assertEquals("Tótem Estación de Autobuses de Avilés|Av. de los Telares, Avilés",
                mapa.getMarkers().get(6).getTitle() + "|" + mapa.getMarkers().get(6).getSnippet());

        // Girar el teléfono con el mapa abierto
        inicio.recreate();
        Pruebas.idle();
    }

    @Test
    public void sinPermisoDeUbicacionLaPantallaLoAvisa() {
        InicioActivity inicio = Pruebas.inicio(null);
        Pruebas.seccion(inicio, 6);
        // Without the permission, opening the section requests it with code 999.
        assertEquals(999, shadowOf(inicio).getLastRequestedPermission().requestCode);
        // El sistema contesta a la actividad, que lo pasa a la pantalla abierta
        inicio.onRequestPermissionsResult(999, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Son necesarios permisos de ubicación para funcionar correctamente", ShadowToast.getTextOfLatestToast());

        // Ya denegado una vez: al volver se explica y se pide otra vez
        ShadowActivity.PermissionsRequest pedido = shadowOf(inicio).getLastRequestedPermission();
        // With a rationale now requested, reopening the section shows the explanation toast and
        // asks again, which the new request object below proves.
        shadowOf(inicio.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // The toast is reset so that the one asserted below must be newly shown.
        ShadowToast.reset();
        Pruebas.seccion(inicio, 6);
        assertNotSame(pedido, shadowOf(inicio).getLastRequestedPermission());
        assertEquals("Son necesarios permisos de ubicación para funcionar correctamente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void salirAntesDeLaRespuestaVuelveAlFormulario() {
        InicioActivity inicio = Pruebas.inicio(null);
        PausedExecutorService consultas = new PausedExecutorService();
        // AsyncTasks queued from here on wait in this executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(consultas);
        Pruebas.seccion(inicio, 6).getView().findViewById(R.id.btn_localiza_pv).performClick();
        // Makes sure the map fragment has replaced the form before the back press.
        inicio.getFragmentManager().executePendingTransactions();
        // Atrás antes de que contesten el servicio y la ubicación
        inicio.onBackPressed();
        // The answers now arrive after leaving, and the form must still be the fragment in the
        // container.
        consultas.runAll();
        Pruebas.idle();
        assertTrue(Pruebas.actual(inicio) instanceof PuntosVentaFragment2);
    }

    private static GoogleMap localizar(InicioActivity inicio, View form) {
        form.findViewById(R.id.btn_localiza_pv).performClick();
        Pruebas.idle();
        Fragment pantalla = Pruebas.actual(inicio);
        // Markers are only added after the service and the location answer, hence the wait on a
        // non-empty marker list.
        GoogleMap mapa = ((MapFragment) pantalla.getChildFragmentManager().findFragmentById(R.id.map_pv)).getMap();
        Pruebas.esperar(() -> !mapa.getMarkers().isEmpty());
        return mapa;
    }

    private static String marcas(GoogleMap mapa) {
        List<String> l = new ArrayList<>();
        for (Marker m : mapa.getMarkers()) {
            l.add(m.getTitle() + "|" + m.getSnippet());
        }
        return l.toString();
    }
}
