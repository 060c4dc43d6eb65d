/*
 * Gson mapping of the nested paygoldDetails object inside an operation: four strings taken from
 * the expiryDate, url, email and phone keys, stored as received with no parsing or validation.
 * Absent keys leave their fields null, and the setters assign without checks.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

public class PaygoldDetails {

@SerializedName("expiryDate")
private String expiryDate;

@SerializedName("url")
private String url;

@SerializedName("email")
private String email;

@SerializedName("phone")
private String phone;


    public String getEmail() {
        return email;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrl() {
        return url;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
