/*
 * Robolectric tests of the saved cards screen, opened through action_tarjetas. guardar fills and
 * submits its form; borrar scrolls to a row, clicks it and confirms the AlertDialog that follows.
 * The first test then uses switch1 on the balance form to load the saved card and looks it up. The
 * second writes a row straight into the DB2 database through TarjetaDbHelper and expects the list
 * to show it.
 */
package app.android.cta.com.cta;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cta.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TarjetasTest {

    @Test
    public void guardarBorrarYUsarLaTarjetaEnElSaldo() {
        InicioActivity inicio = Pruebas.inicio(null);

        // Sin número no se guarda nada
        View gestion = abrir(inicio);
        // An empty number must bring a toast and leave the list with no rows.
        gestion.findViewById(R.id.btn_aceptar).performClick();
        TextView aviso = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("El campo tarjeta está vacío.", aviso.getText().toString());
        assertEquals(0, ((ListView) gestion.findViewById(R.id.lsv_tarjetas)).getCount());

        // If rows keep the order they were added in, the list goes: 1000000001; both; after
        // deleting row 0 only 1000000002; 1000000002 and 1000000004; deleting row 1 leaves
        // 1000000002, which the switch must then load.
        guardar(inicio, 0, "1000000001", "");
        guardar(inicio, 1, "1000000002", "12345678Z");
        borrar(inicio, 0);
        // Otra tarjeta tras el borrado, y se borra: la del abono sigue
        guardar(inicio, 0, "1000000004", "");
        borrar(inicio, 1);

        View saldo = Pruebas.seccion(inicio, 1).getView();
        // The switch fills the card field from the saved cards; idle lets that happen before the
        // field is read.
        saldo.findViewById(R.id.switch1).performClick();
        Pruebas.idle();
        assertEquals("1000000002", ((EditText) saldo.findViewById(R.id.txt_tarjeta)).getText().toString());
        saldo.findViewById(R.id.btn_aceptar).performClick();
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof ResultadoSaldoFragment);
        ListView filas = (ListView) Pruebas.actual(inicio).getView().findViewById(R.id.lsv_tarjeta);
        // The first three subtitles of the result: number, product name and "3".
        assertEquals("1000000002 Abono CTA 3", subtitulo(filas, 0) + " " + subtitulo(filas, 1) + " " + subtitulo(filas, 2));
    }

    @Test
    public void laTarjetaGuardadaEnLaVersionDeLaBdSigueEnLaLista() {
        InicioActivity inicio = Pruebas.inicio(null);
        // The row goes in through the helper at version 1, without using the form.
        new TarjetaDbHelper(inicio, "DB2", null, 1).getWritableDatabase()
                .execSQL("INSERT INTO tarjetas (_id, tipo, nombre, numero, dni) VALUES (0, 0, 'Tarjeta', '1000000001', '')");
        assertEquals(1, ((ListView) abrir(inicio).findViewById(R.id.lsv_tarjetas)).getCount());
    }

    /** Abre "Mis tarjetas" desde el menú de la portada. */
    private static View abrir(InicioActivity inicio) {
        inicio.findViewById(R.id.action_tarjetas).performClick();
        Pruebas.idle();
        // The cast throws if another screen is current, so abrir also checks which screen opened.
        return ((GestionTarjetasFragment) Pruebas.actual(inicio)).getView();
    }

    private static void guardar(InicioActivity inicio, int tipo, String numero, String dni) {
        View gestion = abrir(inicio);
        ((Spinner) gestion.findViewById(R.id.spinner666)).setSelection(tipo);
        Pruebas.idle();
        ((EditText) gestion.findViewById(R.id.txt_tarjeta)).setText(numero);
        ((EditText) gestion.findViewById(R.id.txt_dni)).setText(dni);
        gestion.findViewById(R.id.btn_aceptar).performClick();
        Pruebas.idle();
    }

    private static void borrar(InicioActivity inicio, int fila) {
        ListView lista = (ListView) abrir(inicio).findViewById(R.id.lsv_tarjetas);
        // La lista es corta: se desplaza hasta la fila
        lista.setSelection(fila);
        Pruebas.idle();
        // getChildAt counts only the rows on screen, so the adapter position minus the first
        // visible one gives the child: row 1 with row 0 first visible is child 1.
        lista.performItemClick(lista.getChildAt(fila - lista.getFirstVisiblePosition()), fila, lista.getItemIdAtPosition(fila));
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The item click asks for confirmation; the positive button deletes.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pruebas.idle();
    }

    private static String subtitulo(ListView filas, int fila) {
        return ((TextView) filas.getAdapter().getView(fila, null, filas).findViewById(R.id.LblSubTitulo)).getText().toString();
    }
}
