/*
 * Collects identity-document photos for a loss or theft report and passes the filled IncidenciaVO
 * from the fragment arguments to the host activity. A document button opens a dialog that starts
 * the camera or the gallery, after noting in docTarget which side (A or B) is being filled.
 * onActivityResult loads, shrinks and, for camera shots, rotates the image according to its EXIF
 * data. attachBitmap then scales it, PNG-encodes it, stores it in the IncidenciaVO as Base64 and
 * marks that side as attached. The accept button runs validate, which demands side A, before
 * calling the host.
 */
package app.android.cta.com.cta;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cta.android.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link IncidenciaPerdidaFragment.IncidenciaListener} interface
 * to handle interaction events.
 */
public class IncidenciaPerdidaFragment extends Fragment implements View.OnClickListener {

    private IncidenciaListener listener;
    private Bundle args;
    /**
     * Comes only from the fragment arguments in onCreate; attachBitmap writes documents into it,
     * validate reads side A from it and onClick submits it.
     */
    private IncidenciaVO incidencia;
    private Button btnAceptar;
    private TextView txtDocA;
    private TextView txtDocB;
    private ImageButton btnAdjuntarDocA;
    private ImageButton btnAdjuntarDocB;
    private ImageView imgDocAOk;
    private ImageView imgDocBOk;
    /**
     * Compared with PERMISSION_GRANTED before any returned image is processed; it is assigned only
     * in onRequestPermissionsResult.
     */
    private int storagePermission;
    public final String tag = "CTA";
    public String fileName = "doc.jpg";
    private Intent intent = null;
    Bitmap bitmap;
    /**
     * Records which side the next returned image belongs to; "doca" sends it to side A and any
     * other value to side B.
     */
    private String docTarget = "";
    /**
     * Cleared at the start of every activity result and set only by the gallery branch.
     */
    String filePath;

    /**
     * Host callback that receives the bundle with the IncidenciaVO under the key of the same name.
     */
    public interface IncidenciaListener {
        public void onIncidenciaSubmit(Bundle args);
    }

    public IncidenciaPerdidaFragment() { }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host has to implement IncidenciaListener; a failed cast is rethrown with the
            // host's name in the message.
            listener = (IncidenciaListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.btn_adjuntar_doca)
        {

            // Showing the dialog does not block, and the picked image arrives later in
            // onActivityResult, so setting docTarget after this call still takes effect before
            // attachBitmap reads it.
            this.showAttachDialog();
            docTarget = "doca";
        }
        else if(v.getId() == R.id.btn_adjuntar_docb)
        {
            this.showAttachDialog();
            docTarget = "docb";
        }else if(this.validate())
        {
            Bundle args = new Bundle();
            args.putParcelable("IncidenciaVO", this.incidencia);
            listener.onIncidenciaSubmit(args);

        }
    }

    public static Bitmap scaleBitmap(Bitmap bm, float maxImageSize,
                                     boolean filter) {
        // The smaller of the two ratios fits the longer side to maxImageSize while keeping the
        // aspect ratio, e.g. 1600x1200 at 800 gives ratio 0.5 and 800x600; smaller images grow, so
        // 400x300 at 800 gives 800x600.
        float ratio = Math.min(
                maxImageSize / bm.getWidth(),
                maxImageSize / bm.getHeight());
        int width = Math.round(ratio * bm.getWidth());
        int height = Math.round(ratio * bm.getHeight());

        return Bitmap.createScaledBitmap(bm, width,
                height, filter);
    }


    /**
     * Encodes the image and records it on the side chosen by docTarget, then swaps that side's
     * attach button for its confirmation icon.
     */
    private void attachBitmap(Bitmap bitmap)
    {
        Bitmap scaled = IncidenciaPerdidaFragment.scaleBitmap(bitmap, 800, true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        scaled.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        byte[] bitmapdata = buffer.toByteArray();
        // Base64.DEFAULT inserts line breaks into the encoded text, and that text is what the
        // IncidenciaVO stores.
        String base64 = Base64.encodeToString(bitmapdata, Base64.DEFAULT);

        if(docTarget.equals("doca"))
        {

            this.incidencia.setDoca(base64);
            this.txtDocA.setText("Documento adjuntado");
            this.btnAdjuntarDocA.setVisibility(View.GONE);
            this.imgDocAOk.setVisibility(View.VISIBLE);
        }
        else
        {

            this.incidencia.setDocb(base64);
            this.txtDocB.setText("Cara B del documento adjuntada");
            this.btnAdjuntarDocB.setVisibility(View.GONE);
            this.imgDocBOk.setVisibility(View.VISIBLE);
        }
    }

    private boolean validate()
    {
        String errorMessage = "";

        // Only side A is required; side B can be left empty and the report still passes.
        if(this.incidencia.getDoca().equals(""))
        {
            errorMessage = "Debes adjuntarnos tu documento de identidad en vigor";
        }

        if(!errorMessage.equals("")) {
            // A custom layout is inflated so the error shows as a centred, long-lasting toast
            // instead of the standard one.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout_info,
                    (ViewGroup) getActivity().findViewById(R.id.toast_layout_info));

            // set a message
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(errorMessage);

            // Toast...
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();

            return false;
        }
        else
        {
            // Returns true only when no error message was produced.
            return true;
        }

    }

    /**
     * Shows a dialog to choose whether the document is taken from the gallery
     * or from the camera.
     */
    private void showAttachDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // set title
        alertDialog.setTitle("Adjuntar");

        // set dialog message
        alertDialog
                .setMessage("Escoge el origen del fichero");

        alertDialog.setPositiveButton("Galería",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                //aqui llamamos a la galeria para adjuntar el contenido
                Intent pick = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 marks a gallery pick in onActivityResult.
                startActivityForResult(pick, 1);
            }
        });

        alertDialog.setNegativeButton("Cámara",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full-size photo to temp.jpg in the app's external files
                // directory; request code 0 tells onActivityResult to read it back from there.
                i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getActivity().getExternalFilesDir(null), "temp.jpg")));
                startActivityForResult(i, 0);

            }
        });

        // create alert dialog
        AlertDialog dialog = alertDialog.create();

        // show it
        dialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Earlier results are cleared so that a failed or cancelled attempt leaves nothing from a
        // previous image.
        bitmap = null;
        this.filePath = null;

        // Without the storage permission recorded, neither source is processed and only a toast is
        // shown.
        if (this.storagePermission==PackageManager.PERMISSION_GRANTED)
        {
            if(resultCode == Activity.RESULT_OK && requestCode == 0) {
                File mediaStorageDir = getActivity().getExternalFilesDir(null);
                //Cogemos el primer fichero que se llame como buscamos
                File pictureFile = new File(mediaStorageDir, "temp.jpg");
                // The loop looks for a file named temp.jpg in the directory listing; a null
                // listing is treated as empty, leaving the default path in place.
                File[] fList = mediaStorageDir.listFiles();
                for (File file : fList != null ? fList : new File[0]){
                    if (file.getName().equals("temp.jpg")){
                        pictureFile = file;
                        break;
                    }
                }



                // When the camera was cancelled or saved nothing, there is no file to decode, so
                // the method stops here.
                if(!pictureFile.exists())
                {
                    Toast.makeText(getActivity(), "Error al capturar la imagen", Toast.LENGTH_LONG).show();
                    return;
                }
                try{

                    // inSampleSize 8 decodes one pixel in eight along each side, e.g. 4000x3000
                    // becomes 500x375, and scaleBitmap then brings that to 400x300.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // downsizing image
                    options.inSampleSize = 8;
                    bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), options);
                    bitmap = scaleBitmap(bitmap, 400, true);

                    // Orientations other than 90, 180 and 270 keep a rotation of 0, and a failure
                    // reading the EXIF data also leaves the image as decoded.
                    int rotate = 0;

                    try {
                        ExifInterface exif = new ExifInterface(
                                pictureFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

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

                    // rotate the image
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    Matrix mtx = new Matrix();
                    mtx.postRotate(rotate);
                    // createBitmap with the rotation matrix swaps width and height for 90 and 270,
                    // e.g. 400x300 becomes 300x400.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
                    Toast.makeText(getActivity(), "Imagen capturada correctamente", Toast.LENGTH_SHORT).show();
                    // attachBitmap has already turned the pixels into a Base64 string by the time
                    // recycle runs, so the bitmap's memory can be released right away.
                    attachBitmap(bitmap);
                    bitmap.recycle();

                    // The temporary photo is deleted on success and on failure, so the next
                    // capture starts without an old temp.jpg.
                    pictureFile.delete();

                }catch(Exception e)
                {
                    e.printStackTrace();
                    pictureFile.delete();
                    Toast.makeText(getActivity(), "Error al capturar la imagen", Toast.LENGTH_LONG).show();
                }

            } else if (resultCode == Activity.RESULT_OK && requestCode == 1){
                // A gallery pick supplies a content Uri that is resolved to a file path through
                // the MediaStore DATA column.
                if(data != null)
                {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    filePath = cursor.getString(columnIndex);
                    cursor.close();

                    // Se lee reducida, sin bajar de los 800 px a los que se escala al adjuntarla
                    bitmap = AppUtils.decodeSampled(filePath, 800);
                    // When the file cannot be decoded, AppUtils.decodeSampled returns null and
                    // nothing is attached.
                    if (bitmap == null) {
                        Toast.makeText(getActivity(), "No se pudo leer la imagen", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(getActivity(), "Imagen almacenada correctamente", Toast.LENGTH_SHORT).show();
                    attachBitmap(bitmap);

                }
                else
                {
                    // A RESULT_OK gallery result without data is reported as cancelled.
                    Toast.makeText(getActivity(), "Cancelado", Toast.LENGTH_SHORT).show();
                }

            }
        }
        else
        {
            Toast.makeText(getActivity(), "No se pudo adjuntar el fichero. Faltan permisos", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Request the storage permission if it has not been granted yet
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The storage request is only made when no rationale is due; the result is handled
            // under code 888.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 888);


            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in onViewCreated; an empty grants array means the
            // request was cancelled.
            case 888: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The stored value is read back from the system rather than taken from
                    // grantResults.
                    storagePermission = ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                } else {

                    Toast.makeText(getActivity(), "Son necesarios permisos de lectura/escritura para funcionar correctamente", Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, incidencia stays unset, and the attach and validate steps depend on
        // it.
        if (getArguments() != null) {
            args = getArguments();
            incidencia = (IncidenciaVO) args.getParcelable("IncidenciaVO");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.fragment_form_incidencia_perdida_robo, container, false);

        if (view != null) {
            txtDocA = (TextView) view.findViewById(R.id.txt_doc_a);
            txtDocB = (TextView) view.findViewById(R.id.txt_doc_b);
            imgDocAOk = (ImageView) view.findViewById(R.id.img_doca_ok);
            imgDocBOk = (ImageView) view.findViewById(R.id.img_docb_ok);

            // Each background drawable is mutated before it is tinted, so the colour filter stays
            // on this view and does not reach other users of the same drawable.
            Drawable bgDocA = imgDocAOk.getBackground();
            bgDocA.mutate().setColorFilter(getResources().getColor(R.color.opcion_seleccionada), PorterDuff.Mode.SRC_ATOP);

            Drawable bgDocB = imgDocBOk.getBackground();
            bgDocB.mutate().setColorFilter(getResources().getColor(R.color.opcion_seleccionada), PorterDuff.Mode.SRC_ATOP);

            btnAdjuntarDocA = (ImageButton) view.findViewById(R.id.btn_adjuntar_doca);
            Drawable bgAdjuntarDocA = btnAdjuntarDocA.getBackground();
            bgAdjuntarDocA.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
            btnAdjuntarDocA.setOnClickListener(this);

            btnAdjuntarDocB = (ImageButton) view.findViewById(R.id.btn_adjuntar_docb);
            Drawable bgAdjuntarDocB = btnAdjuntarDocB.getBackground();
            bgAdjuntarDocB.mutate().setColorFilter(getResources().getColor(R.color.gris_control), PorterDuff.Mode.SRC_ATOP);
            btnAdjuntarDocB.setOnClickListener(this);

            btnAceptar = (Button) view.findViewById(R.id.btn_aceptar);
            btnAceptar.setOnClickListener(this);
        }
        // Click listeners are attached only to the two attach buttons and the accept button, which
        // are exactly the cases onClick tells apart.
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
