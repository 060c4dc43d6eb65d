package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;

import es.lorlavan.paysys.Operative.DTO.RedCLSLoginData;
import es.lorlavan.paysys.Operative.Managers.RedCLSMerchantConfigurationManager;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedCLSTermsAndConditionsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single merchant code, shared by every request data object.
     */
    private final List<String> fucs = Collections.singletonList("999008881");
    /**
     * Set by signIn before each test and passed to every request.
     */
    private RedCLSLoginDataResponse login;

    @Before
    public void signIn() {
        standin.StandIn.start();
        RedCLSConfigurationLibrary.setiEntorno(2);
        login = RedCLSMerchantConfigurationManager.login(new RedCLSLoginData(context, "pruebas", "pruebas1234"));
    }

    @After
    public void production() {
        // The environment is a static setting and one test switches it to 1, so it is reset after
        // each test.
        RedCLSConfigurationLibrary.setiEntorno(2);
    }

    @Test
    public void signedInMerchantsQueryAndAcceptTheTermsInForce() {
        RedCLSTermsAndCondQueryVersionResponse query = RedCLSTermsAndConditionsManager.queryTermsVersions(context,
                new RedCLSTermsAndCondQueryVersionData(fucs), login);
        assertEquals("0 Version vigente 1.0", query.getCode() + " " + query.getMensaje() + " " + query.getVersion());

        RedCLSTermsAndCondAcceptPetitionResponse accepted = RedCLSTermsAndConditionsManager.aceptTerms(context,
                new RedCLSTermsAndCondAcceptPetitionData(fucs, query.getVersion()), login);
        assertEquals("0 Terminos aceptados", accepted.getCode() + " " + accepted.getMensaje());
        RedCLSTermsAndCondAcceptPetitionResponse old = RedCLSTermsAndConditionsManager.aceptTerms(context,
                new RedCLSTermsAndCondAcceptPetitionData(fucs, "0.9"), login);
        // Accepting a version other than the one in force gives code 31.
        assertEquals(31, old.getCode());

        // The merchants from sign-in already report acceptance, so none is listed.
        assertEquals(Collections.emptyList(), RedCLSTermsAndConditionsManager.dameListaComerciosSinAceptar(login.getMerchantList()));
        // A login response built by hand with two merchants. Only those with aceptaTYC false are
        // returned, by their fuc.
        RedCLSLoginDataResponse two = new Gson().fromJson("{\"comercios\":[{\"fuc\":\"111\",\"aceptaTYC\":true},"
                + "{\"fuc\":\"222\",\"aceptaTYC\":false}]}", RedCLSLoginDataResponse.class);
        assertEquals(Arrays.asList("222"), RedCLSTermsAndConditionsManager.dameListaComerciosSinAceptar(two.getMerchantList()));
    }

    @Test
    public void noConnectionAndUnreachableServerComeBackAsErrorResponses() {
        RedCLSConfigurationLibrary.setiEntorno(1); // integration host: not mapped, so not reachable
        RedCLSTermsAndCondQueryVersionResponse unreachable = RedCLSTermsAndConditionsManager.queryTermsVersions(context,
                new RedCLSTermsAndCondQueryVersionData(fucs), login);
        // An unreachable host comes back as a response with code 1010, not as an exception.
        assertEquals("1010 ERROR: Inaccesible server", unreachable.getCode() + " " + unreachable.getMensaje());

        // Removes Robolectric's active network. Environment 1 is still set, yet the result is
        // 1004, not 1010, so the connectivity check comes before any request.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RedCLSTermsAndCondAcceptPetitionResponse offline = RedCLSTermsAndConditionsManager.aceptTerms(context,
                new RedCLSTermsAndCondAcceptPetitionData(fucs, "1.0"), login);
        assertEquals("1004 ERROR: No Connection", offline.getCode() + " " + offline.getMensaje());
    }
}
