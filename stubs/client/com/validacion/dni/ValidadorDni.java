// Stand-in for the DNI validator library the app was built with (not served anywhere): checks a Spanish
// DNI (8 digits + letter) or NIE (X/Y/Z + 7 digits + letter) and its upper-case control letter, no hyphen.
package com.validacion.dni;

public class ValidadorDni {
    private static final String LETRAS = "TRWAGMYFPDXBNJZSQVHLCKE";

    /** 1 valid, 0 wrong format, -1 wrong control letter. */
    public int validar(String dni) {
        if (dni == null || !dni.matches("[0-9]{8}[A-Z]|[XYZ][0-9]{7}[A-Z]")) {
            return 0;
        }
        String numero = "XYZ".indexOf(dni.charAt(0)) >= 0
                ? "XYZ".indexOf(dni.charAt(0)) + dni.substring(1, 8) : dni.substring(0, 8);
        return LETRAS.charAt(Integer.parseInt(numero) % 23) == dni.charAt(8) ? 1 : -1;
    }
}
