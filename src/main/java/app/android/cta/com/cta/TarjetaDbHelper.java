/*
 * Opens the SQLite database with the tarjetas table of saved cards, holding id, type, name, number
 * and dni, and creates the table on first open.
 */
package app.android.cta.com.cta;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TarjetaDbHelper extends SQLiteOpenHelper {

    /**
     * The id column must be named _id, because CursorAdapter, which both card adapters extend,
     * requires it.
     */
    String createSql = "CREATE TABLE tarjetas (_id INTEGER, tipo INTEGER, nombre TEXT, numero TEXT, dni TEXT)";

    public TarjetaDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops every saved card before recreating the empty table.
        db.execSQL("DROP TABLE IF EXISTS tarjetas");
        db.execSQL(createSql);
    }

    // Las bases que guardan como versión el id del recurso se abren sin cambios: el esquema es el mismo.
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
