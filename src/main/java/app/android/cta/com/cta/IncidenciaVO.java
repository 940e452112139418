/*
 * Holds twenty-nine string values and three Boolean flags for one incident record and moves them
 * along two paths. The first path is an Android Parcel, where writeToParcel and the Parcel
 * constructor walk the fields in one fixed sequence. The second is ksoap2's KvmSerializable
 * interface, where an index from 0 to 31 picks a field in getProperty, setProperty and
 * getPropertyInfo. Both paths read and write the same private fields, so a value stored through a
 * plain setter or through setProperty is the one later parcelled or serialized. Every field starts
 * as an empty string or false, and the no-argument constructor keeps those values.
 */
package app.android.cta.com.cta;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * Incident record passed between Android components as a Parcelable and also read and written by
 * index through the KvmSerializable methods. Field order matters in three places: the index switches, the
 * Parcel constructor and writeToParcel.
 */
public class IncidenciaVO implements Parcelable, KvmSerializable {
	/**
	 * Declaration order matches the index numbering used by the three switches and the Parcel
	 * sequence: tipoTitulo is index 0 and mia is index 31. Keeping it aligned makes the four
	 * ordered listings easy to check against each other.
	 */
	private String tipoTitulo = "";
	private String tipoIncidencia = "";
	private String tipoSubIncidencia = "";
	private String lugarSubIncidencia = "";
	private String operadorSubIncidencia = "";
	/**
	 * Indices 5 and 6. The second field is exposed to ksoap2 as "ext_doca", not under its Java
	 * name.
	 */
	private String doca = "", extDoca = "";
	private String docb = "", extDocb = "";
	private String fecha = "", hora = "";
	/**
	 * Boxed flag at index 11, exposed as BOOLEAN_CLASS and parcelled as a single byte, not as a
	 * string.
	 */
	private Boolean pagoBillete = false;
	private String billete = "", extBillete = "";
	/**
	 * Boxed flag at index 14, handled the same way as pagoBillete.
	 */
	private Boolean hizoConsulta = false;
    private String consulta = "", extConsulta = "";
	private String nombre = "", apellido1 = "", apellidos2 = "";
	private String dni = "";
	private String telefono = "", telefono2 = "";
	private String email = "";
	private String tarjeta = "";
	private String comentario = "";
	private String direccion = "";
	private String cp = "";
	private String localidad = "";
	private String provincia = "";
	private String guid = "";
	/**
	 * Boxed flag at index 31. It is the last value in both the index numbering and the Parcel
	 * layout.
	 */
	private Boolean mia = false;


    // Número de propiedades serializables
    @Override
    public int getPropertyCount() {
        // Indices 0 to 31 are the valid ones. Adding a field means raising this to 33 and adding
        // case 32 to getProperty, setProperty and getPropertyInfo, so the count and the cases stay
        // equal.
        return 32;
    }

    // Devuelve el valor de la propiedad
    // en función de su posición
    @Override
    public Object getProperty(int i) {
        // Returns the field itself, so indices 11, 14 and 31 yield Boolean objects and every other
        // valid index yields a String.
        switch (i) {
            case 0:
                return  tipoTitulo;
            case 1:
                return  tipoIncidencia;
            case 2:
                return  tipoSubIncidencia;
            case 3:
                return  lugarSubIncidencia;
            case 4:
                return  operadorSubIncidencia;
            case 5:
                return doca;
            case 6:
                return  extDoca;
            case 7:
                return  docb;
            case 8:
                return extDocb;
            case 9:
                return  fecha;
            case 10:
                return hora;
            case 11:
                return pagoBillete;
            case 12:
                return  billete;
            case 13:
                return extBillete;
            case 14:
                return  hizoConsulta;
            case 15:
                return  consulta;
            case 16:
                return  extConsulta;
            case 17:
                return  nombre;
            case 18:
                return apellido1;
            case 19:
                return apellidos2;
            case 20:
                return  dni;
            case 21:
                return  telefono;
            case 22:
                return telefono2;
            case 23:
                return  email;
            case 24:
                return tarjeta;
            case 25:
                return comentario;
            case 26:
                return direccion;
            case 27:
                return  cp;
            case 28:
                return  localidad;
            case 29:
                return provincia;
            case 30:
                return  guid;
            case 31:
                return  mia;
        }
        // Reached only for indices outside 0 to 31, for example -1 or 32.
        return null;
    }

    // Asigna el valor de la propiedad
    // en función de su posición
    @Override
    public void setProperty(int i, Object o) {
        // String cases store o.toString(), so an Integer 5 is kept as "5", and a null o throws
        // NullPointerException. The three flag cases cast instead, so they accept only a Boolean,
        // and a String such as "true" throws ClassCastException. Indices outside 0 to 31 match no
        // case and change nothing.
        switch (i) {
            case 0:
                tipoTitulo =  o.toString();
                break;
            case 1:
                tipoIncidencia = o.toString();
                break;
            case 2:
                tipoSubIncidencia = o.toString();
                break;
            case 3:
                lugarSubIncidencia = o.toString();
                break;
            case 4:
                operadorSubIncidencia = o.toString();
                break;
            case 5:
                doca = o.toString();
                break;
            case 6:
                extDoca = o.toString();
                break;
            case 7:
                docb = o.toString();
                break;
            case 8:
                extDocb = o.toString();
                break;
            case 9:
                fecha = o.toString();
                break;
            case 10:
                hora = o.toString();
                break;
            case 11:
                pagoBillete = (Boolean)o;
                break;
            case 12:
                billete = o.toString();
                break;
            case 13:
                extBillete = o.toString();
                break;
            case 14:
                hizoConsulta  = (Boolean)o;
                break;
            case 15:
                consulta = o.toString();
                break;
            case 16:
                extConsulta = o.toString();
                break;
            case 17:
                nombre = o.toString();
                break;
            case 18:
                apellido1 = o.toString();
                break;
            case 19:
                apellidos2 = o.toString();
                break;
            case 20:
                dni = o.toString();
                break;
            case 21:
                telefono = o.toString();
                break;
            case 22:
                telefono2 = o.toString();
                break;
            case 23:
                email = o.toString();
                break;
            case 24:
                tarjeta = o.toString();
                break;
            case 25:
                comentario = o.toString();
                break;
            case 26:
                direccion = o.toString();
                break;
            case 27:
                cp = o.toString();
                break;
            case 28:
                localidad = o.toString();
                break;
            case 29:
                provincia = o.toString();
                break;
            case 30:
                guid = o.toString();
                break;
            case 31:
                mia = (Boolean)o;
                break;
        }
    }

    // Rellena el tipo y el nombre de una propiedad
    // en función de su posición
    @Override
    public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo info) {
        // Sets the type marker and the exposed name for each index, using the same numbering as
        // the getter. The hashtable argument is not read. Boolean fields get PropertyInfo.BOOLEAN_CLASS and
        // all others get PropertyInfo.STRING_CLASS. An unknown index leaves info untouched.
        switch (i) {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "tipoTitulo";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "tipoIncidencia";
                break;
            case 2:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "tipoSubIncidencia";
                break;
            case 3:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "lugarSubIncidencia";
                break;
            case 4:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "operadorSubIncidencia";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "doca";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                // The exposed name uses an underscore while the field is extDoca. Indices 8, 13
                // and 16 follow the same pattern, so those four names cannot be derived
                // mechanically from field names.
                info.name = "ext_doca";
                break;
            case 7:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "docb";
                break;
            case 8:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "ext_docb";
                break;
            case 9:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "fecha";
                break;
            case 10:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "hora";
                break;
            case 11:
                info.type = PropertyInfo.BOOLEAN_CLASS;
                info.name = "pagoBillete";
                break;
            case 12:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "billete";
                break;
            case 13:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "ext_billete";
                break;
            case 14:
                info.type = PropertyInfo.BOOLEAN_CLASS;
                info.name = "hizoConsulta";
                break;
            case 15:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "consulta";
                break;
            case 16:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "ext_consulta";
                break;
            case 17:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "nombre";
                break;
            case 18:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "apellido1";
                break;
            case 19:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "apellidos2";
                break;
            case 20:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "dni";
                break;
            case 21:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "telefono";
                break;
            case 22:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "telefono2";
                break;
            case 23:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "email";
                break;
            case 24:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "tarjeta";
                break;
            case 25:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "comentario";
                break;
            case 26:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "direccion";
                break;
            case 27:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "cp";
                break;
            case 28:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "localidad";
                break;
            case 29:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "provincia";
                break;
            case 30:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "guid";
                break;
            case 31:
                info.type = PropertyInfo.BOOLEAN_CLASS;
                info.name = "mia";
                break;
        }
    }

    /**
     * A Parcel carries no field names, so this must read in exactly the order writeToParcel
     * writes. Swapping the first two reads, for example, would put the tipoIncidencia text into
     * tipoTitulo and shift nothing else, which makes such a bug hard to spot. A string written as
     * null comes back as null, replacing the empty-string default.
     */
    public IncidenciaVO(Parcel src) {
        tipoTitulo = src.readString();
        tipoIncidencia = src.readString();
        tipoSubIncidencia = src.readString();
        lugarSubIncidencia = src.readString();
        operadorSubIncidencia = src.readString();
        doca = src.readString();
        extDoca = src.readString();
        docb = src.readString();
        extDocb = src.readString();
        fecha = src.readString();
        hora = src.readString();
        // Each flag is one byte; any nonzero value reads as true. The 1 and 0 that writeToParcel
        // emits therefore round-trip to true and false.
        pagoBillete = src.readByte() != 0;
        billete = src.readString();
        extBillete = src.readString();
        hizoConsulta = src.readByte() != 0;
        consulta = src.readString();
        extConsulta = src.readString();
        nombre = src.readString();
        apellido1 = src.readString();
        apellidos2 = src.readString();
        dni = src.readString();
        telefono = src.readString();
        telefono2 = src.readString();
        email = src.readString();
        tarjeta = src.readString();
        comentario = src.readString();
        direccion = src.readString();
        cp = src.readString();
        localidad = src.readString();
        provincia = src.readString();
        guid = src.readString();
        mia = src.readByte() != 0;
    }
    /**
     * Used when building a record field by field. Every field keeps its initializer: empty strings
     * and false flags.
     */
    public IncidenciaVO() {
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcelled data contains no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Defines the layout the Parcel constructor depends on. It is eleven strings (indices 0 to
        // 10), the pagoBillete byte, two strings, the hizoConsulta byte, sixteen strings (indices
        // 15 to 30), then the mia byte. The flags argument is not read.
        dest.writeString(tipoTitulo);
        dest.writeString(tipoIncidencia);
        dest.writeString(tipoSubIncidencia);
        dest.writeString(lugarSubIncidencia);
        dest.writeString(operadorSubIncidencia);
        dest.writeString(doca);
        dest.writeString(extDoca);
        dest.writeString(docb);
        dest.writeString(extDocb);
        dest.writeString(fecha);
        dest.writeString(hora);
        // The ternary unboxes the flag, so a null set through setPagoBillete or setProperty makes
        // this line throw NullPointerException. The same holds for the other two flags below.
        dest.writeByte((byte) (pagoBillete ? 1 : 0));
        dest.writeString(billete);
        dest.writeString(extBillete);
        dest.writeByte ((byte) (hizoConsulta ? 1 : 0)); //if myBoolean == true, byte == 1
        dest.writeString(consulta);
        dest.writeString(extConsulta);
        dest.writeString(nombre);
        dest.writeString(apellido1);
        dest.writeString(apellidos2);
        dest.writeString(dni);
        dest.writeString(telefono);
        dest.writeString(telefono2);
        dest.writeString(email);
        dest.writeString(tarjeta);
        dest.writeString(comentario);
        dest.writeString(direccion);
        dest.writeString(cp);
        dest.writeString(localidad);
        dest.writeString(provincia);
        dest.writeString(guid);
        dest.writeByte ((byte) (mia ? 1 : 0)); //if myBoolean == true, byte == 1
    }

    /**
     * Stores the boxed argument unchanged. A null is accepted here but makes writeToParcel fail
     * later.
     */
    public void setPagoBillete(Boolean pagoBillete) {
        this.pagoBillete = pagoBillete;
    }

    /**
     * Android looks up a static field with exactly this name to rebuild instances.
     * createFromParcel delegates to the Parcel constructor. newArray returns an array of the
     * requested size whose slots are all null.
     */
    public static final Parcelable.Creator<IncidenciaVO> CREATOR = new Parcelable.Creator() {
        public IncidenciaVO createFromParcel(Parcel in) {
            return new IncidenciaVO(in);
        }

        public IncidenciaVO[] newArray(int size) {
            return new IncidenciaVO[size];
        }
    };

    public void setTipoTitulo(String tipoTitulo) {
        this.tipoTitulo = tipoTitulo;
    }


    /**
     * Only a subset of fields has accessors. extDoca, extDocb, extBillete and extConsulta have
     * neither getter nor setter, so they change only through setProperty at indices 6, 8, 13 and
     * 16 or by unparcelling.
     */
    public String getDoca() {
        return doca;
    }

    /**
     * Boxed flag at index 14. As with the other flags, null is stored as given and breaks
     * writeToParcel.
     */
    public void setHizoConsulta(Boolean hizoConsulta) {
        this.hizoConsulta = hizoConsulta;
    }

    /**
     * Index 5. The value is stored as given, with no trimming or validation.
     */
    public void setDoca(String doca) {

        this.doca = doca;
    }


    public String getBillete() {
        return billete;
    }

    public String getTarjeta() {
        return tarjeta;
    }

    /**
     * Index 24. The value is stored unchanged, and no check limits its length or format.
     */
    public void setTarjeta(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public String getTipoIncidencia() {

        return tipoIncidencia;
    }

    /**
     * Index 31 and the final byte in the Parcel. A null here makes writeToParcel throw when it
     * unboxes the flag.
     */
    public void setMia(Boolean mia) {

        this.mia = mia;
    }

    public void setDocb(String docb) {
        this.docb = docb;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellidos2() {
        return apellidos2;
    }

    public String getApellido1() {
        return apellido1;
    }

    public String getDni() {
        return dni;
    }


    public String getConsulta() {
        return consulta;
    }

    public void setTipoSubIncidencia(String tipoSubIncidencia) {
        this.tipoSubIncidencia = tipoSubIncidencia;
    }

    public void setTipoIncidencia(String tipoIncidencia) {

        this.tipoIncidencia = tipoIncidencia;
    }

    public void setOperadorSubIncidencia(String operadorSubIncidencia) {

        this.operadorSubIncidencia = operadorSubIncidencia;
    }

    public void setBillete(String billete) {

        this.billete = billete;
    }


    public void setConsulta(String consulta) {
        this.consulta = consulta;
    }


    public void setLugarSubIncidencia(String lugarSubIncidencia) {

        this.lugarSubIncidencia = lugarSubIncidencia;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setApellidos2(String apellidos2) {
        this.apellidos2 = apellidos2;
    }

    public void setApellido1(String apellido1) {
        this.apellido1 = apellido1;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    /**
     * Index 9. The value is kept as free text; nothing in this class parses it or checks that it
     * pairs with hora.
     */
    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    /**
     * Index 10. Like fecha, it is stored as an unparsed string.
     */
    public void setHora(String hora) {
        this.hora = hora;

    }

    /**
     * Index 21. telefono2 at index 22 is set separately, and either may stay as the empty default.
     */
    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public void setTelefono2(String telefono2) {
        this.telefono2 = telefono2;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    /**
     * Index 27. The value is stored as a string with no numeric conversion, so leading zeros are
     * kept.
     */
    public void setCp(String cp) {
        this.cp = cp;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }


    /**
     * Index 30 and the last string written to the Parcel, just before the mia byte. No format
     * check is made on the value.
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

}
