/*
 * Shows a loading screen while two background tasks run one after the other. The first fills the
 * municipios table of the local SQLite database with a fixed list when the table is empty, and its
 * onPostExecute starts the second. The second asks a SOAP web service for news items. The news
 * result decides what InicioActivity receives: either the parsed NoticiaVO array with SIN_NOTICIAS
 * set to NO, or only SIN_NOTICIAS set to SI. The loading activity then finishes.
 */
package app.android.cta.com.cta;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import com.cta.android.app.R;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Owns both tasks; as inner classes they use its context, string resources and startActivity
 * directly.
 */
public class LoadingActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        // Cargamos los municipios en la BD una vez instalado
        new DatabaseLoadTask().execute();
    }


    /**
     * Runs off the UI thread: first a short fixed pause, then the one-time seeding of municipios.
     * Its completion, whether seeding worked or not, triggers the news download.
     */
    private class DatabaseLoadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Always returns null. Any exception from the pause, the version parsing or the database
         * is caught and printed, so onPostExecute still runs and the app moves on to the news step
         * even when seeding fails.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Object.wait needs the caller to hold the monitor of the object it is called on,
                // so the loop runs inside synchronized(this) on the task; without it wait throws
                // IllegalMonitorStateException. No code here calls notify on this task, so each
                // wait ends at its timeout.
                synchronized (this) {
                    int counter = 0;

                    // Three passes (i = 0, 1, 2) give a fixed pause of about 3 × 850 ms = 2550 ms
                    // before the database work starts.
                    for (int i = 0; i <= 2; i++) {
                        wait(850);
                        counter++;
                        // counter goes 1, 2, 3, so the published progress values are 25, 50 and
                        // 75; 100 is never published.
                        publishProgress(counter * 25);
                    }

                    // Creamos la BD
                    MunicipioDbHelper vMunicipioDbHelper = new MunicipioDbHelper(LoadingActivity.this, "DB", null,
                            Integer.parseInt(getString(R.string.versionBD)));

                    // The schema version passed to the helper comes from the versionBD string
                    // resource parsed as an int; a non-numeric value throws NumberFormatException,
                    // which the outer catch reports, and nothing is seeded.
                    SQLiteDatabase db = vMunicipioDbHelper.getWritableDatabase();

                    if (db != null) {
                        // Siempre que entremos en la App comprobamos que no estén ya insertados
                        Cursor cursor = db.rawQuery("SELECT * FROM municipios", null);

                        // The check is all or nothing. A cursor with no first row means an empty
                        // table, and all 78 rows are inserted. If even one row exists, none are
                        // inserted, so running this on every launch adds no duplicates.
                        if (!cursor.moveToFirst()) {
                            // Each row stores a zona number, a name and a color as a signed int.
                            // In this list each zona value is always paired with one color value:
                            // zona 2 goes with -7091612 for Avilés, Castrillón, Corvera, Gozón and
                            // Illas. A new row for an existing zona keeps that pairing only if it
                            // reuses the same color.
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (21, 'Allande', -1188826)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (5, 'Aller', -5456173)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (27, 'Amieva', -1615)");
                            // Names are SQL string literals with accented letters written
                            // directly; a name containing an apostrophe would need it doubled
                            // inside the quotes.
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (2, 'Avilés', -7091612)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (15, 'Belmonte de Miranda', -3158065)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (10, 'Bimenes', -2703)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (22, 'Boal', -138547)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (29, 'Cabrales', -5211862)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (13, 'Cabranes', -10042194)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (1, 'Candamo', -2759005)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (26, 'Cangas de Onís', -11949)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (19, 'Cangas del Narcea', -3032224)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (25, 'Caravia', -547415)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (3, 'Carreño', -10699962)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (16, 'Caso', -6891027)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (2, 'Castrillón', -7091612)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (23, 'Castropol', -478529)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (22, 'Coaña', -138547)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (25, 'Colunga', -547415)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (2, 'Corvera', -7091612)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (1, 'Cudillero', -2759005)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (20, 'Degaña', -1481886)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (22, 'El Franco', -138547)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (3, 'Gijón', -10699962)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (2, 'Gozón', -7091612)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (7, 'Grado', -485540)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (21, 'Grandas de Salime', -1188826)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (20, 'Ibias', -1481886)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (22, 'Illano', -138547)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (2, 'Illas', -7091612)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (10, 'Langreo', -2703)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (10, 'Laviana', -2703)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (6, 'Lena', -6381661)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (8, 'Llanera', -1069)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (28, 'Llanes', -6172699)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (11, 'Mieres', -212591)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (11, 'Morcín', -212591)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (1, 'Muros de Nalón', -2759005)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (4, 'Nava', -13647668)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (22, 'Navia', -138547)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (9, 'Noreña', -275002)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (29, 'Onís', -5211862)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (12, 'Oviedo', -2714431)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (26, 'Parres', -11949)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (30, 'Peñamellera Alta', -1124632)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (30, 'Peñamellera Baja', -1124632)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (21, 'Pesoz', -1188826)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (4, 'Piloña', -13647668)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (27, 'Ponga', -1615)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (1, 'Pravia', -2759005)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (7, 'Proaza', -485540)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (14, 'Quirós', -3346948)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (8, 'Las Regueras', -1069)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (30, 'Ribadedeva', -1124632)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (25, 'Ribadesella', -547415)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (12, 'Ribera de Arriba', -2714431)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (11, 'Riosa', -212591)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (15, 'Salas', -3158065)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (24, 'San Martín de Oscos', -5394215)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (10, 'San Martín de Rey Aurelio', -2703)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (24, 'Santa Eulalia de Oscos', -5394215)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (24, 'Santirso de Abres', -5394215)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (12, 'Santo Adriano', -2714431)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (13, 'Sariego', -10042194)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (9, 'Siero', -275002)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (16, 'Sobrescobio', -6891027)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (14, 'Somiedo', -3346948)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (1, 'Soto del Barco', -2759005)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (23, 'Tapia de Casariego', -478529)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (24, 'Taramundi', -5394215)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (14, 'Teverga', -3346948)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (18, 'Tineo', -2829477)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (17, 'Valdés', -15843)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (24, 'Vegadeo', -5394215)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (24, 'Villanueva de Oscos', -5394215)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (13, 'Villaviciosa', -10042194)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (22, 'Villayón', -138547)");
                            db.execSQL("INSERT INTO municipios (zona, nombre, color) VALUES (7, 'Yernes y Tameza', -485540)");
                        }
                        cursor.close();
                        db.close();
                    }
                }
            } catch (Exception e) {
                // The error is only printed. The return below still runs, so the chain to the news
                // task is not broken.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the UI thread after doInBackground returns. Starting the news task here
            // orders the two steps, so the download never overlaps the seeding.
            new NoticiasLoadTask().execute();
        }
    }


    // ---------------------------------------------------------------------------------------------
    private class NoticiasLoadTask extends AsyncTask<String, Boolean, Boolean> {
        /**
         * Filled on the worker thread and read in openInicio on the UI thread; AsyncTask makes
         * doInBackground's writes visible to onPostExecute. It is passed on only when the result
         * is true, so a partly filled array left by an error is never sent.
         */
        NoticiaVO[] noticias;

        /**
         * Returns true only when the service answered with at least one item and every item
         * parsed. Any of these leaves the result false, because devolver becomes true only as the
         * last step of the try block: a null response, an empty response, a transport or XML
         * failure, or any other exception.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            SoapObject oResultado;
            SoapObject oRequest;
            SoapSerializationEnvelope oEnvelope;
            HttpTransportSE oHTTP;
            boolean devolver = false;
            int i;

            // The request names the ConsultaNoticias operation in the service namespace; its
            // single identificador parameter carries the token from AppUtils.
            oRequest = new SoapObject("http://transport.example/", "ConsultaNoticias");
            AppUtils vAppUtils = new AppUtils();
            String vToken = vAppUtils.generateToken();
            oRequest.addProperty("identificador",  vToken);

            // SOAP 1.1 envelope with ksoap2's .NET compatibility mode on; the request object
            // becomes the body.
            oEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            oEnvelope.dotNet = true;
            oEnvelope.setOutputSoapObject(oRequest);

            oHTTP = new HttpTransportSE("http://www.transport.example:30070/WSapp/Service.asmx");
            try {

                oHTTP.call("http://transport.example/ConsultaNoticias", oEnvelope);
                // The body result is cast to SoapObject. A different shape throws
                // ClassCastException, which falls to the generic catch and leaves the result
                // false.
                oResultado = (SoapObject) oEnvelope.getResponse();

                if (oResultado != null) {
                    if (oResultado.getPropertyCount() == 0) {
                        devolver = false;
                    } else {
                        // One slot per child property. Each child must itself be a SoapObject
                        // whose values are read by position, not by name.
                        noticias = new NoticiaVO[oResultado.getPropertyCount()];

                        for (i = 0; i < noticias.length; i++) {

                            SoapObject oNoticia = (SoapObject) oResultado.getProperty(i);

                            NoticiaVO vNuevaNoticia = new NoticiaVO();

                            // Positions 0 to 3 are id, title, description and date. The id must be
                            // a decimal integer string; otherwise NumberFormatException stops the
                            // loop and the result is false. The date is kept as the service's
                            // text.
                            vNuevaNoticia.setId(Integer.parseInt(oNoticia.getProperty(0).toString()));
                            vNuevaNoticia.setTitulo(oNoticia.getProperty(1).toString());
                            vNuevaNoticia.setDescripcion(oNoticia.getProperty(2).toString());
                            vNuevaNoticia.setFecha(oNoticia.getProperty(3).toString());

                            noticias[i] = vNuevaNoticia;
                        }

                        devolver = true;
                    }
                } else {
                    devolver = false;
                }
            } catch (IOException | XmlPullParserException e) {
                devolver = false;
            } catch (Exception e) {
            }

            return devolver;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Opens the next screen whatever the result; the boolean only chooses what the Bundle
            // carries.
            openInicio(result);
        }

        /**
         * Abre la pantalla principal
         */
        private void openInicio(boolean resultado) {

            Bundle bundle = new Bundle();

            // SIN_NOTICIAS is a text flag, NO or SI, not a boolean; NOTICIAS is present only
            // alongside NO.
            if (resultado == true) {
                bundle.putString("SIN_NOTICIAS", "NO");
                // putParcelableArray accepts this array only because NoticiaVO is Parcelable; the
                // items are parcelled when the Intent is delivered.
                bundle.putParcelableArray("NOTICIAS", noticias);
            } else {
                bundle.putString("SIN_NOTICIAS", "SI");
            }

            Intent i = new Intent(LoadingActivity.this, InicioActivity.class);
            i.putExtras(bundle);
            startActivity(i);
            // finish removes the loading screen, so Back from InicioActivity does not come here
            // and rerun both tasks.
            finish();
        }
    }
}
