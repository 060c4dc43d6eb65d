/*
 * Checks that the data classes read the payment server's JSON replies through Gson and that two of
 * them keep their values as expected. A reply is built inline and parsed into InfoVirtualApi, a
 * list of operations, and into InfoVirtualApiDetalle, a single operation. An AFTData is written to
 * an Android Parcel and rebuilt through its CREATOR. A RedCLSChangePassData is checked for how it
 * stores the user and what its toString shows.
 */
package es.lorlavan.paysys.Operative.DTO;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies a working Parcel on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class DtoParsingTest {

    @Test
    public void virtualApiRepliesParseIntoTheirClasses() {
        // The same operation object is both an entry of the list reply and the data of the detail
        // reply, so both classes must map the same field names.
        String operation = "{\"order\":\"000123\",\"amount\":\"12.50\",\"state\":\"F\",\"cardNumber\":\"454881******0003\","
                + "\"paygoldDetails\":{\"expiryDate\":\"2025-12-31\",\"url\":\"https://pay.example/x\",\"email\":\"a@b.es\",\"phone\":\"600000000\"}}";
        // The second entry carries only an order, so its missing paygoldDetails must come back as
        // null.
        InfoVirtualApi list = new Gson().fromJson("{\"result\":{\"code\":\"0\",\"description\":\"OK\"},"
                + "\"data\":{\"numRecords\":2,\"operations\":[" + operation + ",{\"order\":\"000124\"}]}}", InfoVirtualApi.class);
        assertEquals("OK", list.getResult().getDescription());
        assertEquals(2, list.getData().getNumRecords());
        OperationsVirtualApi first = list.getData().getOperations().get(0);
        assertEquals("000123 12.50 F 454881******0003", first.getOrder() + " " + first.getAmount() + " " + first.getState() + " " + first.getCardNumber());
        assertEquals("https://pay.example/x", first.getPaygoldDetails().getUrl());
        assertNull(list.getData().getOperations().get(1).getPaygoldDetails());

        // This result has no description, and parsing must still succeed.
        InfoVirtualApiDetalle detail = new Gson().fromJson("{\"result\":{\"code\":\"0\"},\"data\":" + operation + "}", InfoVirtualApiDetalle.class);
        assertEquals("600000000", detail.getData().getPaygoldDetails().getPhone());
    }

    @Test
    public void aftDataCrossesAParcelAndPasswordChangeUserIsUpperCased() {
        AFTData sent = new AFTData("Ana", "Ruiz", "Calle Mayor 1", "Madrid", "ES", "ES7620770024003102575766", "IBAN", "Tienda", "UTR01", null);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Reading starts where the position stands, so without the rewind to 0 the CREATOR would
        // read past the written data.
        parcel.setDataPosition(0);
        // The CREATOR must read the fields in the order writeToParcel wrote them, or values land
        // in the wrong getters.
        AFTData received = AFTData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(sent.getDatosFirma(), received.getDatosFirma());
        assertEquals("Calle Mayor 1", received.getRcpAddress());
        // The last constructor argument was null, and it must still be null after the round trip.
        assertNull(received.getBai());

        assertEquals("USUARIO1", new RedCLSChangePassData(null, "usuario1", "old", "new").getUser());
        // The regex matches the old or the new password anywhere in the text, so the test fails if
        // toString shows either one.
        assertFalse(new RedCLSChangePassData(null, "usuario1", "old1", "new1").toString().matches(".*(old1|new1).*"));
    }
}
