/*
 * Robolectric test of the zone fare calculator. LoadingActivity runs first, and InicioActivity
 * starts with the extras of the Intent it launches. pulsar long-presses the zone map at an image
 * pixel, elegir checks and accepts the zone dialog, first for origin and then for destination, and
 * resultado compares the subtitles of the result list. A last round pauses the background
 * calculation to press back before its answer arrives.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.cta.android.app.R;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZonasTest {

    @Test
    public void dosRutasPulsadasEnElMapaDanSusZonasYPrecios() {
        // Los municipios los siembra LoadingActivity al arrancar
        Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // A one-slot array, because the lambda can only write to a captured variable through an
        // object.
        Intent[] siguiente = new Intent[1];
        Pruebas.esperar(() -> (siguiente[0] = shadowOf(splash).getNextStartedActivity()) != null);
        InicioActivity inicio = Pruebas.inicio(siguiente[0].getExtras());

        // Mapa (670x560): 6x5 casillas de 100 px (zonas 1..30 por filas) desde (10,10), cada 110 px
        Fragment origen = Pruebas.seccion(inicio, 3);
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        // From the map layout: x 115 is 105 px after the 10 px edge, past the 100 px of column 0,
        // so no zone is hit.
        pulsar(origen, 115, 60);   // margen entre las zonas 1 y 2: nada
        assertSame(antes, ShadowAlertDialog.getLatestAlertDialog());
        assertSame(origen, Pruebas.actual(inicio));
        // x 610 gives 600 px, column 5 (600 = 5×110 + 50); y 170 gives 160 px, row 1; zone 1×6 + 5
        // + 1 = 12.
        pulsar(origen, 610, 170);   // zona 12
        elegir("ZONA ORIGEN: 12");
        pulsar(Pruebas.actual(inicio), 280, 60);   // zona 3
        elegir("ZONA DESTINO: 3");
        // The first two subtitles are the municipalities of the origin and destination zones.
        resultado(inicio, "Oviedo, Ribera de Arriba, Santo Adriano", "Carreño, Gijón", "3", "17.8 €", "47.25 €", "28.35€");

        // Column 5, row 4 (490 = 4×110 + 50): zone 4×6 + 6 = 30; the next press, y 390, is row 3,
        // zone 24.
        pulsar(Pruebas.seccion(inicio, 3), 610, 500);   // zona 30
        elegir("ZONA ORIGEN: 30");
        pulsar(Pruebas.actual(inicio), 610, 390);   // zona 24
        elegir("ZONA DESTINO: 24");
        resultado(inicio, "Peñamellera Alta, Peñamellera Baja, Ribadedeva",
                "San Martín de Oscos, Santa Eulalia de Oscos, Santirso de Abres, Taramundi, Vegadeo, Villanueva de Oscos",
                "10", "44.5 €", "99.0 €", "59.4€");

        // Atrás mientras se calculan las zonas: la respuesta llega sin la pantalla
        pulsar(Pruebas.seccion(inicio, 3), 610, 500);
        elegir("ZONA ORIGEN: 30");
        pulsar(Pruebas.actual(inicio), 610, 390);
        // AsyncTasks started from here on wait in this executor, so it must be set before the
        // destination is accepted.
        PausedExecutorService calculos = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(calculos);
        elegir("ZONA DESTINO: 24");
        inicio.onBackPressed();
        // The calculation runs only after back, and idle delivers its result to the main looper;
        // the origin screen must still be current.
        calculos.runAll();
        Pruebas.idle();
        assertTrue(Pruebas.actual(inicio) instanceof ZoneOriginFragment);
    }

    /** Pulsación larga en el píxel (x, y) de la imagen del mapa, como llega del dedo. */
    private static void pulsar(Fragment pantalla, int x, int y) {
        SubsamplingScaleImageView mapa = pantalla.getView().findViewById(R.id.mapazonas);
        // Robolectric no dibuja la ventana: se dibuja el mapa como en cada fotograma hasta que tiene la imagen
        Canvas lienzo = new Canvas(Bitmap.createBitmap(mapa.getWidth(), mapa.getHeight(), Bitmap.Config.ARGB_8888));
        // Each draw lets the map go on loading its image, so drawing is repeated until it has one.
        Pruebas.esperar(() -> {
            mapa.draw(lienzo);
            return mapa.isImageLoaded();
        });
        // Turns image pixels into view coordinates at the map's current scale.
        PointF p = mapa.sourceToViewCoord(x, y);
        long t = SystemClock.uptimeMillis();
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // 700 ms on the main looper is longer than the platform's long-press timeout, so the press
        // counts as long before the finger lifts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        mapa.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
        Pruebas.idle();
    }

    /** Acepta la zona que propone el diálogo (sus municipios se ven en el resultado). */
    private static void elegir(String titulo) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(titulo, shadowOf(dialogo).getTitle().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pruebas.idle();
    }

    private static void resultado(InicioActivity inicio, String... subtitulos) {
        // Only as many rows as subtitles given are compared.
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof ResultadoZonasFragment);
        ListView lista = Pruebas.actual(inicio).getView().findViewById(R.id.lsv_calculadora);
        for (int i = 0; i < subtitulos.length; i++) {
            TextView fila = lista.getAdapter().getView(i, null, lista).findViewById(R.id.LblSubTitulo);
            assertEquals(subtitulos[i], fila.getText().toString());
        }
    }
}
