/*
 * Shows the timetable of one stop for a given day as a paged list, and when a row is tapped it
 * fetches that trip's stops from a SOAP web service and hands them to the host activity. onCreate
 * turns the parcelled timetable entries in the arguments into display items. onViewCreated builds
 * one numbered button per page and shows page 0, and showPage copies a slice into horariosPagina
 * before a fresh HorarioAdapter reads it. Tapping a row copies its values into the fragment's
 * fields, which ConsultaParadasTask then reads to build both the request and the result Bundle.
 * The host activity must implement OnParadaSelectedListener.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cta.android.app.R;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class HorariosParadaFragment extends Fragment {

    /**
     * SOAP namespace, operation, action and endpoint used by ConsultaParadasTask; the action is
     * the namespace followed by the operation name.
     */
    private static final String NAMESPACE = "http://servicio.example/";
    private static final String METHOD_NAME = "ConsultaParadas";
    private static final String SOAP_ACTION = "http://servicio.example/ConsultaParadas";
    private static final String WEB_URL = "http://www.servicio.example:30070/WSapp/ServicioApp.asmx";

    /**
     * All timetable items for the stop, built once in onCreate; horariosPagina holds only the
     * slice for the page being shown and is the array HorarioAdapter reads.
     */
    private HorarioItem[] horarios;
    private HorarioItem[] horariosPagina;
    private Bundle arguments;

    //paginacion
    private int numPaginas;
    private Button[] botonesPagina;
    /**
     * Page size shared by createPageButtons and showPage; changing it after the buttons are built
     * would leave numPaginas out of step with the slices.
     */
    public int horariosPorPagina = 50;

    private String idParada;
    private String fecha;
    private String parada;

    /**
     * Details of the tapped row, set by the item click listener and later copied into the Bundle
     * for the detail screen; trafico and idExpedicion start at 0 in onCreate.
     */
    private String linea;
    private String itinerario;
    private String horaPaso;
    private Integer trafico;
    private String empresa;


    private TextView lblParada;
    private TextView lblHorariosDia;
    private ListView lsvHorarios;
    private ProgressDialog progressDialog;
    /**
     * Trip id of the tapped row, sent as the "id" property of the SOAP request.
     */
    private Integer idExpedicion;

    private OnParadaSelectedListener listener;

    public HorariosParadaFragment() { }




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnParadaSelectedListener, since mostrarResultado calls
        // it to show the detail; otherwise attaching fails with a ClassCastException that carries
        // the activity's description.
        try {
            listener = (OnParadaSelectedListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trafico = 0;
        idExpedicion = 0;

        if (getArguments() != null) {
            arguments = getArguments();
            // The HORARIOS array holds HorarioVO parcelables; each one is cast back before
            // conversion, so any other type here throws ClassCastException.
            Parcelable[] parceableHorarios = arguments.getParcelableArray("HORARIOS");
            HorarioVO[] horariosArray = new HorarioVO[parceableHorarios.length];

            for(int i = 0; i <parceableHorarios.length; i++){
                horariosArray[i] = (HorarioVO)parceableHorarios[i];
            }

            horarios = new HorarioItem[horariosArray.length];
            //Pasamos el array de HorarioVOs a un array de HorarioItems a través de un for
            for(int i = 0; i < horariosArray.length; i++){

                HorarioVO horarioVO = horariosArray[i];

                // The itinerary becomes the title, while line and company are stored with their
                // "Línea: " and "Empresa: " prefixes already added, so those prefixed strings are
                // what the click handler later passes on.
                HorarioItem horarioItem = new HorarioItem(horarioVO.getItinerario() ,"Línea: " +
                        horarioVO.getLinea(),
                        "Empresa: "+horarioVO.getEmpresa(),
                        horarioVO.getHora(),
                        horarioVO.getIdExpedicion(),
                        horarioVO.getTrafico());

                horarios[i] = horarioItem;
            }


            fecha = arguments.getString("FECHA");
            idParada = arguments.getString("ID_PARADA");
            // The stop label is taken from the first entry alone, so the array needs at least one
            // element.
            parada = horariosArray[0].getCodigoParada() + " " + horariosArray[0].getNombreParada();


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_resultado_horarios_parada, container, false);
        lsvHorarios = (ListView)root.findViewById(R.id.lsv_horarios);
        lblParada = (TextView)root.findViewById(R.id.lbl_parada);
        lblHorariosDia = (TextView)root.findViewById(R.id.lbl_horarios_dia);

        // Every field is read from the tapped item through the adapter, which holds only the
        // current page, so position counts from the start of that page.
        lsvHorarios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                idExpedicion = ((HorarioItem)parent.getAdapter().getItem(position)).getId();
                horaPaso = ((HorarioItem)parent.getAdapter().getItem(position)).getHorario();
                empresa = ((HorarioItem)parent.getAdapter().getItem(position)).getEmpresa();
                linea = ((HorarioItem)parent.getAdapter().getItem(position)).getSubtitulo();
                itinerario = ((HorarioItem)parent.getAdapter().getItem(position)).getTitulo();
                trafico = ((HorarioItem)parent.getAdapter().getItem(position)).getTrafico();

                // A non-cancelable progress dialog stays up until mostrarResultado cancels it on
                // either outcome.
                progressDialog =  new ProgressDialog(getActivity());
                progressDialog.setMessage("Cargando detalle...");
                progressDialog.setCancelable(false);
                progressDialog.show();


                // The task reads idExpedicion, fecha and idParada from the fragment's fields when
                // it runs in the background.
                new ConsultaParadasTask().execute();
            }
        });


        return root;
    }

    /**
     * Copies the zero-based page num of horarios into a new horariosPagina and attaches a new
     * adapter over it. Only the last page is sized to the remainder: with 120 items and 50 per
     * page, page 2 gets 120 - 100 = 20 slots, and the loop runs i from 100 while i stays below
     * both 150 and 120.
     */
    private void showPage(int num){
        if(num +1 == numPaginas){
            horariosPagina = new HorarioItem[horarios.length - horariosPorPagina * num];
        }else{
            horariosPagina = new HorarioItem[horariosPorPagina];
        }

        int index = 0;

        for(int i = num * horariosPorPagina; i <(horariosPorPagina + num * horariosPorPagina) && i <horarios.length ; i++ ){
            horariosPagina[index] = horarios[i];
            index++;
        }

        // A new adapter is needed because an ArrayAdapter stays bound to the array given at
        // construction, and horariosPagina now refers to a new array.
        HorarioAdapter adapter = new HorarioAdapter(getActivity());
        lsvHorarios.setAdapter(adapter);
    }

    private void createPageButtons(Integer numHorarios, View rootView){

        // This is ceiling division. For example, 120 items give 2 full pages plus 1 for the
        // remainder of 20, so 3 pages, while 100 items give exactly 2.
        numPaginas = numHorarios / horariosPorPagina + (numHorarios % horariosPorPagina == 0? 0 : 1);
        LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.btnLay);
        botonesPagina = new Button[numPaginas];

        for(int i =0; i < numPaginas; i++){
            botonesPagina[i] = new Button(getActivity());
            botonesPagina[i].setBackgroundColor(getResources().getColor(android.R.color.transparent));
            botonesPagina[i].setText(""+(i+1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layout.addView(botonesPagina[i],params);
            // Each button captures its own index in page, so a click shows and highlights that
            // page.
            final int page = i;
            botonesPagina[i].setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    showPage(page);
                    selectPage(page);

                }
            });
        }
    }

    /**
     * Gives the button at pageNum the selected colour with white text and resets every other
     * button to transparent with black text, so exactly one button looks active.
     */
    private void selectPage(int pageNum){
        for(int i =0; i < numPaginas; i++) {
            if(i == pageNum){
                botonesPagina[i].setBackgroundColor(getResources().getColor(R.color.opcion_seleccionada));
                botonesPagina[i].setTextColor(getResources().getColor(android.R.color.white));
            }
            else{
                botonesPagina[i].setBackgroundColor(getResources().getColor(android.R.color.transparent));
                botonesPagina[i].setTextColor(getResources().getColor(android.R.color.black));
            }

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        listener = null;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lblParada.setText("Parada: "+parada);
        lblHorariosDia.setText("Horarios para el día: "+fecha);
        // The order matters: the page buttons must exist and numPaginas must be set before
        // showPage(0) checks for the last page and selectPage(0) colours the buttons.
        createPageButtons(horarios.length, view);
        showPage(0);
        selectPage(0);



    }

    /**
     * Implemented by the host activity; mostrarDetalle receives the Bundle built in
     * mostrarResultado, with the PARADAS array and the tapped trip's details.
     */
    public interface OnParadaSelectedListener {
        public void mostrarDetalle(Bundle args);
    }

    /**
     * Display form of one timetable entry; id is the trip id sent to the service, and a trafico of
     * -1 switches the row icon to the traffic warning.
     */
    private class HorarioItem {
        private String titulo="";
        private String subtitulo="";
        private String empresa="";
        private String horario="";
        private Integer id=0;
        private Integer trafico=0;

        public HorarioItem(String titulo,
                           String subtitulo,
                           String empresa,
                           String horario,
                           Integer id,
                           Integer trafico) {
            super();
            this.titulo = titulo;
            this.subtitulo = subtitulo;
            this.empresa = empresa;
            this.horario = horario;
            this.id = id;
            this.trafico = trafico;
        }

        public String getTitulo() {
            return titulo;
        }

        public String getSubtitulo() {
            return subtitulo;
        }

        public String getHorario() {
            return horario;
        }
        
        public String getEmpresa() {return empresa;}

        public Integer getId() {return id;}

        public Integer getTrafico() {return trafico;}
    }

    /**
     * Caches a row's four labels in the row's tag, so a reused row skips the findViewById lookups.
     */
    public class ViewHolder {
        TextView lblTitulo;
        TextView lblSubtitulo;
        TextView lblEmpresa;
        TextView lblHorario;
    }

    //Adaptador para los horarios de una parada
    class HorarioAdapter extends ArrayAdapter {
        Activity activity;

        HorarioAdapter(Activity activity) {
            super(activity, R.layout.listview_horarios, horariosPagina);
            this.activity = activity;
        }

        /**
         * Reuses convertView only when its tag is a ViewHolder; otherwise, and when there is no
         * view to reuse, it inflates and tags a new row. The traffic icon is still looked up on
         * every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView != null){
                if(convertView.getTag() instanceof ViewHolder){
                    holder = (ViewHolder) convertView.getTag();
                }
                else{
                    LayoutInflater inflater = activity.getLayoutInflater();
                    convertView = inflater.inflate(R.layout.listview_horarios, null);
                    holder = new ViewHolder();
                    holder.lblTitulo = (TextView) convertView.findViewById(R.id.LblTitulo);
                    holder.lblSubtitulo = (TextView) convertView.findViewById(R.id.LblSubTitulo);
                    holder.lblEmpresa = (TextView) convertView.findViewById(R.id.LblEmpresa);
                    holder.lblHorario = (TextView) convertView.findViewById(R.id.LblHorario);
                    convertView.setTag(holder);
                }
            }
            else{
                LayoutInflater inflater = activity.getLayoutInflater();
                convertView = inflater.inflate(R.layout.listview_horarios, null);
                holder = new ViewHolder();
                holder.lblTitulo = (TextView) convertView.findViewById(R.id.LblTitulo);
                holder.lblSubtitulo = (TextView) convertView.findViewById(R.id.LblSubTitulo);
                holder.lblEmpresa = (TextView) convertView.findViewById(R.id.LblEmpresa);
                holder.lblHorario = (TextView) convertView.findViewById(R.id.LblHorario);
                convertView.setTag(holder);
            }

            holder.lblTitulo.setText(horariosPagina[position].getTitulo());
            holder.lblSubtitulo.setText(horariosPagina[position].getSubtitulo());
            holder.lblEmpresa.setText(horariosPagina[position].getEmpresa());
            holder.lblHorario.setText(horariosPagina[position].getHorario());

            ImageView icono = (ImageView) convertView.findViewById(R.id.iconoTrafico);
            Drawable fondo;

            // A trafico of -1 shows a traffic icon tinted with the warning colour, and any other
            // value shows a grey next arrow. mutate() keeps the tint from affecting other uses of
            // the same drawable resource.
            if(horariosPagina[position].getTrafico().equals(-1)){
                fondo = getResources().getDrawable(R.drawable.ic_traffic_white_24dp);
                fondo.mutate().setColorFilter(getResources().getColor(R.color.amarillo_atencion), PorterDuff.Mode.SRC_ATOP);

            }else{
                fondo = getResources().getDrawable(R.drawable.ic_navigate_next_white_24dp);
                fondo.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
            }

            // setBackground exists from API 16 (Jelly Bean) on; older versions use
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                icono.setBackground(fondo);
            }else{
                icono.setBackgroundDrawable(fondo);
            }

            return (convertView);
        }
    }

    /**
     * Fetches the stops of the tapped trip off the main thread. doInBackground fills paradas and
     * mensaje, and mostrarResultado then runs on the main thread and either forwards the stops or
     * shows mensaje in an alert.
     */
    private class ConsultaParadasTask extends AsyncTask<String, Void, Boolean> {


        private ParadaVO[] paradas;
        private ParadaVO parada;
        private String mensaje;

        public ConsultaParadasTask(){
            this.parada = new ParadaVO();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {

            boolean resul = false;
            SoapObject envioSOAP = new SoapObject( NAMESPACE, METHOD_NAME );

            // A token generated by AppUtils is sent as the request's "identificador" property.
            AppUtils util = new AppUtils();
            String token = util.generateToken();

            envioSOAP.addProperty("identificador", token);
            envioSOAP.addProperty("id", idExpedicion);
            envioSOAP.addProperty("fechaE", fecha);
            envioSOAP.addProperty("idPo", idParada);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // The dotNet flag tells ksoap2 to format the envelope the way a .NET ASMX service
            // expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(envioSOAP);

            HttpTransportSE transporteSE = new HttpTransportSE(WEB_URL);

            try
            {
                transporteSE.call(SOAP_ACTION, envelope);

                SoapObject respuesta = (SoapObject) envelope.getResponse();

                // A null response and a response with no children both count as failures, each
                // with its own message; resul becomes true only after every child has been parsed.
                if(respuesta != null){
                    if (respuesta.getPropertyCount() == 0)
                    {
                        mensaje = "No se han podido obtener los detalles de la expedición seleccionada.";
                        resul = false;
                    }
                    else
                    {
                        paradas = new ParadaVO[respuesta.getPropertyCount()];

                        for (int i = 0; i < paradas.length; i++)
                        {
                            // Each child is read by position: 0 setId, 1 setNumero, 2 setNombre, 3
                            // setLinea, 4 setSentido, 5 setDireccion, 6 setLatitud, 7 setLongitud,
                            // 8 setTipo. A value that fails to parse ends in the generic catch and
                            // leaves resul false.
                            SoapObject response = (SoapObject) respuesta.getProperty(i);

                            ParadaVO parada = new ParadaVO();

                            parada.setNumero(Integer.parseInt(response.getProperty(1).toString()));
                            parada.setSentido(Integer.parseInt(response.getProperty(4).toString()));
                            parada.setLinea(Integer.parseInt(response.getProperty(3).toString()));
                            parada.setId(Integer.parseInt(response.getProperty(0).toString()));
                            parada.setNombre(response.getProperty(2).toString());
                            parada.setLongitud(Double.parseDouble(response.getProperty(7).toString()));
                            parada.setDireccion(response.getProperty(5).toString());
                            parada.setLatitud(Double.parseDouble(response.getProperty(6).toString()));
                            parada.setTipo(Integer.parseInt(response.getProperty(8).toString()));

                            paradas[i] = parada;
                        }
                        resul = true;
                    }
                }else{
                    mensaje = "No se han encontrado paradas para esta expedición.";
                    resul = false;
                }

            }
            catch (IOException ex)
            {
                // On any exception resul keeps its false value, and mensaje holds the text later
                // shown in the alert.
                mensaje = "No se ha podido conectar con el servidor. Vuelve a intentarlo";
            }
            catch (XmlPullParserException ex)
            {
                mensaje = "XML";
            }
            catch (Exception ex)
            {
                mensaje = "Ha ocurrido un error al intentar obtener los horarios.";

            }

            return resul;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the result once the fragment is no longer attached, because mostrarResultado
            // needs getActivity(), the resources and the listener.
            if (!isAdded()) return;
            mostrarResultado(result);
        }

        protected void mostrarResultado(Boolean resul){
            if(resul){
                Bundle args = new Bundle();

                args.putParcelableArray("PARADAS", paradas);
                args.putString("ID_PARADA", idParada);
                args.putString("FECHA", fecha);
                args.putString("HORA_PASO", horaPaso);
                args.putString("LINEA", linea);
                args.putString("ITINERARIO", itinerario);
                args.putString("EMPRESA", empresa);
                // TRAFICO is sent as text, so the receiver gets the tapped row's value as a
                // string, such as "-1".
                args.putString("TRAFICO", trafico.toString());

                // The progress dialog is cancelled in both branches, before the next screen or the
                // alert appears.
                progressDialog.cancel();
                listener.mostrarDetalle(args);
            }else{
                progressDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(mensaje);
                builder.setTitle("ATENCIÓN");

                Drawable imagen = getResources().getDrawable(R.drawable.ic_warning_white_24dp);
                imagen.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
                builder.setIcon(imagen);

                builder.create().show();
            }
        }

    }





}
