/*
 * Exercises the origin and destination screen (drawer row 4) with three kinds of origin: typed and
 * picked from suggestions, taken from the device position, and two letters long. Each one reaches
 * a result list whose rows calcular reads in order. A fake maps package is installed so that the
 * continue button's intent resolves to it. The last case leaves the screen while suggestions are
 * still pending, and the queued tasks are then run to completion.
 */
package app.android.cta.com.cta;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cta.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LlegaDestinoTest {

    @Test
    public void rutaEscritaYDesdeLaPosicionDanSusMunicipiosZonasYPrecios() {
        InicioActivity inicio = Pruebas.inicio(null);
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // The route intent checked below targets this package by name, so a package with that name
        // must be installed.
        shadowOf(inicio.getPackageManager()).installPackage(maps);

        // Ruta escrita, con sugerencias; sin destino, el aviso de la app
        Pruebas.seccion(inicio, 4);
        Pruebas.elegir(inicio.findViewById(R.id.txt_origen), "Calle Ur", "Calle Uría, Oviedo, Asturias, España");
        inicio.findViewById(R.id.btn_mapa).performClick();
        // With only the origin filled in, the map button shows the app's custom toast instead of
        // computing.
        assertTrue(ShadowToast.showedCustomToast("El destino está vacío.", R.id.text));
        // Rows come in this order: origin municipality, destination municipality, zone count, then
        // three prices.
        assertEquals(Arrays.asList("Oviedo", "Gijón", "3", "17.8 €", "47.25 €", "28.35€"), calcular(inicio, "Gijón"));

        inicio.findViewById(R.id.btn_continuar_zonas).performClick();
        Intent ruta = shadowOf(inicio).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", ruta.getComponent().getPackageName());
        // The date parameter changes from run to run, so only the prefix with both coordinates is
        // compared.
        assertTrue(ruta.getDataString(), ruta.getDataString().startsWith(
                "http://maps.google.com/maps?saddr=43.3623,-5.8504&daddr=43.5322,-5.6611&date="));

        // Origen en la posición del dispositivo (Pola de Siero), desde el menú
        Pruebas.posicion(43.3925, -5.6617);
        Pruebas.seccion(inicio, 4);
        ArrayList<View> gps = new ArrayList<>();
        // The "Mi ubicación" entry is found by its visible text; the first match is clicked.
        inicio.getWindow().getDecorView().findViewsWithText(gps, "Mi ubicación", View.FIND_VIEWS_WITH_TEXT);
        gps.get(0).performClick();
        TextView origenGps = inicio.findViewById(R.id.txt_origen);
        // The origin is filled in asynchronously, as "latitude,longitude" of the position fixed
        // above.
        Pruebas.esperar(() -> origenGps.getText().length() > 0);
        assertEquals("43.3925,-5.6617", origenGps.getText().toString());
        assertEquals(Arrays.asList("Siero", "Oviedo", "2", "13.9 €", "37.5 €", "22.5€"), calcular(inicio, "Oviedo"));

        // Un origen de dos letras
        Pruebas.seccion(inicio, 4);
        ((TextView) inicio.findViewById(R.id.txt_origen)).setText("Ov");
        // Only the municipalities are compared: a two-letter origin still resolves to Oviedo.
        assertEquals(Arrays.asList("Oviedo", "Gijón"), calcular(inicio, "Gijón").subList(0, 2));

        // Sugerencias que llegan con la pantalla ya dejada
        Pruebas.seccion(inicio, 4);
        ((TextView) inicio.findViewById(R.id.txt_origen)).setText("Calle Ur");
        // Leaving right after typing leaves suggestion lookups queued. acabarTareas lets them
        // finish with the fragment gone, so any exception they raise there fails the test.
        inicio.onBackPressed();
        Pruebas.acabarTareas();
    }

    /** Escribe el destino, pulsa el mapa y lee las filas de la pantalla de resultado. */
    private static List<String> calcular(InicioActivity inicio, String destino) {
        ((TextView) inicio.findViewById(R.id.txt_destino)).setText(destino);
        inicio.findViewById(R.id.btn_mapa).performClick();
        // Polls until the container holds the result fragment.
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof ResultadoLlegaDestinoFragment);
        // Que acaben también las sugerencias pendientes (van en la misma cola de tareas)
        Pruebas.acabarTareas();
        ListView filas = inicio.findViewById(R.id.lsv_zonas);
        List<String> valores = new ArrayList<>();
        for (int i = 0; i < filas.getCount(); i++) {
            // Rows are built from the adapter rather than from visible children, so rows
            // off-screen are read too.
            View fila = filas.getAdapter().getView(i, null, filas);
            valores.add(((TextView) fila.findViewById(R.id.LblSubTitulo)).getText().toString());
        }
        return valores;
    }
}
