/*
 * Records which "missing trips" sub-incidence the user picked on the record received as an
 * argument, plus a company or sales point when that kind needs one. The sub-incidence radio group
 * shows the company group for one option and the sales-point group for another. The accept button
 * maps the checked radios to label text and a numeric type, then sends both in a Bundle to the
 * host activity.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cta.android.app.R;

public class IncidenciaFaltanViajesFragment extends Fragment implements View.OnClickListener{

    private FaltanViajesListener listener;
    private Bundle arguments;
    private IncidenciaVO incidencia;
    private RadioGroup subIncidenceGroup, companyGroup, salesPointGroup;
    private LinearLayout companyLayout, salesPointLayout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FaltanViajesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Defaults used when a group has nothing checked: empty strings and type 0, which reach
        // the record and the Bundle unchanged.
        String recordSubincidence = "";
        String company = "";
        String salesPoint = "";
        int incidenceType = 0;

        if ( v.getId() == R.id.btn_aceptar) {

            // Each option maps to a stored label and a type code from 111 to 114. The code is sent
            // as "Tipo" for the next step.
            switch(this.subIncidenceGroup.getCheckedRadioButtonId()){

                case R.id.opt_desconto_viaje:
                    recordSubincidence = "DESCONTÓ MÁS DE UN VIAJE AL VALIDAR";
                    incidenceType = 111;
                    break;
                case R.id.opt_tras_recargas:
                    recordSubincidence = "TRAS RECARGAR";
                    incidenceType = 112;
                    break;
                case R.id.opt_tiempo_transbordo:
                    recordSubincidence = "EN TIEMPO DE TRANSBORDO";
                    incidenceType = 113;
                    break;
                case R.id.opt_ns:
                    recordSubincidence = "NO LO SABE";
                    incidenceType = 114;
                    break;
            }

            this.incidencia.setTipoSubIncidencia(recordSubincidence);

            switch(this.companyGroup.getCheckedRadioButtonId()){
                case R.id.opt_renfe:
                    company = "RENFE";
                    break;
                case R.id.opt_tua:
                    company = "TUA";
                    break;
                case R.id.opt_alsa:
                    company = "ALSA";
                    break;
                case R.id.opt_feve:
                    company = "FEVE";
                    break;
                case R.id.opt_otro:
                    company = "OTRO OPERADOR";
                    break;
                default:
                    company = "";
                    break;
            }

            // The company is stored only for type 111, the option that shows the company group.
            // For the other types the record's field is left as it was.
            if ( incidenceType == 111 )
                this.incidencia.setOperadorSubIncidencia(company);

            switch( this.salesPointGroup.getCheckedRadioButtonId()){
                case R.id.opt_quiosko:
                    salesPoint = "KIOSKO / ESTANCO";
                    break;
                case R.id.opt_pvfeve:
                    salesPoint = "FEVE";
                    break;
                case R.id.opt_pvalsa:
                    salesPoint = "TAQUILLAS ALSA";
                    break;
                case R.id.opt_pvrenfe:
                    salesPoint = "AUTOVENTA RENFE";
                    break;
                case R.id.opt_pvcta:
                    salesPoint = "TÓTEM";
                    break;
            }

            // Likewise, the sales point is stored only for type 112, the option that shows the
            // sales-point group.
            if ( incidenceType == 112)
                this.incidencia.setLugarSubIncidencia(salesPoint);

            Bundle mBundle = new Bundle();
            mBundle.putParcelable("IncidenciaVO", this.incidencia);
            mBundle.putInt("Tipo", incidenceType);

            listener.onFaltanViajesSubmitted(mBundle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ( getArguments() != null ){
            this.arguments = getArguments();
            // Without arguments, incidencia stays null. onClick calls its setters directly, so
            // this argument is required.
            this.incidencia = this.arguments.getParcelable("IncidenciaVO");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form_incidencia_faltan_viajes, container, false);
        this.companyLayout = (LinearLayout) view.findViewById(R.id.ll_empresas);
        this.salesPointLayout = (LinearLayout) view.findViewById(R.id.ll_pvs);

        ((Button) view.findViewById(R.id.btn_aceptar)).setOnClickListener(this);
        this.subIncidenceGroup = (RadioGroup) view.findViewById(R.id.opt_subincidencias);
        this.companyGroup = (RadioGroup) view.findViewById(R.id.opt_empresas);
        this.salesPointGroup = (RadioGroup) view.findViewById(R.id.opt_pvs);

        // Keeps the visible sub-group in step with the checked option, so only the group whose
        // value onClick would store is shown.
        this.subIncidenceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radio = (RadioButton) view.findViewById(checkedId);
                if( radio.getId() == R.id.opt_tras_recargas ){
                    companyLayout.setVisibility(View.GONE);
                    salesPointLayout.setVisibility(View.VISIBLE);
                }
                else if ( radio.getId() == R.id.opt_desconto_viaje ){
                    companyLayout.setVisibility(View.VISIBLE);
                    salesPointLayout.setVisibility(View.GONE);
                }
                else{
                    companyLayout.setVisibility(View.GONE);
                    salesPointLayout.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Implemented by the host activity, which receives the record under "IncidenciaVO" and the
     * type code under "Tipo".
     */
    public interface FaltanViajesListener {
        void onFaltanViajesSubmitted(Bundle bundle);
    }
}
