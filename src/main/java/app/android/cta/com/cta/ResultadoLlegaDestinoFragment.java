/*
 * Shows label and value rows for a journey (origin and destination municipalities, zones needed
 * and three fare amounts) and opens a public-transit route between the ORIGEN and DESTINO
 * arguments in the maps app. onCreate fills the fixed six-item zonas array from the arguments, and
 * onViewCreated binds it through ZonaAdapter. The continue button is wired to onClick in
 * onCreateView. If the maps app cannot be started, an alert is shown instead.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cta.android.app.R;

import java.util.Calendar;

public class ResultadoLlegaDestinoFragment extends Fragment implements View.OnClickListener {


    private ZonaItem[] zonas;
    private ListView lsvZonas;

    private String origen;
    private String destino;

    private OnZonasListener listener;

    public ResultadoLlegaDestinoFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onClick(View v) {
        // Only the continue button is handled; any other view id is ignored.
        if(v.getId() == R.id.btn_continuar_zonas){

            //Mostramos un aviso de que se está abriendo la ruta
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The custom toast layout is inflated with the activity's toast_layout_info view as
            // its parent, and a toast built on it is shown centred for the short duration.
            View lay = inflater.inflate(R.layout.toast_layout_info,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));
            TextView msg = (TextView) lay.findViewById(R.id.text);
            msg.setText("Abriendo la ruta...");
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(lay);
            toast.show();

            // Calendar.add carries over into the hour and the date, so adding five minutes to
            // 23:58 gives 00:03 of the next day.
            Calendar now = Calendar.getInstance();
            //La ruta se calcula para dentro de 5 minutos
            now.add(Calendar.MINUTE, 5);


            // The date is built as day/month/year; MONTH is zero-based, hence the +1, so day 7 of
            // month index 2 gives "7/3/" followed by the year.
            String fechaInicio = Integer.toString(now.get(Calendar.DAY_OF_MONTH)) +"/"+ Integer.toString(now.get(Calendar.MONTH)+1) +"/" + Integer.toString(now.get(Calendar.YEAR));

            // The hour comes from the 24-hour HOUR_OF_DAY field, so 3 PM gives 15.
            String horaInicio = Integer.toString(now.get(Calendar.HOUR_OF_DAY)) +":"+ Integer.toString(now.get(Calendar.MINUTE));


            // saddr and daddr carry the origin and destination as given, date and time set the
            // departure, and dirflg=r asks for public-transit directions.
            String google = "http://maps.google.com/maps?saddr="+
                    origen+"&daddr="+destino+
                    "&date="+fechaInicio+
                    "&time="+horaInicio+"&dirflg=r";

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(google));


            try {

                // Pinning the class name sends the intent only to the maps app's activity; when
                // that app is missing or disabled, startActivity throws ActivityNotFoundException
                // and the alert says the route cannot be opened.
                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                startActivity(intent);

            } catch (ActivityNotFoundException ex) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("ATENCIÓN");
                builder.setMessage("No tienes instalada o habilitada la aplicación de Google Maps.\nNo es posible continuar");

                Drawable imagen = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                imagen.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);


                builder.setIcon(imagen);
                builder.create().show();


            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle arguments = getArguments();

            // The rows have a fixed order, and the indices below fill in their values by that
            // order; the three fare rows get a euro sign appended.
            zonas = new ZonaItem[]{
                    new ZonaItem("Municipio origen",""),
                    new ZonaItem("Municipio destino",""),
                    new ZonaItem("Zonas necesarias", ""),
                    new ZonaItem("Bono 10",""),
                    new ZonaItem("Abono General",""),
                    new ZonaItem("Abono Joven","")
            };

            zonas[0].setValor(arguments.getString("MUNICIPIO_ORIGEN"));
            zonas[1].setValor(arguments.getString("MUNICIPIO_DESTINO"));
            zonas[2].setValor(arguments.getString("ZONAS"));
            zonas[3].setValor(arguments.getString("BONO_10") +" €");
            zonas[4].setValor(arguments.getString("ABONO_CTA")+" €");
            zonas[5].setValor(arguments.getString("ABONO_JOVEN")+"€");
            // Route endpoints used by onClick when it builds the maps query.
            origen = arguments.getString("ORIGEN");
            destino = arguments.getString("DESTINO");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_resultado_llega_destino, container, false);

        lsvZonas = (ListView)rootView.findViewById(R.id.lsv_zonas);
        Button btnContinuar = (Button)rootView.findViewById(R.id.btn_continuar_zonas);
        btnContinuar.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter reads zonas directly, so it is bound only after onCreate has filled the
        // array.
        ZonaAdapter adapter = new ZonaAdapter(getActivity());
        lsvZonas.setAdapter(adapter);

    }

    public interface OnZonasListener {

    }

    //Clase tipo para almacenar los datos de una zona
    private class ZonaItem {
        /**
         * etiqueta is fixed when the item is built; valor starts empty and is overwritten from the
         * arguments in onCreate.
         */
        private String etiqueta;
        private String valor;


        public ZonaItem(String etiqueta, String valor) {
            this.etiqueta = etiqueta;
            this.valor = valor;

        }

        public String getEtiqueta() {
            return etiqueta;
        }


        public void setValor(String valor) {
            this.valor = valor;
        }

        public String getValor() {
            return valor;
        }

    }


    //Adaptador para el listview de zonas
    class ZonaAdapter extends ArrayAdapter {
        Activity activity;

        ZonaAdapter(Activity activity) {
            super(activity, R.layout.listview_zonas, zonas);
            this.activity = activity;
        }

        /**
         * Inflates a new row on every call without reusing convertView, then writes the label and
         * value of zonas[position].
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_zonas, null);
            TextView lblEtiqueta = (TextView) convertView.findViewById(R.id.LblTitulo);
            TextView lblValor = (TextView) convertView.findViewById(R.id.LblSubTitulo);

            lblEtiqueta.setText(zonas[position].getEtiqueta());
            lblValor.setText(zonas[position].getValor());
            return (convertView);
        }
    }

}
