/*
 * Collects the date, time and optional ticket and consultation images for an incidence record
 * received as a Parcelable argument, then hands the updated record to the host activity. Checking
 * either box shows its attach row and may request storage permission. The attach buttons open a
 * gallery-or-camera chooser, and onActivityResult decodes, shrinks and rotates the picked image
 * before attachImage stores it on the record as Base64 PNG text. The date and time buttons open
 * picker fragments whose listeners write formatted text into the two fields, and the accept button
 * validates, copies those fields into the record and passes it to the listener.
 */
package app.android.cta.com.cta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cta.android.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class IncidenciaDetallesFragment extends Fragment implements View.OnClickListener{

    private DetallesListener listener;

    private Button acceptButton;

    private ImageButton timeButton, dateButton, ticketAttachButton, queryAttachButton;
    private ImageView ticketOkImage,queryOkImage;
    private CheckBox ticketCheck,queryCheck;

    private LinearLayout ticketLayout, queryLayout;
    private TextView ticketText, queryText;

    private EditText dateField, timeField;

    /**
     * Record being edited, taken from the "IncidenciaVO" argument in onCreate. The click handlers
     * and attachImage call its setters without a null check, so the fragment needs that argument
     * before its view is used.
     */
    private IncidenciaVO incidencia;
    private Bundle arguments;

    public final String companyName = "CTA";
    /**
     * Chooses which record field the next picked image fills. "billete" selects the ticket, and
     * any other value, including the initial empty string, falls to the consultation branch in
     * attachImage.
     */
    private String attachType;
    public String defaultFileName = "doc.jpg";

    Bitmap bitmap;
    /**
     * Compared with PackageManager.PERMISSION_GRANTED in onActivityResult. It is assigned only
     * when the storage permission request with code 888 reports a grant.
     */
    private int storagePermission;
    private Intent intent = null;
    String imagePath;

    public IncidenciaDetallesFragment() {
        attachType = "";
    }

    /**
     * Scales by one ratio so the longer side matches maxImageSize and the aspect ratio is kept.
     * For 1600x1200 with a maximum of 800, the ratio is min(0.5, 0.667) = 0.5, giving 800x600. A
     * smaller source is enlarged the same way, so 400x300 also becomes 800x600.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float maxImageSize, boolean filter) {
        float ratio = Math.min(
                maxImageSize / bitmap.getWidth(),
                maxImageSize / bitmap.getHeight());
        int width = Math.round(ratio * bitmap.getWidth());
        int height = Math.round(ratio * bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Brings the longer side to 800 and encodes the image as PNG. The Base64 text goes into the
     * record field chosen by attachType, and that row's attach button is then swapped for its
     * confirmation image.
     */
    private void attachImage(Bitmap bitmap){
        bitmap = scaleBitmap(bitmap, 800, true);

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        String encodedImage = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);

        if (attachType.equals("billete"))
        {
            incidencia.setBillete(encodedImage);
            ticketText.setText("Gracias por adjuntarnos el billete");
            ticketAttachButton.setVisibility(View.GONE);
            ticketOkImage.setVisibility(View.VISIBLE);
        }
        else
        {
            incidencia.setConsulta(encodedImage);
            queryText.setText("Gracias por adjuntarnos la consulta");
            queryAttachButton.setVisibility(View.GONE);
            queryOkImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when every checked box has its image. The ticket is checked first, so when both
     * images are missing only the ticket message is shown. An image counts as missing when its
     * field equals the empty string, which is also what unchecking a box writes.
     */
    private boolean validateAttachments(){
        int duration = Toast.LENGTH_LONG;
        String message = "";

        if (ticketCheck.isChecked() && incidencia.getBillete().equals("")){
            message = "Debes adjuntarnos la imagen del billete expedido";
        }
        else if (queryCheck.isChecked() && incidencia.getConsulta().equals("")){
            message = "Debes adjuntarnos la imagen de la consulta";
        }

        if (message.equals("")){
            return true;
        }
        else{
            View layout = getActivity().getLayoutInflater().inflate(R.layout.toast_layout_info, (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));

            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(message);

            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(duration);
            toast.setView(layout);
            toast.show();
            return false;
        }
    }
    /**
     * Request code 1 means gallery and 0 means camera, and onActivityResult branches on these same
     * values. The camera is told to write its photo to temp.jpg in the external storage root,
     * which is where the camera branch later looks for it.
     */
    private void showAttachDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle("Adjuntar");
        dialogBuilder.setMessage("Escoge el origen del fichero");
        dialogBuilder.setPositiveButton("Galería", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
            }
        });
        dialogBuilder.setNegativeButton("Cámara", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(intent, 0);
            }
        });
        dialogBuilder.show();
    }



    /**
     * Passes today's year, month and day to the picker fragment as arguments. Calendar.MONTH is
     * zero-based, like the month the date listener receives back.
     */
    public void showDatePicker(View v){
        DatePickerFragment newFragment = new DatePickerFragment();

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Bundle args = new Bundle();
        args.putInt("year",year);
        args.putInt("month", month);
        args.putInt("day", day);

        newFragment.setArguments(args);
        newFragment.setOnDateSetListener(dateSetListener);
        newFragment.show(getFragmentManager(), "Date Picker");

    }

    /**
     * Seeds the time picker with the current hour on the 24-hour clock and the current minute.
     */
    public void showTimePicker(View v){
        TimePickerFragment newFragment = new TimePickerFragment();

        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);


        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);

        newFragment.setArguments(args);
        newFragment.setOnTimeSetListener(timeSetListener);
        newFragment.show(getFragmentManager(), "Time Picker");
    }

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(
                DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            // monthOfYear is zero-based, hence the +1, and each part is zero-padded to two digits.
            // Day 5 with monthOfYear 2 gives "05/03/" followed by the year.
            String month = (monthOfYear+1) < 10 ? "0"+String.valueOf(monthOfYear+1) : String.valueOf(monthOfYear+1);
            String day   = dayOfMonth < 10 ? "0"+String.valueOf(dayOfMonth) : String.valueOf(dayOfMonth);
            dateField.setText(day + "/" + month + "/" + String.valueOf(year));
        }
    };

    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Pads both parts to two digits, so hour 9 and minute 7 become "09:07".
            String hour    =  hourOfDay  < 10 ? "0"+String.valueOf(hourOfDay) : String.valueOf(hourOfDay);
            String minutes =  minute < 10 ? "0"+String.valueOf(minute) : String.valueOf(minute);

            timeField.setText(hour + ":" + minutes );
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Clears the results of any earlier pick, so a branch that fails below leaves no old image
        // or path behind.
        bitmap=null;
        imagePath=null;


        // Both branches require storagePermission to equal PERMISSION_GRANTED. Otherwise only the
        // missing-permission toast is shown.
        if(storagePermission==PackageManager.PERMISSION_GRANTED){
            // For a camera result, the photo is not read from the returned Intent. It is searched
            // for by name in the external storage root, where showAttachDialog asked the camera to
            // save it.
            if(resultCode==Activity.RESULT_OK && requestCode==0){
                File image =new File( Environment.getExternalStorageDirectory().toString());
                boolean isImage = false;
                File[] imagelist = image.listFiles();
                // listFiles returns null when the directory cannot be listed. The loop then runs
                // over an empty array, and the not-found toast follows.
                for( File f : imagelist != null ? imagelist : new File[0] ) {
                    if( f.getName().equals("temp.jpg") ) {
                        image = f;
                        isImage = true;
                        break;
                    }
                }
                if( !isImage ) {
                    Toast.makeText(getActivity(), "Error al capturar la imagen",Toast.LENGTH_LONG).show();
                    return;
                }
                try{
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    // A sample size of 8 decodes at 1/8 of the width and height, so 4000x3000
                    // becomes 500x375. The result is then scaled to a longer side of 400, keeping
                    // its aspect ratio, and attachImage later rescales it to 800.
                    options.inSampleSize=8;
                    bitmap= BitmapFactory.decodeFile(image.getAbsolutePath(), options);

                    bitmap=scaleBitmap(bitmap, 400, true);

                    // Reads the EXIF orientation tag so the pixels can be turned upright. A
                    // missing or unlisted value keeps rotate at 0, and so does a failure while
                    // reading EXIF, which is only logged.
                    int rotate = 0;
                    try {
                        ExifInterface exif = new ExifInterface(image.getAbsolutePath());
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // With rotate at 0 the matrix leaves the pixels unchanged. For 90 or 270 the
                    // width and height swap, so a 400x300 image becomes 300x400.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(),bitmap.getHeight(), matrix, true);

                    Toast.makeText(getActivity(), "Imagen capturada correctamente", Toast.LENGTH_SHORT).show();

                    attachImage(bitmap);

                    // The rotated bitmap is released once attachImage has stored its encoded copy.
                    // The temporary photo is then deleted, so a later capture cannot pick up this
                    // file.
                    bitmap.recycle();
                    image.delete();
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Error al capturar la imagen",Toast.LENGTH_LONG).show();
                }
            }
            else if(resultCode==Activity.RESULT_OK && requestCode==1){
                // A gallery image is decoded from its MediaStore DATA path, sampled down no further
                // than the 800 that attachImage then scales it to.
                if (data != null) {
                    Uri uri = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // Resolves the content Uri to a file path through the MediaStore DATA column,
                    // using the first row of the query.
                    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    cursor.close();
                    // A null from decodeSampled is treated as an unreadable image and stops the
                    // branch before anything is attached.
                    bitmap = AppUtils.decodeSampled(imagePath, 800);
                    if (bitmap == null) {
                        Toast.makeText(getActivity(), "No se pudo leer la imagen", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(getActivity(), "Imagen almacenada correctamente", Toast.LENGTH_SHORT).show();

                    attachImage(bitmap);

                } else {
                    Toast.makeText(getActivity(), "Cancelado", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else{
            Toast.makeText(getActivity(),"No se pudo adjuntar el fichero. Faltan permisos",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The host activity must implement DetallesListener. Otherwise the cast fails and a
     * ClassCastException naming the activity is thrown while the fragment attaches.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DetallesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Setting attachType after the dialog is shown is enough, because the picked image only
        // arrives later through onActivityResult.
        if (v.getId() == R.id.btn_adjuntar_billete){
            showAttachDialog();
            attachType = "billete";
        }
        else if (v.getId() == R.id.btn_adjuntar_consulta){
            showAttachDialog();
            attachType = "consulta";
        }
        else if (v.getId() == R.id.btn_fecha){
            showDatePicker(v);
        }
        else if (v.getId() == R.id.btn_hora){
            showTimePicker(v);
        }
        else {
            if (validateAttachments()){

                String date     = dateField.getText().toString();
                String time     = timeField.getText().toString();

                // Date and time are stored as typed or picked, with no format check here.
                incidencia.setFecha(date);
                incidencia.setHora(time);

                Bundle mBundle = new Bundle();
                // The record travels under the "IncidenciaVO" key, the same key this fragment
                // reads its argument from.
                mBundle.putParcelable("IncidenciaVO", this.incidencia);

                listener.onFormSubmitted(mBundle);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, incidencia stays null.
        if (getArguments() != null) {
           this.arguments = getArguments();
           this.incidencia = this.arguments.getParcelable("IncidenciaVO");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_form_incidencia_detalles, container, false);

        if (view != null) {
            ticketOkImage =(ImageView) view.findViewById(R.id.img_billete_ok);
            queryOkImage  =(ImageView) view.findViewById(R.id.img_consulta_ok);
            // mutate gives each view its own drawable state, so the color filter does not tint
            // other views that share the same background drawable.
            ticketOkImage.getBackground().mutate().setColorFilter(getResources().getColor(R.color.opcion_seleccionada), PorterDuff.Mode.SRC_ATOP);
            queryOkImage .getBackground().mutate().setColorFilter(getResources().getColor(R.color.opcion_seleccionada), PorterDuff.Mode.SRC_ATOP);

            ticketAttachButton = (ImageButton) view.findViewById(R.id.btn_adjuntar_billete);
            ticketAttachButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
            ticketAttachButton.setOnClickListener(this);

            queryAttachButton = (ImageButton) view.findViewById(R.id.btn_adjuntar_consulta);
            queryAttachButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
            queryAttachButton.setOnClickListener(this);

            dateField = (EditText) view.findViewById(R.id.txt_fecha);
            timeField = (EditText) view.findViewById(R.id.txt_hora);
            ticketCheck = (CheckBox) view.findViewById(R.id.chk_billete);
            queryCheck = (CheckBox) view.findViewById(R.id.chk_consulta);

            ticketLayout = (LinearLayout) view.findViewById(R.id.ll_billete);
            queryLayout = (LinearLayout) view.findViewById(R.id.ll_consulta);

            ticketText = (TextView) view.findViewById(R.id.txt_billete_a);
            queryText = (TextView) view.findViewById(R.id.txt_consulta_a);

            acceptButton = (Button)    view.findViewById(R.id.btn_aceptar);
            dateButton   = (ImageButton) view.findViewById(R.id.btn_fecha);
            timeButton   = (ImageButton) view.findViewById(R.id.btn_hora);

            dateButton.setOnClickListener(this);
            timeButton.setOnClickListener(this);

            dateButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.opcion_seleccionada), PorterDuff.Mode.SRC_ATOP);
            timeButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.opcion_seleccionada), PorterDuff.Mode.SRC_ATOP);

            acceptButton.setOnClickListener(this);
            // Checking the box shows its attach row and marks the record. Storage permission is
            // requested with code 888 only when it is not yet granted and no rationale should be
            // shown. Unchecking hides the row and clears the stored image, so validation and the
            // submitted record drop it.
            ticketCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox cb = (CheckBox) v;

                    if ( cb.isChecked() ){
                        if(ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{WRITE_EXTERNAL_STORAGE}, 888);
                        }
                        ticketLayout.setVisibility(View.VISIBLE);
                        incidencia.setPagoBillete(true);
                    }
                    else {
                        ticketLayout.setVisibility(View.GONE);
                        incidencia.setPagoBillete(false);
                        incidencia.setBillete("");
                    }
                }
            });
            // Same flow as the ticket box, applied to the consultation row and its fields.
            queryCheck .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    CheckBox cb = (CheckBox) v;

                    if ( cb.isChecked() ){
                        if(ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{WRITE_EXTERNAL_STORAGE}, 888);
                        }
                        queryLayout .setVisibility(View.VISIBLE);
                        incidencia.setHizoConsulta(true);
                    }
                    else {
                        queryLayout.setVisibility(View.GONE);
                        incidencia.setHizoConsulta(false);
                        incidencia.setConsulta("");
                    }
                }
            });
        }




        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the detached fragment no longer calls it.
        listener = null;
    }

    /**
     * Code 888 matches the checkbox requests. On a grant the field is refreshed from the current
     * permission state, while a denial only shows a toast and leaves the field as it was.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 888: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storagePermission = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
                } else {
                    Toast.makeText(getActivity(),"Son necesarios permisos de lectura/escritura para funcionar correctamente",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Implemented by the host activity, which receives the completed record in a Bundle under
     * "IncidenciaVO".
     */
    public interface DetallesListener {
        void onFormSubmitted(Bundle bundle);
    }
}
