/*
 * Holds recipient and sender data as ten strings and carries them between Android components as a
 * Parcelable; it also builds a signing string from them. Values enter through the public
 * constructor or the setters, which store them unchanged. CREATOR rebuilds an instance from a
 * Parcel through the protected constructor and readFromParcel. Parcel strings are read back purely
 * by position, so readFromParcel and writeToParcel must list the fields in the same order.
 */
package es.lorlavan.paysys.Operative.DTO;

import android.os.Parcel;
import android.os.Parcelable;

import es.lorlavan.paysys.iTPVPC.RedCLSiTPVPCUtils;

public class AFTData implements Parcelable {

    /** Nombre del receptor. */
    private String rcpFirstName = null;
    /** Primer apellido del receptor. */
    private String rcpLastName = null;
    /** Dirección del receptor. */
    private String rcpAddress = null;
    /** Ciudad del receptor. */
    private String rcpCity = null;
    /** Código de país del receptor. */
    private String rcpCountry = null;
    /** Número de la cuenta de pago del receptor. */
    private String rcpAccountNumber = null;
    /** Tipo de cuenta de pago del receptor. */
    private String rcpAccountNumberType = null;
    /** Nombre del emisor. */
    private String sndName = null;
    /** Código identificativo de la transferencia. */
    private String utr = null;
    /**
     * Written last to the parcel and emitted inside the BAI tag of getDatosFirma; it has no other
     * use in this class.
     */
    private String bai = null;

    /**
     * Used only by CREATOR; the fields are filled in the order writeToParcel wrote them.
     */
    protected AFTData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Declared with the raw Creator type, so the overridden newArray and createFromParcel return
     * Object and delegate to the typed createArray and createItem.
     */
    public static final Creator<AFTData> CREATOR = new Creator() {
        public AFTData createItem(Parcel parcel) {
            return new AFTData(parcel);
        }

        public AFTData[] createArray(int size) {
            return new AFTData[size];
        }

        @Override
        public Object[] newArray(int size) {
            return this.createArray(size);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.createItem(parcel);
        }
    };

    /**
     * Any argument may be null; each is stored through its setter without checks, with UTR going
     * to utr and BAI to bai.
     */
    public AFTData(String rcpFirstName, String rcpLastName, String rcpAddress, String rcpCity, String rcpCountry, String rcpAccountNumber, String rcpAccountNumberType, String sndName, String UTR, String BAI) {
        super();
        this.setRcpFirstName(rcpFirstName);
        this.setRcpLastName(rcpLastName);
        this.setRcpAddress(rcpAddress);
        this.setRcpCity(rcpCity);
        this.setRcpContry(rcpCountry);
        this.setRcpAccountNumber(rcpAccountNumber);
        this.setRcpAccountNumberType(rcpAccountNumberType);
        this.setSndName(sndName);
        this.setUtr(UTR);
        this.setBai(BAI);
    }

    public String getBai() {
        return this.bai;
    }

    /**
     * Tags follow a fixed order that differs from the field order: first name, last name, city,
     * country, address, sender name, account number, account type, UTR, BAI. A null field turns
     * into the text null, e.g. a missing city yields <rcpCity>null</rcpCity>, and values are not
     * escaped. The default-charset bytes go to RedCLSiTPVPCUtils.convertToHex, whose result is
     * returned. Changing a tag name or the order therefore changes the output.
     */
    public String getDatosFirma() {
        String datosFirma = "<rcpFirstName>" + this.getRcpFirstName() + "</rcpFirstName>" + "<rcpLastName>" + this.getRcpLastName() + "</rcpLastName>" + "<rcpCity>" + this.getRcpCity() + "</rcpCity>" + "<rcpCountry>" + this.getRcpContry() + "</rcpCountry>" + "<rcpAddress>" + this.getRcpAddress() + "</rcpAddress>" + "<sndName>" + this.getSndName() + "</sndName>" + "<rcpAccountNumber>" + this.getRcpAccountNumber() + "</rcpAccountNumber>" + "<rcpAccountNumberType>" + this.getRcpAccountNumberType() + "</rcpAccountNumberType>" + "<UTR>" + this.getUtr() + "</UTR>" + "<BAI>" + this.getBai() + "</BAI>";
        return RedCLSiTPVPCUtils.convertToHex(datosFirma.getBytes());
    }

    public String getRcpAccountNumber() {
        return this.rcpAccountNumber;
    }

    public String getRcpAccountNumberType() {
        return this.rcpAccountNumberType;
    }

    public String getRcpAddress() {
        return this.rcpAddress;
    }

    public String getRcpCity() {
        return this.rcpCity;
    }

    public String getRcpContry() {
        return this.rcpCountry;
    }

    public String getRcpFirstName() {
        return this.rcpFirstName;
    }

    public String getRcpLastName() {
        return this.rcpLastName;
    }

    public String getSndName() {
        return this.sndName;
    }

    public String getUtr() {
        return this.utr;
    }

    /**
     * No file descriptors or other special objects are written, so 0 is returned.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setBai(String BAI) {
        this.bai = BAI;
    }

    public void setRcpAccountNumber(String accountNumber) {
        this.rcpAccountNumber = accountNumber;
    }

    public void setRcpAccountNumberType(String accountNumberType) {
        this.rcpAccountNumberType = accountNumberType;
    }

    public void setRcpAddress(String address) {
        this.rcpAddress = address;
    }

    public void setRcpCity(String city) {
        this.rcpCity = city;
    }

    public void setRcpContry(String country) {
        this.rcpCountry = country;
    }

    public void setRcpFirstName(String name) {
        this.rcpFirstName = name;
    }

    public void setRcpLastName(String lastName) {
        this.rcpLastName = lastName;
    }

    public void setSndName(String sndName) {
        this.sndName = sndName;
    }

    public void setUtr(String UTR) {
        this.utr = UTR;
    }

    /**
     * Reads in exactly the order writeToParcel writes: first name, last name, address, city,
     * country, account number, account type, sender name, utr, bai. A new field must be added at
     * the same position in both methods.
     */
    private void readFromParcel(Parcel in) {
        this.setRcpFirstName(in.readString());
        this.setRcpLastName(in.readString());
        this.setRcpAddress(in.readString());
        this.setRcpCity(in.readString());
        this.setRcpContry(in.readString());
        this.setRcpAccountNumber(in.readString());
        this.setRcpAccountNumberType(in.readString());
        this.setSndName(in.readString());
        this.setUtr(in.readString());
        this.setBai(in.readString());
    }

    /**
     * flags are ignored. writeString accepts null and the matching readString restores it as null,
     * so unset fields survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getRcpFirstName());
        dest.writeString(this.getRcpLastName());
        dest.writeString(this.getRcpAddress());
        dest.writeString(this.getRcpCity());
        dest.writeString(this.getRcpContry());
        dest.writeString(this.getRcpAccountNumber());
        dest.writeString(this.getRcpAccountNumberType());
        dest.writeString(this.getSndName());
        dest.writeString(this.getUtr());
        dest.writeString(this.getBai());
    }
}
