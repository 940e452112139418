/*
 * Shared harness for the tests. It starts the stub servers, builds InicioActivity with the extras
 * LoadingActivity would pass, drives the drawer and autocomplete fields, fixes a GPS position, and
 * synchronises with background work. Everything UI-related runs on Robolectric's main looper, so
 * each helper idles it after acting. esperar polls in real time while idling, because AsyncTask
 * work runs on real threads and posts its results back to that looper. acabarTareas relies on
 * AsyncTask.SERIAL_EXECUTOR running tasks one after another in order.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cta.android.app.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import stubs.Servidores;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lo que comparten las pruebas: los servidores sustitutos, la pantalla principal como la abre
 * LoadingActivity, el menú lateral y la espera de las tareas en segundo plano.
 */
final class Pruebas {

    private Pruebas() {
    }

    /** InicioActivity con los extras que le pasa LoadingActivity (sin noticias si es null). */
    static InicioActivity inicio(Bundle extras) {
        // Every test that goes through here starts the servers, so a test that stopped them
        // earlier gets them back.
        Servidores.arrancar();
        // El menú lateral ya se conoce: no se abre solo al empezar
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("navigation_drawer_learned", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InicioActivity.class);
        if (extras == null) {
            // With no extras, the marker "SI" opens the screen without news; extras that are given
            // replace it.
            intent.putExtra("SIN_NOTICIAS", "SI");
        } else {
            intent.putExtras(extras);
        }
        InicioActivity actividad = Robolectric.buildActivity(InicioActivity.class, intent).setup().get();
        // Runs anything posted from onCreate or onResume before the activity is returned.
        idle();
        return actividad;
    }

    /** El dispositivo, con permiso de ubicación, está en ese punto. */
    static void posicion(double latitud, double longitud) {
        // Both permissions are granted before the position is set, so a check for either one
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(latitud);
        aqui.setLongitude(longitud);
        aqui.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
    }

    /** Escribe en el campo y elige entre sus sugerencias la que tiene ese texto, que queda en el campo. */
    static void elegir(AutoCompleteTextView campo, String escrito, String sugerencia) {
        campo.requestFocus();
        campo.setText(escrito);
        // The adapter only appears once the background suggestion lookup has answered.
        esperar(() -> campo.getAdapter() != null);
        campo.showDropDown();
        ListAdapter escritas = campo.getAdapter();
        ListView lista = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        for (int i = 0; i < lista.getCount(); i++) {
            if (lista.getItemAtPosition(i).toString().equals(sugerencia)) {
                // Every matching row is clicked; if none matches, the assertion below fails.
                lista.performItemClick(null, i, i);
            }
        }
        assertEquals(sugerencia, campo.getText().toString());
        // Llegan también las sugerencias del texto elegido: ninguna queda pendiente al salir
        esperar(() -> campo.getAdapter() != escritas);
    }

    /** Pulsa la fila del menú lateral y devuelve la pantalla que queda en el contenedor. */
    static Fragment seccion(InicioActivity actividad, int posicion) {
        // The drawer fragment's root view is expected to be the ListView itself.
        ListView menu = (ListView) actividad.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // getChildAt gives the row view at that position, which relies on every row being laid
        // out.
        menu.performItemClick(menu.getChildAt(posicion), posicion, posicion);
        idle();
        return actual(actividad);
    }

    static Fragment actual(InicioActivity actividad) {
        return actividad.getFragmentManager().findFragmentById(R.id.container);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Deja acabar las tareas en segundo plano lanzadas y las que lancen ellas al acabar (van en una misma cola). */
    static void acabarTareas() {
        // Two rounds. The first marker task waits for the tasks queued now. Tasks those start when
        // they finish go to the back of the queue, and the second marker waits for them.
        for (int i = 0; i < 2; i++) {
            FutureTask<Void> fin = new FutureTask<>(() -> null);
            // The serial executor runs one task at a time, in order, so once this empty task is
            // done every task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(fin);
            esperar(fin::isDone);
            // Idling delivers onPostExecute, which is where follow-up tasks can be queued.
            idle();
        }
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición (tareas en segundo plano). */
    static void esperar(BooleanSupplier condicion) {
        // 20-second deadline: on timeout the test fails with an AssertionError instead of hanging.
        long fin = System.currentTimeMillis() + 20000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("No llegó a tiempo");
            }
            try {
                // The sleep gives background threads time to run; idle then processes whatever
                // they posted.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
