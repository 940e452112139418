/*
 * Robolectric tests for the incident section, drawer position 7, driven through the screens
 * InicioActivity stacks. Galeria is registered under the media authority and answers every query
 * with one row whose DATA column holds a chosen path. The gallery pick therefore resolves to a
 * real file or to none. Tests choose bono or abono, fill the forms, attach images through the
 * gallery or camera intents, and check each field the server recorded through
 * Servidores.incidencias(). The helpers idle the main looper after every click, so dialogs and
 * stacked fragments exist before the next step looks for them.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cta.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import stubs.Servidores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncidenciasTest {

    /** La galería: la fila de la foto elegida con su ruta en la columna DATA, que es lo que lee la app. */
    public static class Galeria extends ContentProvider {
        /**
         * Static, so a test can set it before setupContentProvider creates the instance; null
         * makes the DATA column null.
         */
        static String ruta;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
            // Every query gets the same single row, whatever the uri or projection, so any picked
            // image resolves to ruta.
            MatrixCursor fila = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            fila.addRow(new Object[] {ruta});
            return fila;
        }

        // La app solo la consulta
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void unBonoConViajesDeMenosYUnAbonoRobadoSeRegistranConSuNumero() throws Exception {
        InicioActivity inicio = Pruebas.inicio(null);
        // A real 40×30 PNG in the cache directory, so the app reads and encodes an actual file.
        File png = new File(inicio.getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Galeria.ruta = png.getAbsolutePath();
        Robolectric.setupContentProvider(Galeria.class, "media");
        // The count before the test, so only entries added here are checked; earlier tests may
        // have registered some.
        int antes = Servidores.incidencias().size();

        // Bono 10 al que le faltan viajes: descontó más de uno al validar en ALSA
        pulsar(Pruebas.seccion(inicio, 7), R.id.opt_bono, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.opt_faltan_viajes, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.opt_desconto_viaje, R.id.opt_alsa, R.id.btn_aceptar);
        Fragment detalles = Pruebas.actual(inicio);
        pulsar(detalles, R.id.btn_fecha);
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Zero-based month; this date and the 8:05 time come back later as 17/03/2027 and 08:05 in
        // the recorded fields.
        fecha.updateDate(2027, 2, 17);
        fecha.getButton(Dialog.BUTTON_POSITIVE).performClick();
        pulsar(detalles, R.id.btn_hora);
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(8, 5);
        hora.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Marcado, desmarcado y marcado otra vez: sin billete adjunto no deja seguir
        pulsar(detalles, R.id.chk_billete, R.id.chk_billete, R.id.chk_billete, R.id.btn_aceptar);
        // The toast uses a custom layout, so its text is read through the text view inside it.
        assertEquals("Debes adjuntarnos la imagen del billete expedido",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        adjuntarDeLaGaleria(inicio, detalles, R.id.btn_adjuntar_billete);
        assertEquals("Gracias por adjuntarnos el billete", texto(detalles, R.id.txt_billete_a));
        pulsar(detalles, R.id.btn_aceptar);

        // Datos personales con un DNI de letra equivocada: el formulario lo para
        Fragment datos = Pruebas.actual(inicio);
        // The DNI letter fails the form's check, so nothing may reach the server and the count
        // stays at antes.
        rellenar(datos, "12345678A", "1000000001");
        pulsar(datos, R.id.chk_autorizacion, R.id.btn_aceptar);
        assertTrue(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText()
                .toString().startsWith("El D.N.I/N.I.E/Pasaporte no es correcto."));
        assertEquals(antes, Servidores.incidencias().size());
        // Only the DNI is corrected; the other fields keep what rellenar wrote.
        escribir(datos, R.id.txt_dni, "12345678Z");
        pulsar(datos, R.id.btn_aceptar);
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof ResultadoIncidenciaFragment);
        String numeroBono = texto(Pruebas.actual(inicio), R.id.txt_num_gestion);
        assertEquals("Ana García López,", texto(Pruebas.actual(inicio), R.id.txt_nombre_f));
        // La primera vez ofrece guardar los datos personales para la próxima
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if ("GUARDAR DATOS PERSONALES".equals(String.valueOf(shadowOf(d).getTitle()))) {
                ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
            }
        }

        // Abono robado, sin número de tarjeta: el servicio lo busca por el DNI guardado
        pulsar(Pruebas.seccion(inicio, 7), R.id.opt_abono, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.opt_robada, R.id.btn_aceptar);
        Fragment perdida = Pruebas.actual(inicio);
        adjuntarDeLaGaleria(inicio, perdida, R.id.btn_adjuntar_doca);
        assertEquals("Documento adjuntado", texto(perdida, R.id.txt_doc_a));
        pulsar(perdida, R.id.btn_aceptar);
        datos = Pruebas.actual(inicio);
        assertEquals("12345678Z", texto(datos, R.id.txt_dni));
        pulsar(datos, R.id.chk_autorizacion, R.id.btn_aceptar);
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof ResultadoIncidenciaFragment);
        String numeroAbono = texto(Pruebas.actual(inicio), R.id.txt_num_gestion);

        // Entries are in registration order: antes is the bono and antes + 1 the abono.
        List<Map<String, String>> registradas = Servidores.incidencias();
        assertEquals(antes + 2, registradas.size());
        Map<String, String> bono = registradas.get(antes);
        // The result screen shows the server's idSolicitud prefixed with #.
        assertEquals("#" + bono.get("idSolicitud"), numeroBono);
        // Fields are joined with | to compare them in one assertion. In the abono line the empty
        // segment is its tarjeta field, sent empty.
        assertEquals("Faltan viajes en el bono|DESCONTÓ MÁS DE UN VIAJE AL VALIDAR|ALSA|17/03/2027|08:05|true|1000000001",
                String.join("|", bono.get("tipoIncidencia"), bono.get("tipoSubIncidencia"),
                        bono.get("operadorSubIncidencia"), bono.get("fecha"), bono.get("hora"),
                        bono.get("pagoBillete"), bono.get("tarjeta")));
        // The attached ticket image is checked only by the start of its encoded text.
        assertTrue(bono.get("billete").startsWith("iVBOR"));
        Map<String, String> abono = registradas.get(antes + 1);
        assertEquals("#" + abono.get("idSolicitud"), numeroAbono);
        assertEquals("Sustracción del abono||12345678Z|1000000002", String.join("|", abono.get("tipoIncidencia"),
                abono.get("tarjeta"), abono.get("dni"), abono.get("tarjetaAsociada")));
        assertTrue(abono.get("doca").startsWith("iVBOR"));
    }

    @Test
    public void siElServicioNoConoceLaTarjetaLoAvisaYSeQuedaEnElFormulario() {
        InicioActivity inicio = Pruebas.inicio(null);
        pulsar(Pruebas.seccion(inicio, 7), R.id.opt_bono, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.opt_fuera_zona, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.btn_aceptar);
        Fragment datos = Pruebas.actual(inicio);
        // A card number the server does not know: the alert is awaited and the form must stay on
        // top.
        rellenar(datos, "12345678Z", "1000000099");
        pulsar(datos, R.id.chk_autorizacion, R.id.btn_aceptar);
        Pruebas.esperar(() -> "La tarjeta introducida no es correcta".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(Pruebas.actual(inicio) instanceof DatosPersonalesFragment);
    }

    /** Una imagen de la galería sin fichero (en la nube) no se adjunta y se avisa. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unaImagenSinFicheroSeAvisaYNoSeAdjunta() {
        InicioActivity inicio = Pruebas.inicio(null);
        // A null path means the picked image has no file to read.
        Galeria.ruta = null;
        Robolectric.setupContentProvider(Galeria.class, "media");
        Fragment perdida = perdida(inicio);
        adjuntarDeLaGaleria(inicio, perdida, R.id.btn_adjuntar_doca);
        assertEquals("No se pudo leer la imagen", ShadowToast.getTextOfLatestToast());
        Fragment detalles = detalles(inicio);
        adjuntarDeLaGaleria(inicio, detalles, R.id.btn_adjuntar_billete);
        assertEquals("No se pudo leer la imagen", ShadowToast.getTextOfLatestToast());
        // After the failed attach, the ticket field in the arguments stays an empty string.
        assertEquals("", ((IncidenciaVO) detalles.getArguments().getParcelable("IncidenciaVO")).getBillete());
    }

    /** La cámara guarda la foto del documento en los ficheros de la app, no en el almacenamiento compartido. */
    @Test
    public void laFotoDelDocumentoNoVaAlAlmacenamientoCompartido() throws Exception {
        InicioActivity inicio = Pruebas.inicio(null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Fragment perdida = perdida(inicio);
        // Returns the file the camera intent named; it must lie under the app's external files
        // directory.
        File foto = adjuntarDeLaCamara(inicio, perdida, R.id.btn_adjuntar_doca, png.toByteArray());
        assertTrue(foto.getPath(), foto.getPath().startsWith(inicio.getExternalFilesDir(null).getPath()));
        assertEquals("Documento adjuntado", texto(perdida, R.id.txt_doc_a));
        // The photo file must be gone once it has been attached.
        assertTrue(!foto.exists());
    }

    /** Salir de los datos personales con el registro en curso no rompe la app. */
    @Test
    public void salirConElRegistroEnCursoNoRompeLaApp() {
        InicioActivity inicio = Pruebas.inicio(null);
        int antes = Servidores.incidencias().size();
        pulsar(Pruebas.seccion(inicio, 7), R.id.opt_bono, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.opt_fuera_zona, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.btn_aceptar);
        Fragment datos = Pruebas.actual(inicio);
        rellenar(datos, "12345678Z", "1000000001");
        ((CheckBox) datos.getView().findViewById(R.id.chk_autorizacion)).setChecked(true);
        // The paused executor holds the AsyncTask, so the registration only runs at runAll, after
        // the section change.
        PausedExecutorService registro = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(registro);
        datos.getView().findViewById(R.id.btn_aceptar).performClick();
        // Se cambia de sección antes de que conteste el servicio
        Pruebas.seccion(inicio, 1);
        // The request still completes and is recorded. Its dialog must end up closed, and the new
        // section must stay on top.
        registro.runAll();
        Pruebas.idle();
        assertTrue(Servidores.incidencias().size() > antes);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Pruebas.actual(inicio) instanceof ConsultaSaldoFragment);
    }

    /**
     * Reaches the stolen-abono form, which has a document to attach.
     */
    private static Fragment perdida(InicioActivity inicio) {
        pulsar(Pruebas.seccion(inicio, 7), R.id.opt_abono, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.opt_robada, R.id.btn_aceptar);
        return Pruebas.actual(inicio);
    }

    /**
     * Reaches the details form with the ticket box checked, ready to attach a ticket.
     */
    private static Fragment detalles(InicioActivity inicio) {
        pulsar(Pruebas.seccion(inicio, 7), R.id.opt_bono, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.opt_faltan_viajes, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.opt_desconto_viaje, R.id.opt_alsa, R.id.btn_aceptar);
        pulsar(Pruebas.actual(inicio), R.id.chk_billete);
        return Pruebas.actual(inicio);
    }

    /** "Adjuntar" → "Cámara": la cámara guarda la foto donde se le pide. Devuelve ese fichero. */
    private static File adjuntarDeLaCamara(Activity actividad, Fragment pantalla, int boton, byte[] foto) throws Exception {
        pulsar(pantalla, boton);
        // In the attach dialog the negative button is the camera and the positive one the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Pruebas.idle();
        ShadowActivity.IntentForResult camara = shadowOf(actividad).getNextStartedActivityForResult();
        // The app names the target file through EXTRA_OUTPUT; the test writes the bytes there as
        // the camera would.
        File fichero = new File(((Uri) camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(fichero)) {
            out.write(foto);
        }
        // The result data is null, so the app must read the file it named itself.
        shadowOf(actividad).receiveResult(camara.intent, Activity.RESULT_OK, null);
        Pruebas.idle();
        return fichero;
    }

    private static void pulsar(Fragment pantalla, int... vistas) {
        for (int vista : vistas) {
            pantalla.getView().findViewById(vista).performClick();
            // Idles after every click so dialogs, toasts and fragment transactions settle before
            // the next view is looked up.
            Pruebas.idle();
        }
    }

    private static void escribir(Fragment pantalla, int vista, String texto) {
        ((TextView) pantalla.getView().findViewById(vista)).setText(texto);
    }

    /** Los datos personales de Ana, con el DNI y la tarjeta dados. */
    private static void rellenar(Fragment datos, String dni, String tarjeta) {
        // vistas and textos are parallel arrays: the same index pairs each field with its value.
        int[] vistas = {R.id.txt_nombre, R.id.txt_apellido1, R.id.txt_apellido2, R.id.txt_dni, R.id.txt_direccion,
                R.id.txt_localidad, R.id.txt_provincia, R.id.txt_cp, R.id.txt_telefono1, R.id.txt_email, R.id.txt_tarjeta};
        String[] textos = {"Ana", "García", "López", dni, "Calle Uría 1", "Oviedo", "Asturias", "33003", "985000000",
                "ana@example.com", tarjeta};
        for (int i = 0; i < vistas.length; i++) {
            escribir(datos, vistas[i], textos[i]);
        }
    }

    private static String texto(Fragment pantalla, int vista) {
        return ((TextView) pantalla.getView().findViewById(vista)).getText().toString();
    }

    /** "Adjuntar" → "Galería", y la galería devuelve la foto. */
    private static void adjuntarDeLaGaleria(Activity actividad, Fragment pantalla, int boton) {
        pulsar(pantalla, boton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Pruebas.idle();
        ShadowActivity.IntentForResult galeria = shadowOf(actividad).getNextStartedActivityForResult();
        // The app must have asked for ACTION_PICK; the returned media uri makes its query reach
        // Galeria.
        assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
        shadowOf(actividad).receiveResult(galeria.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Pruebas.idle();
    }

    /** Cada propiedad que cuenta la incidencia va en la petición con su propio nombre. */
    @Test
    public void cadaPropiedadDeLaIncidenciaTieneSuNombre() {
        IncidenciaVO incidencia = new IncidenciaVO();
        java.util.Set<String> nombres = new java.util.HashSet<>();
        // Each index below getPropertyCount must give a distinct non-null name. HashSet.add
        // returns false on a duplicate, which fails the assert.
        for (int i = 0; i < incidencia.getPropertyCount(); i++) {
            // A fresh PropertyInfo per index, so a name left unset is not carried over from the
            // previous property.
            org.ksoap2.serialization.PropertyInfo info = new org.ksoap2.serialization.PropertyInfo();
            incidencia.getPropertyInfo(i, null, info);
            assertTrue("propiedad " + i, info.name != null && nombres.add(info.name));
        }
    }
}
