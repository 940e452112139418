package app.android.cta.com.cta;

public class Tarjeta {

    private Integer type;
    private String number;
    private String title;
    private Integer id;
    private Integer typeId;
    private Integer code;
    private String dni;
    private boolean active = false;

    public Tarjeta() {
        type = 2;
        number = "";
        title = "";
        id = 0;
        typeId = 0;
        code = 0;
        dni = "";
    }

    public String getTitle() { return this.title; }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setNumber(String number) { this.number = number; }

    public Integer getId() {
        return this.id;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getTypeId() {
        return this.typeId;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDni(String dni) {
        this.dni = dni;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getDni() {
        return this.dni;
    }

    public boolean isActive() {
        return active;
    }
}
