/*
 * Robolectric tests that drive the stop-schedule section through InicioActivity the way a user
 * would: pick a date, optionally a stop number, then follow the screens the activity stacks. The
 * Pruebas helpers open drawer sections, wait for a condition, finish background tasks and idle the
 * main looper. Every check waits for the expected fragment before reading its views. One test
 * pushes the screens through awkward states and passes if nothing throws. The other compares what
 * is shown for a stop reached by number, by device position and by address with the server's
 * answers.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cta.android.app.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HorariosTest {

    /** Abre "Horarios por parada", pone la fecha y, si se da, el número de parada; pulsa el botón. */
    private static void consultar(InicioActivity inicio, int dia, String parada) {
        // Section 5 opens HorariosParadaFragment2. DatePicker months are zero-based, so 2 is the
        // third month.
        View v = Pruebas.seccion(inicio, 5).getView();
        ((DatePicker) v.findViewById(R.id.datePicker)).updateDate(2027, 2, dia);
        // With null the stop box stays unchecked, so the query goes by location and leads to
        // BusStopFragment instead of the departure list.
        if (parada != null) {
            v.findViewById(R.id.chk_separada).performClick();
            ((EditText) v.findViewById(R.id.txt_numparada)).setText(parada);
        }
        v.findViewById(R.id.btn_localiza_parada).performClick();
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private static View fila(View pantalla, int lista, int pos) {
        ListView l = (ListView) pantalla.findViewById(lista);
        // A null convertView makes the adapter build the row fresh, so any position can be read
        // even if the list never laid it out.
        return l.getAdapter().getView(pos, null, l);
    }

    private static GoogleMap mapa(Fragment f, int id) {
        // The map is a child fragment of the screen; getMap gives the map object directly for
        // marker checks.
        return ((MapFragment) f.getChildFragmentManager().findFragmentById(id)).getMap();
    }

    @Test
    public void dejarLasPantallasSinRedOConTareasPendientesNoRompeNada() {
        InicioActivity inicio = Pruebas.inicio(null);
        // Con permiso de ubicación, pero sin ninguna posición todavía
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        consultar(inicio, 15, null);
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof BusStopFragment);
        EditText direccion = Pruebas.actual(inicio).getView().findViewById(R.id.txt_ubicacion_manual);

        // Sin red, las sugerencias quedan vacías
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            direccion.setText("Calle Ur");
            Pruebas.acabarTareas();
        } finally {
            // Cleared in finally so the proxy settings cannot leak into later steps or tests, even
            // if something throws.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }

        // Una dirección que no se encuentra se avisa, sin buscar paradas en otro sitio
        direccion.setText("Calle Inexistente");
        // Lets the background work started by setText finish before OK is pressed, so the warning
        // comes from the finished lookup.
        Pruebas.acabarTareas();
        Pruebas.actual(inicio).getView().findViewById(R.id.btn_ok_manual).performClick();
        assertTrue(ShadowToast.showedToast("No se ha podido localizar la dirección indicada."));

        // Se deja el mapa con sugerencias pendientes; luego pasan los 15 s y llega una posición
        direccion.setText("Calle La Cá");
        // Back is pressed while suggestions are pending. The looper then runs 16 s, past the 15 s
        // mark, and a position arrives afterwards, so late callbacks reach a screen that is
        // already gone.
        inicio.onBackPressed();
        Pruebas.acabarTareas();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(43.5566);
        aqui.setLongitude(-5.8420);
        shadowOf((LocationManager) inicio.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(aqui);
        Pruebas.idle();

        // Se deja la lista de horarios mientras se piden las paradas de una salida
        consultar(inicio, 15, "1002");
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof HorariosParadaFragment);
        ListView salidas = Pruebas.actual(inicio).getView().findViewById(R.id.lsv_horarios);
        // Tapping the first departure starts the request for its stops; backing out at once leaves
        // that request running.
        salidas.performItemClick(fila(Pruebas.actual(inicio).getView(), R.id.lsv_horarios, 0), 0, 0);
        inicio.onBackPressed();
        Pruebas.acabarTareas();

        // Se gira el dispositivo con el mapa abierto
        consultar(inicio, 15, null);
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof BusStopFragment);
        // recreate rebuilds the activity and its fragments as a rotation would; idle lets the
        // restore finish.
        inicio.recreate();
        Pruebas.idle();
    }

    @Test
    public void horariosDeUnaParadaPorNumeroYPorElMapaYElTrayectoDeUnaSalida() {
        InicioActivity inicio = Pruebas.inicio(null);

        // Por número: parada 1002 el lunes 15/03/2027
        consultar(inicio, 15, "1002");
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof HorariosParadaFragment);
        View lista = Pruebas.actual(inicio).getView();
        assertEquals("Parada: 1002 Oviedo - Calle Uría", texto(lista, R.id.lbl_parada));
        // Fourteen departures for stop 1002 on that day, from the server's data.
        assertEquals(14, ((ListView) lista.findViewById(R.id.lsv_horarios)).getAdapter().getCount());
        View primera = fila(lista, R.id.lsv_horarios, 0);
        assertEquals("07:04", texto(primera, R.id.LblHorario));
        assertEquals("Línea: E1", texto(primera, R.id.LblSubTitulo));
        // Row 0 carries the traffic icon and row 1 the arrow, so the icon is chosen per row from
        // that departure's traffic value.
        assertEquals(R.drawable.ic_traffic_white_24dp,
                shadowOf(primera.findViewById(R.id.iconoTrafico).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_navigate_next_white_24dp, shadowOf(fila(lista, R.id.lsv_horarios, 1)
                .findViewById(R.id.iconoTrafico).getBackground()).getCreatedFromResId());

        // La salida de las 07:04 muestra su trayecto desde esa hora, con la parada elegida marcada
        ((ListView) lista.findViewById(R.id.lsv_horarios)).performItemClick(primera, 0, 0);
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof ResultadoHorariosFragment);
        Fragment trayecto = Pruebas.actual(inicio);
        String[][] esperado = {{"Oviedo - Estación de Autobuses", "07:00"}, {"Oviedo - Calle Uría", "07:04"},
                {"Lugones - Avenida de Oviedo", "07:12"}, {"Gijón - Plaza del Humedal", "07:35"},
                {"Gijón - Avenida de la Costa", "07:40"}};
        for (int i = 0; i < esperado.length; i++) {
            View p = fila(trayecto.getView(), R.id.listView_trayecto, i);
            assertEquals(esperado[i][0], texto(p, R.id.LblTitulo));
            assertEquals(esperado[i][1], texto(p, R.id.LblHorario));
            // Only row 1, the chosen stop, shows iconoMi. The rest are INVISIBLE rather than GONE,
            // so every row keeps the same layout.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, p.findViewById(R.id.iconoMi).getVisibility());
        }
        // Index 1 is the route's second stop; its title starts with that position, 2, before the
        // name.
        Marker uria = mapa(trayecto, R.id.map_trayecto).getMarkers().get(1);
        assertEquals("2: Oviedo - Calle Uría", uria.getTitle());
        assertEquals(43.3627, uria.getPosition().latitude, 1e-6);
        assertEquals(-5.8508, uria.getPosition().longitude, 1e-6);
        // Only the start of the notice shown over the route is checked.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Es posible que algunos destinos"));

        // Por el mapa: la posición del dispositivo está en Tabaza
        Pruebas.posicion(43.5566, -5.8420);
        consultar(inicio, 15, null);
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof BusStopFragment);
        GoogleMap mapa = mapa(Pruebas.actual(inicio), R.id.map);
        // Index 1 holds the stop nearest the position, titled as code, colon and name.
        Pruebas.esperar(() -> mapa.getMarkers().size() == 2);
        Marker tabaza = mapa.getMarkers().get(1);
        assertEquals("6001: Tabaza - Cruce", tabaza.getTitle());
        // Tapping the info window opens a confirmation; its positive button leads to that stop's
        // list.
        mapa.simulateInfoWindowClick(tabaza);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof HorariosParadaFragment);
        lista = Pruebas.actual(inicio).getView();
        assertEquals("Parada: 6001 Tabaza - Cruce", texto(lista, R.id.lbl_parada));
        assertEquals(4, ((ListView) lista.findViewById(R.id.lsv_horarios)).getAdapter().getCount());
        assertEquals("08:05", texto(fila(lista, R.id.lsv_horarios, 0), R.id.LblHorario));
        assertEquals("18:55", texto(fila(lista, R.id.lsv_horarios, 3), R.id.LblHorario));

        // Por una dirección elegida entre las sugerencias: las paradas junto a la Calle La Cámara (Avilés)
        consultar(inicio, 15, null);
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof BusStopFragment);
        View busqueda = Pruebas.actual(inicio).getView();
        GoogleMap mapaAviles = mapa(Pruebas.actual(inicio), R.id.map);
        // Both initial markers are awaited before searching, so the later count of 3 comes from
        // the address search, with its two stops at indexes 1 and 2.
        Pruebas.esperar(() -> mapaAviles.getMarkers().size() == 2);
        Pruebas.elegir(busqueda.findViewById(R.id.txt_ubicacion_manual), "Calle La Cá", "Calle La Cámara, Avilés, Asturias, España");
        busqueda.findViewById(R.id.btn_ok_manual).performClick();
        Pruebas.esperar(() -> mapaAviles.getMarkers().size() == 3);
        assertEquals("4001: Avilés - Estación de Autobuses", mapaAviles.getMarkers().get(1).getTitle());
        assertEquals("4002: Avilés - Parque del Muelle", mapaAviles.getMarkers().get(2).getTitle());

        // Tabaza no tiene salidas el domingo 14/03/2027
        consultar(inicio, 14, "6001");
        // Day 14 has no departures for stop 6001: the message is awaited and the query form stays
        // on top.
        Pruebas.esperar(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals("No hay horarios disponibles para el 14/03/2027 en ésta parada."));
        assertTrue(Pruebas.actual(inicio) instanceof HorariosParadaFragment2);
    }
}
