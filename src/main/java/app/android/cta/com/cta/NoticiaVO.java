/*
 * Holds one news item for the home list and carries it inside an Intent extra as a Parcelable.
 * writeToParcel and the Parcel constructor handle an int and three strings positionally, so both
 * must keep the same order and types. CREATOR lets the platform rebuild the items when the
 * receiving activity reads the array extra.
 */
package app.android.cta.com.cta;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Noticia de la pantalla principal, pasada de LoadingActivity a InicioActivity como Parcelable.
 */
public class NoticiaVO implements Parcelable {
    private int id;
    private String titulo;
    private String descripcion;
    private String fecha;

    /**
     * Empty item for the caller to fill through the setters.
     */
    public NoticiaVO() {

    }

    /**
     * The read order must match writeToParcel: id, titulo, descripcion, fecha.
     */
    public NoticiaVO(Parcel parcel) {
        this.id = parcel.readInt();
        this.titulo = parcel.readString();
        this.descripcion = parcel.readString();
        this.fecha = parcel.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string is written and read back as null, keeping the later fields aligned.
        dest.writeInt(this.id);
        dest.writeString(this.titulo);
        dest.writeString(this.descripcion);
        dest.writeString(this.fecha);
    }

    /**
     * Looked up by name by the platform when rebuilding the array, so it must stay public, static
     * and named CREATOR.
     */
    public static final Parcelable.Creator<NoticiaVO> CREATOR
            = new Parcelable.Creator<NoticiaVO>() {
        @Override
        public NoticiaVO createFromParcel(Parcel in) {
            return new NoticiaVO(in);
        }

        @Override
        public NoticiaVO[] newArray(int size) {
            return new NoticiaVO[size];
        }
    };
}
