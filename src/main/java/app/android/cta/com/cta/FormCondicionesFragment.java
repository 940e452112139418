/*
 * Shows the conditions step of an online recharge. It reads the card, zones, trips, e-mail and
 * title type from its arguments and keeps the next button disabled until the required check boxes
 * are ticked. It then runs a background SOAP request that asks the server to start the payment. A
 * zone change adds a second required check box and an explanatory text. A usable answer goes, with
 * the recharge details, to the host activity through CondicionesListener; otherwise an alert shows
 * the message collected by the task.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cta.android.app.R;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class FormCondicionesFragment extends Fragment
  implements View.OnClickListener {

  private Bundle arguments;
  private CondicionesListener listener;
  private Button btnSiguiente;
  private SeekBar seekBar;
  private CheckBox chkCondiciones;
  private CheckBox chkTotem;
  private ProgressDialog progressDialog;
  private TextView txtCambioZonas;
  private LinearLayout cambioZonasLayout;
  private String tarjeta;
  private String zonas;
  private String viajes;
  private String email;
  private String tipoTitulo;
  /**
   * Filled from the arguments in onCreate and unboxed later, in onCreateView for the zone-change
   * layout and in handleResult for the outgoing bundle.
   */
  private Boolean abonoJoven;
  private Boolean cambioZonas;
  /**
   * Zone count already on the card, shown before the newly chosen count in the zone-change text.
   */
  private int zonasTarjeta;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A failed cast is rethrown with the activity named in the message, so a host that lacks
    // CondicionesListener fails at attach time instead of when the payment result arrives.
    try {
      listener = (CondicionesListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  /**
   * Only the next button registers this listener, and the check box listeners enable it only once
   * the required boxes are ticked, so reaching here means the conditions were accepted.
   */
  public void onClick(View v) {
    if (v.getId() == R.id.btn_siguiente) {
      progressDialog = new ProgressDialog(getActivity());
      progressDialog.setMessage("Inicializando petición de pago...");
      // The dialog cannot be dismissed by the user and stays until handleResult cancels it, which
      // blocks repeated taps while the request runs.
      progressDialog.setCancelable(false);
      progressDialog.show();
      // No parameters are passed; the task reads tarjeta, zonas, viajes and email straight from
      // the fragment's fields.
      new PaymentInitTask().execute();
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments every field stays unset; the keys match those that RecargaFragment.onClick
    // puts in its bundle.
    if (getArguments() != null) {
      arguments = getArguments();
      tarjeta = arguments.getString("TARJETA");
      viajes = arguments.getString("VIAJES");
      zonas = arguments.getString("ZONAS");
      email = arguments.getString("EMAIL");
      tipoTitulo = arguments.getString("TIPO_TITULO");
      abonoJoven = arguments.getBoolean("ABONO_JOVEN");
      cambioZonas = arguments.getBoolean("CAMBIO_ZONAS");
      zonasTarjeta = arguments.getInt("ZONAS_TARJETA");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(
            R.layout.fragment_form_recarga_online_condiciones, container, false);

    if (rootView != null) {
      seekBar = (SeekBar) rootView.findViewById(R.id.sbBar);
      chkCondiciones = (CheckBox) rootView.findViewById(R.id.chk_acepta_condiciones);
      chkTotem = (CheckBox)rootView.findViewById(R.id.chk_acepta_totem);
      btnSiguiente = (Button) rootView.findViewById(R.id.btn_siguiente);
      cambioZonasLayout = (LinearLayout) rootView.findViewById(R.id.cambio_zonas);
      txtCambioZonas = (TextView) rootView.findViewById(R.id.txt_cambio_zonas);

      // For a zone change, e.g. a card with 2 zones recharged for 3, the text reads "de 2 a 3" and
      // the tótem box becomes a second required condition.
      if(cambioZonas){
        txtCambioZonas.setText("Vas a cambiar las zonas de tu tarjeta de " + zonasTarjeta + " a " + zonas + ". Recuerda que es obligatorio, en este caso, acudir a un tótem para aplicar la recarga. Consulta el más cercano en el menú de puntos de venta y recarga.");
        cambioZonasLayout.setVisibility(View.VISIBLE);
        chkTotem.setVisibility(View.VISIBLE);
      }else{
        cambioZonasLayout.setVisibility(View.GONE);
        chkTotem.setVisibility(View.GONE);
      }

      // The button starts disabled whatever the check boxes show; only the two check box listeners
      // below turn it back on.
      btnSiguiente.setEnabled(false);
      btnSiguiente.setBackgroundResource(R.drawable.btn_ok_css_desactivado);
      btnSiguiente.setOnClickListener(this);
    }
    // Returning true consumes every touch, so the bar only shows the current step and cannot be
    // dragged.
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    //onClickListener del chkCondiciones
    chkCondiciones.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        Boolean canBeActivate = checkBox.isChecked();
        // With a zone change both boxes must be ticked before the button is enabled; without one,
        // chkTotem is hidden and the conditions box decides on its own.
        if(cambioZonas) {
          if (canBeActivate && chkTotem.isChecked()){
            btnSiguiente.setEnabled(true);
            btnSiguiente.setBackgroundResource(R.drawable.btn_ok_css);
          } else {
            btnSiguiente.setEnabled(false);
            btnSiguiente.setBackgroundResource(R.drawable.btn_ok_css_desactivado);
          }
        } else {
          if (canBeActivate){
            btnSiguiente.setEnabled(true);
            btnSiguiente.setBackgroundResource(R.drawable.btn_ok_css);
          } else {
            btnSiguiente.setEnabled(false);
            btnSiguiente.setBackgroundResource(R.drawable.btn_ok_css_desactivado);
          }
        }
      }
    });

    //onClickListener del chkTotem
    chkTotem.setOnClickListener(new View.OnClickListener() {
      // The tótem box is shown only when cambioZonas is true, and here too the button is enabled
      // only when both boxes are ticked.
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) v;
        Boolean canBeActivate = checkBox.isChecked();
        if (canBeActivate && chkCondiciones.isChecked()){
            btnSiguiente.setEnabled(true);
            btnSiguiente.setBackgroundResource(R.drawable.btn_ok_css);
        } else {
          btnSiguiente.setEnabled(false);
          btnSiguiente.setBackgroundResource(R.drawable.btn_ok_css_desactivado);
        }
      }
    });

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // The listener is dropped on detach; onPostExecute checks isAdded before handleResult calls
    // it.
    listener = null;
  }

  /**
   * Implemented by the host activity, which receives the bundle built in handleResult.
   */
  public interface CondicionesListener {
    public void onCondicionesAceptadas(Bundle bundle);
  }

  //Clase que gestiona el "pago"
  //Petición al WS de inicio de pago
  private class PaymentInitTask
          extends AsyncTask<String, Void, Boolean> {
    /**
     * Set only on success, in the background thread, and read afterwards by handleResult on the
     * same task instance.
     */
    private String responseData = "";
    private String errorMessage = "";

    /**
     * Returns true only when the server answers with a non-empty string other than
     * ERROR_PENDIENTE; on every other outcome it leaves a user-facing message in errorMessage.
     */
    protected Boolean initPayment(String... params) {

      boolean canContinue = false;

      final String NAMESPACE = "http://transport-service.example/";
      final String URL = "http://www.transport-service.example:30070/WSappCTA/ServiceCTA.asmx";
      final String SOAP_ACTION = "http://transport-service.example/RecargaOnline";
      final String METHOD_NAME = "RecargaOnline";

      SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
      //añadir parámetros
      request.addProperty("identificador", new AppUtils().generateToken());
      request.addProperty("tarjeta", tarjeta);
      request.addProperty("zonas", zonas);
      request.addProperty("viajes", viajes);
      request.addProperty("email", email);

      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      // Turns on ksoap2's .NET mode for the .asmx endpoint.
      envelope.dotNet = true;
      envelope.setOutputSoapObject(request);
      HttpTransportSE transport = new HttpTransportSE(URL);

      try {
        transport.call(SOAP_ACTION, envelope);
        // The answer is cast to SoapPrimitive; an answer of any other type throws
        // ClassCastException, which the last catch turns into the generic error message.
        SoapPrimitive resultsRequestSOAP =(SoapPrimitive)envelope.getResponse();
        if(resultsRequestSOAP != null) {

          // Two answers count as failures: an empty string, and ERROR_PENDIENTE, meaning a
          // recharge is still waiting to be activated. Any other text is kept whole as
          // responseData, which PagoTpvFragment later splits on "&".
          if(resultsRequestSOAP.toString().equals("")){
            errorMessage = "Disculpa las molestias, no ha sido posible inicializar el pago on-line. Inténtalo de nuevo más tarde.";
          } else if(resultsRequestSOAP.toString().equals("ERROR_PENDIENTE")){
            errorMessage = "Existe una recarga pendiente de activar para esta tarjeta.";
          } else {
            //procesamos respuesta
            responseData = resultsRequestSOAP.toString();
            canContinue = true;
          }
        }else{
          errorMessage = "Disculpa las molestias, no ha sido posible inicializar el pago on-line. Inténtalo de nuevo más tarde.";
        }
      }catch(IOException e) {
        errorMessage = "No se ha podido conectar con el servidor. Vuelve a intentarlo";
      }catch(XmlPullParserException e) {
        errorMessage = "El servidor ha devuelto una respuesta no válida. Inténtalo de nuevo más tarde.";
      } catch (Exception e) {
        errorMessage= "Ha ocurrido un error al intentar inicializar el pago";
      }
      return canContinue;
    }

    @Override
    protected Boolean doInBackground(String... params) {
      // params is empty because onClick calls execute() without arguments.
      return initPayment(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Sin la pantalla (giro o salida) no queda a quién mostrar el resultado
      if (!isAdded()) return;
      handleResult(result);
    }

    /**
     * Runs on the UI thread and cancels the progress dialog on both paths before passing control
     * on or showing the alert.
     */
    protected void handleResult(Boolean canContinue) {
      if (canContinue) {
        // The bundle leaves out EMAIL, CAMBIO_ZONAS and ZONAS_TARJETA and adds RESPUESTA, matching
        // the keys PagoTpvFragment.onCreate reads.
        Bundle bundle = new Bundle();
        bundle.putString("RESPUESTA", responseData);
        bundle.putString("TARJETA", tarjeta);
        bundle.putString("TIPO_TITULO", tipoTitulo);
        bundle.putString("ZONAS", zonas);
        bundle.putString("VIAJES", viajes);
        bundle.putBoolean("ABONO_JOVEN",abonoJoven);
        progressDialog.cancel();
        listener.onCondicionesAceptadas(bundle);
      } else {
        progressDialog.cancel();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle("ATENCIÓN");
        Drawable d = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
        // mutate() gives this drawable its own state, so the grey tint does not change other users
        // of the same resource.
        d.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
        builder.setIcon(d);
        builder.setMessage(errorMessage);
        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }
  }
}
