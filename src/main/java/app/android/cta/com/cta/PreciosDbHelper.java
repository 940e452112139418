/*
 * Opens the local price database, whose single PRECIOS table holds a price per ticket type and
 * zone count. Both creation and a version increase build the table from createSql. An upgrade
 * drops the existing rows, so prices must be fetched again afterwards.
 */
package app.android.cta.com.cta;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PreciosDbHelper extends SQLiteOpenHelper {

    /**
     * The one schema used by onCreate and onUpgrade. Its columns match the INSERT in the price
     * download.
     */
    String createSql = "CREATE TABLE PRECIOS (IDABONO INTEGER, ZONAS INTEGER, PRECIO REAL)";

    // Constructor.
    public PreciosDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Crea la tabla.
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Recrea la tabla.
        db.execSQL("DROP TABLE IF EXISTS PRECIOS");
        db.execSQL(createSql);
    }

    // Las bases que guardan como versión el id del recurso se abren sin cambios: el esquema es el mismo.
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
