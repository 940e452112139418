/*
 * Robolectric tests of the card balance lookup started from InicioActivity. consultar fills and
 * submits the lookup form but never waits, so each check waits itself: filas until a
 * ResultadoSaldoFragment is current, then flattens its list into one string, and info reads the
 * label of that same result. toast covers the validation messages, and a card with no data is
 * checked through the latest alert dialog.
 */
package app.android.cta.com.cta;

import android.app.ProgressDialog;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaldoTest {

    @Test
    public void cadaTarjetaMuestraSuSaldo() {
        // Starts with no extras, unlike ZonasTest, which passes on those of the splash screen.
        InicioActivity inicio = Pruebas.inicio(null);

        // Atrás con la consulta en curso: su respuesta llega sin la pantalla y no la rompe
        consultar(inicio, 0, "1000000001", "");
        // Nothing waits before back, so the lookup is still pending as the form goes; the test
        // only goes on if that late answer breaks nothing.
        inicio.onBackPressed();

        consultar(inicio, 0, "1000000001", "");
        // Five rows: the subtitles of rows 0 to 3 each end in "|", and row 4 adds
        // "title=subtitle", here "Saldo disponible" and "7 viajes".
        assertEquals("1000000001|Bono 10|2|31/12/2030|Saldo disponible=7 viajes", filas(inicio));
        assertTrue(info(inicio).contains("14/03/2025"));

        consultar(inicio, 1, "1000000003", "87654321X");
        assertEquals("1000000003|Abono Joven TPA|1|31/01/2030|Ampliación=No", filas(inicio));
        // The other card expects another date, so the label follows the card looked up.
        assertTrue(info(inicio).contains("13/03/2025"));

        consultar(inicio, 0, "1000000099", "");
        // ProgressDialog extends AlertDialog, so while the lookup runs the latest dialog is the
        // progress one; once it is not, it is the answer's dialog.
        Pruebas.esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("No se han encontrado datos para esta tarjeta",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With no data the form stays on screen and no result opens.
        assertTrue(Pruebas.actual(inicio) instanceof ConsultaSaldoFragment);
    }

    @Test
    public void losCamposSeRevisanAntesDePreguntar() {
        InicioActivity inicio = Pruebas.inicio(null);
        consultar(inicio, 0, "", "");
        assertEquals("El campo tarjeta está vacío.", toast());
        consultar(inicio, 1, "1000000002", "12345678A");
        // Only the start is compared, since the toast text goes on after this sentence.
        assertTrue(toast().startsWith("El D.N.I/N.I.E no es correcto."));
        assertTrue(Pruebas.actual(inicio) instanceof ConsultaSaldoFragment);

        // Tarjeta nunca validada
        consultar(inicio, 0, "1000000004", "");
        // The date row reads "Sin validar" in place of a date.
        assertEquals("1000000004|Bono 10|1|Sin validar|Saldo disponible=10 viajes", filas(inicio));
    }

    /** Abre la consulta desde el menú, elige el tipo, rellena y acepta. */
    private static void consultar(InicioActivity inicio, int tipo, String tarjeta, String dni) {
        Fragment f = Pruebas.seccion(inicio, 1);
        ((Spinner) f.getView().findViewById(R.id.spinner666)).setSelection(tipo);
        // Lets the spinner's selection callback run on the main looper before the fields are
        // filled.
        Pruebas.idle();
        ((EditText) f.getView().findViewById(R.id.txt_tarjeta)).setText(tarjeta);
        ((EditText) f.getView().findViewById(R.id.txt_dni)).setText(dni);
        f.getView().findViewById(R.id.btn_aceptar).performClick();
    }

    /** Filas del resultado: subtítulos de las cuatro primeras y "título=subtítulo" de la última. */
    private static String filas(InicioActivity inicio) {
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof ResultadoSaldoFragment);
        ListView lista = Pruebas.actual(inicio).getView().findViewById(R.id.lsv_tarjeta);
        ListAdapter adaptador = lista.getAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adaptador.getCount(); i++) {
            // With a null convertView the adapter builds a new row, so rows need not be on screen.
            android.view.View fila = adaptador.getView(i, null, lista);
            String sub = ((TextView) fila.findViewById(R.id.LblSubTitulo)).getText().toString();
            sb.append(i == 4 ? ((TextView) fila.findViewById(R.id.LblTitulo)).getText() + "=" + sub : sub + "|");
        }
        return sb.toString();
    }

    private static String info(InicioActivity inicio) {
        return ((TextView) Pruebas.actual(inicio).getView().findViewById(R.id.lbl_info_datos)).getText().toString();
    }

    private static String toast() {
        // The message is read from the toast's own view, the TextView with R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
