/*
 * Walks the top-up flow from the drawer (row 2). Step 1 takes card type, number and ID; step 2
 * takes zones, trips and e-mail; step 3 is the terms; step 4 is the payment WebView. The test
 * checks prices and the signed POST sent to the Redsys gateway. A WebView shadow records postUrl,
 * so pagar can split the body, then URL-decode and Base64-decode the merchant parameters for the
 * caller to search for the amount in cents. The test also presses back while requests are in
 * flight and feeds a malformed payment answer through onCondicionesAceptadas.
 */
package app.android.cta.com.cta;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cta.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecargaTest.WebViewQueGuardaElPost.class)
public class RecargaTest {

    /** ShadowWebView no guarda postUrl: esta sombra solo lo apunta (la pasarela del banco no se rehace). */
    @Implements(WebView.class)
    public static class WebViewQueGuardaElPost extends ShadowWebView {
        /**
         * The last URL and body given to postUrl; both stay null until the page posts.
         */
        String url;
        byte[] datos;

        @Implementation
        protected void postUrl(String url, byte[] datos) {
            this.url = url;
            this.datos = datos;
        }
    }

    @Test
    public void recargaDeBonoYDeAbonoLleganALaPasarelaConElPrecioDeSusZonas() throws Exception {
        InicioActivity inicio = Pruebas.inicio(null);

        // Atrás con la tarjeta validándose: su respuesta llega sin la pantalla y no la rompe
        Fragment paso1 = Pruebas.seccion(inicio, 2);
        ((EditText) paso1.getView().findViewById(R.id.txt_tarjeta)).setText("1000000001");
        paso1.getView().findViewById(R.id.btn_siguiente).performClick();
        // Back right after validation starts, so its answer arrives with no fragment showing.
        inicio.onBackPressed();

        // Bono 10 con 2 zonas, 20 viajes: 2 x 13,90 (PRECIOS, abono 1, 2 zonas); antes, un e-mail mal escrito
        Fragment recarga = tarjeta(inicio, 0, "1000000001", "");
        // Trips index 1 selects 20 trips: 2 × 13.90 = 27.80, shown with a decimal comma.
        elegir(recarga, R.id.spinnerViajes, 1);
        assertEquals("27,8 €", texto(recarga, R.id.lbl_precio));
        ((EditText) recarga.getView().findViewById(R.id.txt_email)).setText("ana@correo");
        // This address is rejected with a toast, and the flow stays on RecargaFragment.
        recarga.getView().findViewById(R.id.btn_siguiente).performClick();
        Pruebas.idle();
        assertEquals("El e-mail no es correcto.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertTrue(Pruebas.actual(inicio) instanceof RecargaFragment);
        // Atrás con el pago iniciándose: tampoco la rompe
        ((EditText) recarga.getView().findViewById(R.id.txt_email)).setText("ana@correo.es");
        recarga.getView().findViewById(R.id.btn_siguiente).performClick();
        Pruebas.idle();
        Fragment condiciones = Pruebas.actual(inicio);
        ((CheckBox) condiciones.getView().findViewById(R.id.chk_acepta_condiciones)).performClick();
        condiciones.getView().findViewById(R.id.btn_siguiente).performClick();
        // Back right after the terms step's button, while the payment is starting.
        inicio.onBackPressed();
        String parametros = pagar(inicio, recarga, "Bono 10: 1000000001", "Recarga: 20 viajes de 2 zonas");
        // The amount is sent in cents: 27.80 € becomes "2780".
        assertTrue(parametros, parametros.contains("\"DS_MERCHANT_AMOUNT\":\"2780\""));

        // Abono CTA de 3 zonas: 47,25 (PRECIOS, abono 2, 3 zonas)
        recarga = tarjeta(inicio, 1, "1000000002", "12345678Z");
        assertEquals("47,25 €", texto(recarga, R.id.lbl_precio));
        parametros = pagar(inicio, recarga, "Abono CTA: 1000000002", "Recarga: Un mes de validez para 3 zonas");
        assertTrue(parametros, parametros.contains("\"DS_MERCHANT_AMOUNT\":\"4725\""));

        // Una respuesta de pago sin sus tres partes se dice: no se queda conectando
        Bundle datos = new Bundle();
        datos.putString("RESPUESTA", "ERROR_TARJETA");
        datos.putString("ZONAS", "1");
        datos.putString("VIAJES", "10");
        inicio.onCondicionesAceptadas(datos);
        Pruebas.idle();
        assertEquals(View.GONE, Pruebas.actual(inicio).getView().findViewById(R.id.progressBar).getVisibility());
        assertTrue(texto(Pruebas.actual(inicio), R.id.lbl_conectando).startsWith("Disculpa las molestias"));
    }

    /** Paso 1 desde el menú: tipo, tarjeta y DNI; deja el paso 2 con las zonas que tiene la tarjeta. */
    private static Fragment tarjeta(InicioActivity inicio, int tipo, String numero, String dni) {
        Fragment paso1 = Pruebas.seccion(inicio, 2);
        // Spinners are chosen by index; the helper idles so their selection listeners run.
        elegir(paso1, R.id.spinner666, tipo);
        ((EditText) paso1.getView().findViewById(R.id.txt_tarjeta)).setText(numero);
        ((EditText) paso1.getView().findViewById(R.id.txt_dni)).setText(dni);
        paso1.getView().findViewById(R.id.btn_siguiente).performClick();
        // Card validation is asynchronous, so the test waits for step 2 to replace step 1.
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof RecargaFragment);
        Fragment recarga = Pruebas.actual(inicio);
        elegir(recarga, R.id.spinnerZonas, tipo == 0 ? 1 : 2);
        return recarga;
    }

    /** Pasos 2 a 4: e-mail, condiciones y el POST del WebView; devuelve Ds_MerchantParameters descifrado. */
    private static String pagar(InicioActivity inicio, Fragment recarga, String tarjeta, String carga) throws Exception {
        ((EditText) recarga.getView().findViewById(R.id.txt_email)).setText("ana@correo.es");
        recarga.getView().findViewById(R.id.btn_siguiente).performClick();
        Pruebas.idle();
        Fragment condiciones = Pruebas.actual(inicio);
        View siguiente = condiciones.getView().findViewById(R.id.btn_siguiente);
        // Next stays disabled until the terms box is checked.
        assertFalse(siguiente.isEnabled());
        ((CheckBox) condiciones.getView().findViewById(R.id.chk_acepta_condiciones)).performClick();
        siguiente.performClick();
        Pruebas.esperar(() -> Pruebas.actual(inicio) instanceof PagoTpvFragment);
        Fragment pago = Pruebas.actual(inicio);
        assertEquals(tarjeta, texto(pago, R.id.lbl_tarjeta));
        assertEquals(carga, texto(pago, R.id.lbl_carga));
        WebViewQueGuardaElPost web = Shadow.extract(pago.getView().findViewById(R.id.webView));
        assertEquals("https://sis.redsys.es/sis/realizarPago", web.url);
        // The body is form-encoded in a fixed order: signature version, merchant parameters,
        // signature. The index checks below rely on that order.
        String[] campos = new String(web.datos, StandardCharsets.UTF_8).split("&");
        assertEquals("Ds_SignatureVersion=HMAC_SHA256_V1", campos[0]);
        // 13 is the length of "Ds_Signature=", so a non-empty signature must follow it.
        assertTrue(campos[2].startsWith("Ds_Signature=") && campos[2].length() > 13);
        // The parameters value is URL-encoded Base64; decoding both layers gives the text the
        // caller searches for DS_MERCHANT_AMOUNT.
        String valor = URLDecoder.decode(campos[1].substring("Ds_MerchantParameters=".length()), "UTF-8");
        return new String(Base64.getDecoder().decode(valor), StandardCharsets.UTF_8);
    }

    private static void elegir(Fragment f, int id, int posicion) {
        ((Spinner) f.getView().findViewById(id)).setSelection(posicion);
        // Idling lets the spinner's posted selection callback run, so dependent fields such as the
        // price update.
        Pruebas.idle();
    }

    private static String texto(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
