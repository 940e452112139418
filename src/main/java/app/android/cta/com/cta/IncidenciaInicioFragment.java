/*
 * First step of the incidence form. The user picks a ticket type, or, with the switch on, the card
 * already held by the host InicioActivity, and accept sends a new record and a numeric type to the
 * listener. The activity reference is set in onViewCreated and read by the switch and accept
 * handlers. The back key restores the activity's start screen.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.cta.android.app.R;

public class IncidenciaInicioFragment extends Fragment implements View.OnClickListener{

    private InicioListener listener;
    private Switch ownTicketSwitch;
    /**
     * Set in onViewCreated by casting the view's context, so the host must be an InicioActivity.
     * The switch and accept handlers read card data from it.
     */
    InicioActivity activity;
    private RadioGroup ticketTypeGroup;
    private RadioButton miaRadio, bonoRadio;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (InicioListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Defaults used when no ticket type is checked; they match the first option's values.
        String type = "Bono 10 CTA";
        int integerType = 1;

        if ( v.getId() == R.id.btn_aceptar){

            IncidenciaVO incidencia = new IncidenciaVO();
            switch( this.ticketTypeGroup.getCheckedRadioButtonId()){
                case R.id.opt_bono:
                    type = "Bono 10 CTA";
                    integerType = 1;
                    break;
                case R.id.opt_abono:
                   type = "Abono CTA";
                   integerType = 2;
                   break;
            }

            // The own-card option overrides the radio group choice: its name, number and type code
            // all come from the activity.
            if ( this.miaRadio.isChecked()){
                incidencia.setTipoTitulo(this.activity.getNombreTitulo());
                incidencia.setMia(true);
                incidencia.setTarjeta(this.activity.getNumeroTarjeta());
                integerType=this.activity.getTipoTarjeta();
            }
            else{
                incidencia.setMia(false);
                incidencia.setTipoTitulo(type);
            }

            Bundle mBundle = new Bundle();
            mBundle.putParcelable("IncidenciaVO", incidencia);
            // The type code travels under "Tipo" next to the record, for the host to choose the
            // next step.
            mBundle.putInt("Tipo", integerType);

            listener.onInicioSubmitted(mBundle);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form_incidencia_inicio, container, false);
        Button btn;
        if( view != null){

            ownTicketSwitch = (Switch) view.findViewById(R.id.switch1);
            ticketTypeGroup = (RadioGroup) view.findViewById(R.id.opt_titulos);
            miaRadio = (RadioButton) view.findViewById(R.id.opt_mia);
            bonoRadio = (RadioButton) view.findViewById(R.id.opt_bono);

            btn = (Button) view.findViewById(R.id.btn_aceptar);
            btn.setOnClickListener(this);

        }

        // The view takes focus so its key listener receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener(){

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                boolean ret = false;
                // Resets the action bar title and the activity's start screen before letting the
                // activity handle back. Returning true marks the key as consumed.
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                    InicioActivity inicioActivity = (InicioActivity) getActivity();
                    inicioActivity.getSupportActionBar().setTitle( getString(R.string.title_section1));
                    inicioActivity.restaurarInicio();
                    getActivity().onBackPressed();
                    ret=true;
                }
                return ret;
            }
        });

        ownTicketSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning the switch on labels the own-card option with its name and number and
                // selects it. Turning it off hides that option and reselects the first ticket
                // type, so accept does not read a hidden own-card choice.
                if ( isChecked) {
                    miaRadio.setText(activity.getNombreTitulo() + " [" + activity.getNumeroTarjeta() + "]");
                    miaRadio.setChecked(true);
                    miaRadio.setVisibility(View.VISIBLE);
                }
                else {
                    miaRadio.setVisibility(View.GONE);
                    bonoRadio.setChecked(true);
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
    public interface InicioListener {
        public void onInicioSubmitted(Bundle bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        activity = (InicioActivity) view.getContext();
        // With no card number the switch is disabled, so the user cannot turn the own-card option
        // on through it.
        if ( activity.getNumeroTarjeta().equals("") ) this.ownTicketSwitch.setEnabled(false);
    }
}
