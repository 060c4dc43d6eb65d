/*
 * Groups the Context, the user name and the old and new passwords needed for a password change.
 * The values come from the four-argument constructor or from the setters and are read back through
 * getters. The only processing is that the user name is stored upper-cased whenever it is set.
 */
package es.lorlavan.paysys.Operative.DTO;

import android.content.Context;

import java.util.Locale;

/**
 * Objeto que agrupa los datos necesarios para llevar a cabo una operación de cambio de contraseña.
 * <p> En su interior almacena, además del Context requerido, tanto el usuario con el cual se va
 * a ejecutar el cambio, como la contraseña antigua y la contraseña nueva.</p>
 */
public class RedCLSChangePassData {

    private Context context = null;
    private String user = null;
    private String oldPass = null;
    private String newPass = null;

    /**
     * Leaves all four fields null; calling setUser is the only way to get an upper-cased user.
     */
    public RedCLSChangePassData() {
    }

    /**
     * @param context Context de la aplicación
     * @param user Usuario con el cual se va a cambiar la contraseña
     * @param oldPass Contraseña antigua
     * @param newPass Contraseña nueva
     */
    public RedCLSChangePassData(Context context, String user, String oldPass, String newPass) {
        super();
        this.context = context;
        // Goes through setUser, so the constructor also upper-cases the name, and a null user
        // throws NullPointerException here.
        this.setUser(user);
        this.oldPass = oldPass;
        this.newPass = newPass;
    }

    public Context getContext() {
        return context;
    }

    public String getNewPass() {
        return newPass;
    }

    public String getOldPass() {
        return oldPass;
    }

    public String getUser() {
        return user;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Setea la nueva contraseña para ser modificada.
     * @param newPass Contraseña nueva
     */
    public void setNewPass(String newPass) {
        this.newPass = newPass;
    }

    /**
     * Setea la contraseña que se va a substituir.
     * @param oldPass Contraseña antigua
     */
    public void setOldPass(String oldPass) {
        this.oldPass = oldPass;
    }

    /**
     * Setea el nombre de usuario con el cual se ejecutará el cambio de contraseña.
     * <p>El parámetro es traspasado directamente a mayusculas.</p>
     * @param user Nombre de usuario
     */
    public void setUser(String user) {
        // Locale.ROOT keeps the result independent of the device language, e.g. "user1" always
        // becomes "USER1", whereas a Turkish locale would turn i into a dotted capital İ.
        this.user = user.toUpperCase(Locale.ROOT);
    }

    /**
     * The Context is left out and the passwords are masked; the fields appear between single
     * quotes, with null shown as null.
     */
    @Override
    public String toString() {
        return "RedCLSChangePassData{" +
                "user='" + user + '\'' +
                ", oldPass='" + (oldPass == null ? null : "****") + '\'' +
                ", newPass='" + (newPass == null ? null : "****") + '\'' +
                '}';
    }
}
