/*
 * Last step of the online recharge. It shows the card, title and recharge summary, then splits the
 * payment string from the previous step into three signed fields. Those fields are posted as a
 * form to the card payment page inside a WebView. A progress bar and a "connecting" label stay
 * until a page finishes loading; if the string cannot be split, the label shows an error instead.
 * onCreate reads the arguments, and onViewCreated uses them after onCreateView has found the
 * views.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cta.android.app.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PagoTpvFragment extends Fragment {


  private Bundle arguments;
  private PagoListener listener;
  private SeekBar seekBar;
  private TextView lblConectando;
  private TextView lblCarga;
  private TextView lblTarjeta;
  private WebView webView;
  private ProgressBar progressBar;
  private String tarjeta;
  private String tipoTitulo;
  private String viajes;
  private String zonas;
  private String respuesta;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      arguments = getArguments();
      respuesta = arguments.getString("RESPUESTA");
      tarjeta = arguments.getString("TARJETA");
      viajes = arguments.getString("VIAJES");
      zonas = arguments.getString("ZONAS");
      // For the youth pass the label is fixed, and TIPO_TITULO is not read.
      if(arguments.getBoolean("ABONO_JOVEN")){
        tipoTitulo = "Abono CTA Joven";
      } else{
        tipoTitulo = arguments.getString("TIPO_TITULO");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(
            R.layout.fragment_form_recarga_online_tpv, container, false);

    if (rootView != null) {
      webView = (WebView) rootView.findViewById(R.id.webView);
      seekBar = (SeekBar) rootView.findViewById(R.id.sbBar);
      lblCarga = (TextView) rootView.findViewById(R.id.lbl_carga);
      lblTarjeta = (TextView) rootView.findViewById(R.id.lbl_tarjeta);
      lblConectando = (TextView) rootView.findViewById(R.id.lbl_conectando);
      progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
      // Lets scripts run in the page that postUrl loads.
      webView.getSettings().setJavaScriptEnabled(true);
    }

    // Consuming every touch keeps the step bar read-only.
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // Swaps the loading views for the WebView whenever a page finishes; later pages just repeat
    // the same visibility changes.
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        lblConectando.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
      }
    });

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  public interface PagoListener {
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    String zona = " zona";
    // zonas and viajes arrive as numeric strings; "1" gives "zona", while "2" or more gives
    // "zonas".
    if(Integer.parseInt(zonas) > 1){
      zona = " zonas";
    }

    // One trip means a month of validity, since RecargaFragment sends VIAJES "1" for non-trip
    // titles; e.g. viajes "10" and zonas "2" give "10 viajes de 2 zonas".
    String textoCarga = "Un mes de validez para " + zonas + zona;
    if(Integer.parseInt(viajes) > 1){
      textoCarga = viajes + " viajes de " + zonas + zona;
    }

    lblTarjeta.setText(tipoTitulo + ": " + tarjeta);
    lblCarga.setText("Recarga: " + textoCarga);
    //cargar contenido url
    try {
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
      // RESPUESTA must hold three "&"-separated parts in the order version, parameters, signature;
      // each value is cut at a fixed offset, not found by searching.
      String[] parts = respuesta.split("&");
      String versionFirma = parts[0].substring(20); // texto después de "="
      String parametrosComercio = parts[1].substring(22); // texto después de "="
      String firma = parts[2].substring(13); // texto después de "="

      nameValuePairs.add(new BasicNameValuePair("Ds_SignatureVersion", versionFirma));
      nameValuePairs.add(new BasicNameValuePair("Ds_MerchantParameters", parametrosComercio));
      nameValuePairs.add(new BasicNameValuePair("Ds_Signature", firma));
      // The three pairs are URL-encoded as UTF-8 and sent as the body of a POST, so the WebView
      // opens the payment page with the signed request already in place.
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
      webView.postUrl("https://sis.redsys.es/sis/realizarPago", EntityUtils.toByteArray(entity));
    } catch (Exception e) {
      // Respuesta sin sus tres partes: se avisa en lugar de quedarse conectando
      progressBar.setVisibility(View.GONE);
      lblConectando.setText("Disculpa las molestias, no ha sido posible inicializar el pago on-line. Inténtalo de nuevo más tarde.");
    }
  }
}
