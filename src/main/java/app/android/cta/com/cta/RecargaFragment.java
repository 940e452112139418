/*
 * First step of the online recharge. The user picks zones, and for trip-based titles a trip count,
 * and enters an e-mail. The price is looked up in the local price database and recomputed on every
 * spinner selection. Pressing next validates the e-mail and passes the recharge details to the
 * host activity through RecargaListener. The title code comes from the arguments, with the youth
 * pass forced to 6: code 1 offers a trip count, and any higher code recharges one month.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cta.android.app.R;

public class RecargaFragment extends Fragment
  implements View.OnClickListener {

  private String tipoTitulo;
  private String tarjeta;
  private Integer codigoTitulo;
  private Boolean abonoJoven;
  private Bundle arguments;
  private Double precio;
  private RecargaListener listener;
  private TextView lblPrecio;
  private TextView lblViajes;
  private TextView lblAprecio;
  private SeekBar seekBar;
  private Spinner spinnerViajes;
  private Spinner spinnerZonas;
  private EditText txtEmail;
  /**
   * Zones already on the card; it stays 0 when the argument is missing, so any selected zone count
   * then counts as a change.
   */
  private int zonasTarjeta = 0;

  /**
   * Returns true only for a non-empty address that AppUtils.isValidEmail accepts; otherwise it
   * shows the reason in a centred custom toast and returns false.
   */
  private boolean validateEmail() {
    boolean canContinue = false;
    String mail = txtEmail.getText().toString();
    AppUtils appUtils = new AppUtils();
    String error = "";
    // matches("") is true only for the empty string.
    if (mail.matches("")) {
      error = "El campo e-mail está vacío.";
    } else {
      if(!appUtils.isValidEmail(mail)){
        error = "El e-mail no es correcto.";
      }
    }
    if (error.equals("")) {
      canContinue = true;
    } else {
      View layout = getActivity().getLayoutInflater().inflate(R.layout.toast_layout_info, ((ViewGroup) getActivity().findViewById(R.id.toast_layout_info)));
      TextView text = (TextView) layout.findViewById(R.id.text);
      text.setText(error);
      Toast toast = new Toast(getActivity().getApplicationContext());
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.setDuration(Toast.LENGTH_LONG);
      toast.setView(layout);
      toast.show();
    }
    return canContinue;
  }

  /**
   * Reads the base price for the current title code and zone count, scales it by trips for code 1,
   * stores the result in precio for onClick and shows it with a decimal comma.
   */
  private void updatePrice() {
    Double precioBase = 0.0;
    //recuperamos precio bbdd
    PreciosDbHelper preciosDbHelper = new PreciosDbHelper(getActivity(), "DB3", null, Integer.parseInt(getString(R.string.versionBD3)));

    SQLiteDatabase db3 = preciosDbHelper.getReadableDatabase();
    if(db3 != null) {
      // Both values in the query are integers: codigoTitulo from the arguments, and the zone
      // spinner text after parseInt, which throws on non-numeric items.
      String selectQuery = "SELECT PRECIO FROM PRECIOS WHERE IDABONO=" + codigoTitulo + " AND ZONAS=" +
              Integer.parseInt(spinnerZonas.getSelectedItem().toString());
      Cursor cursor = db3.rawQuery(selectQuery, null);
      // If no row matches, the base price stays at 0.0.
      if (cursor.moveToFirst()) {
        precioBase = cursor.getDouble(0);
      }
      cursor.close();
    }
    db3.close();

    //cálculo precio recarga en función del num.viajes seleccionado
    if(codigoTitulo == 1){
      AppUtils appUtils = new AppUtils();
      // The trip count is divided by 10 in int arithmetic before the multiply; e.g. 20 trips at a
      // base of 9.5 give 9.5 × 2 = 19.0, which is then rounded to two decimals.
      precio = appUtils.roundTo((precioBase * (Integer.parseInt(spinnerViajes.getSelectedItem().toString()) / 10)), 2);
    }else{
      precio = precioBase;
    }
    String textoPrecio = precio.toString();
    // Double.toString writes a dot, which is swapped for a comma, so 19.0 is shown as "19,0 €".
    textoPrecio = textoPrecio.replace(".",",");
    lblPrecio.setText(textoPrecio + " €");
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // A host that does not implement RecargaListener fails here at attach time, with the
      // activity named in the message.
      listener = (RecargaListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  /**
   * The bundle is built only when the e-mail is valid. Its keys are the ones
   * FormCondicionesFragment.onCreate reads, plus CODIGO_TITULO and PRECIO.
   */
  public void onClick(View v) {
    if (v.getId() == R.id.btn_siguiente) {
      if (validateEmail()) {
        Bundle bundle = new Bundle();
        bundle.putString("TARJETA", tarjeta);
        bundle.putString("CODIGO_TITULO", codigoTitulo.toString());
        bundle.putString("TIPO_TITULO", tipoTitulo);
        bundle.putString("ZONAS", spinnerZonas.getSelectedItem().toString());
        bundle.putString("EMAIL", txtEmail.getText().toString());
        bundle.putBoolean("ABONO_JOVEN", abonoJoven);
        if(codigoTitulo == 1){
          bundle.putString("VIAJES", spinnerViajes.getSelectedItem().toString());
        }else{
          // Non-trip titles always send VIAJES as "1", which PagoTpvFragment shows as a month of
          // validity.
          bundle.putString("VIAJES", "1");
        }
        bundle.putString("PRECIO", precio.toString());
        // A zone change is flagged when the selected count differs from the card's; e.g. card 2
        // and selection 3 give true.
        if(zonasTarjeta != Integer.parseInt(spinnerZonas.getSelectedItem().toString())){
          bundle.putBoolean("CAMBIO_ZONAS", true);
        }else{
          bundle.putBoolean("CAMBIO_ZONAS", false);
        }
        bundle.putInt("ZONAS_TARJETA", zonasTarjeta);
        listener.onRecargaReady(bundle);
      }
    }
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // precio starts at 0.0 so onClick can call toString on it even if updatePrice has not run yet.
    precio = 0.0;
    if (getArguments() != null) {
      arguments = getArguments();
      tarjeta = arguments.getString("TARJETA");
      tipoTitulo = arguments.getString("TIPO_TITULO");
      abonoJoven = arguments.getBoolean("ABONO_JOVEN");
      zonasTarjeta = arguments.getInt("ZONAS_TARJETA");
      // The youth pass ignores CODIGO_TITULO and always uses code 6.
      if(abonoJoven){
        codigoTitulo = 6;
      }else{
        codigoTitulo = Integer.parseInt(arguments.getString("CODIGO_TITULO"));
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(
            R.layout.fragment_form_recarga_online_recarga, container, false);

    if (rootView != null) {
      seekBar = (SeekBar) rootView.findViewById(R.id.sbBar);
      spinnerViajes = (Spinner) rootView.findViewById(R.id.spinnerViajes);
      spinnerZonas = (Spinner) rootView.findViewById(R.id.spinnerZonas);
      txtEmail = (EditText) rootView.findViewById(R.id.txt_email);
      lblPrecio = (TextView) rootView.findViewById(R.id.lbl_precio);
      lblAprecio = (TextView) rootView.findViewById(R.id.lbl_aprecio);
      lblViajes = (TextView) rootView.findViewById(R.id.lbl_viajes);
      Button btnSiguiente = (Button) rootView.findViewById(R.id.btn_siguiente);
      btnSiguiente.setOnClickListener(this);
    }
    // Consuming every touch keeps the step bar read-only.
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    // Both spinners recompute the price on each selection, including the one that follows setting
    // an adapter, so a price appears without user action.
    spinnerViajes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updatePrice();
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    spinnerZonas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updatePrice();
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    return rootView;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  public interface RecargaListener {
    public void onRecargaReady(Bundle bundle);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);
    // Adapters are set here, after onCreateView has attached the selection listeners, so setting
    // them leads to the first price update.
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.zonas_cta, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerZonas.setAdapter(adapter);
    // Titles above code 1 hide the trip spinner, and updatePrice then uses the base price alone;
    // code 1 gets the trip list.
    if(codigoTitulo > 1) {
      lblViajes.setText("Recargará un mes de validez.");
      spinnerViajes.setVisibility(View.GONE);
    } else {
      ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getActivity(), R.array.viajes_cta, android.R.layout.simple_spinner_item);
      adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinnerViajes.setAdapter(adapter2);
    }
  }
}
