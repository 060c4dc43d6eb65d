/*
 * Maps the integer returned by RedCLSConfigurationLibrary.getiEntorno() to the address of each
 * remote service the package calls, with one static method per service. Each method calls
 * getiEntorno() on every invocation and walks an if-else chain of equality tests, so a changed
 * value takes effect on the next call with no cached state here. Values a chain does not list fall
 * through to its final default. The services do not all list the same values, so one value can
 * reach different host families depending on the service. Two methods build java.net.URL objects
 * and return null if parsing fails. checkTerminalPermissions validates a terminal's type and
 * service list through ServiceAccessChecker, and on failure writes the error into the response it
 * is given.
 */
package es.lorlavan.paysys.Operative.Managers;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builders de endpoints dependientes de {@code iEntorno}.
 */
class Endpoints {

    // ──────────────────────────────────────────────────────────────────────
    // Autenticacion / firma
    // ──────────────────────────────────────────────────────────────────────

    static String getSignatureServiceUrl() {
        // Only values 0, 1 and 3 get their own host here, and 3 uses port 29443 where 0 and 1 use
        // 27443. Every other value, including 2 and 4 through 8, gets the default address with no
        // explicit port. For example, a value of 6 yields the default address, not a storechain
        // one, unlike getBoletasServiceUrl.
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/firma/services/SerClsWSFirma";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            sURL = "https://pos-i.payments.example:27443/firma/services/SerClsWSFirma";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/firma/services/SerClsWSFirma";
        } else {
            sURL = "https://pos.payments.example/firma/services/SerClsWSFirma";
        }
        return sURL;
    }

    // ──────────────────────────────────────────────────────────────────────
    // Boletas / tax-free / permisos
    // ──────────────────────────────────────────────────────────────────────

    static String getBoletasServiceUrl() {
        // Values 1 and 3 share one branch here, unlike getSignatureServiceUrl where 3 has its own
        // host. Each test is an equality on a distinct value, so the branch order does not change
        // the result. A new value must get its own branch before the final else, or it resolves to
        // the production default.
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            sURL = "https://storechain-i.pos.payments.example:27443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://storechain-c.pos.payments.example:29443/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            sURL = "https://storechain.pos.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            sURL = "https://railway.pos.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            sURL = "https://railway.pos-i.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        } else {
            // PRODUCCION
            sURL = "https://pos.payments.example/TPV_PC/services/SerClsWSGestionBoletas";
        }
        return sURL;
    }

    /**
     * Only 0, the pair 1 and 3, and 4 are listed, so the values 5 to 8 all receive the default
     * address. The 4 branch and the default both spell out port 443, which is the HTTPS default,
     * so they reach the same port as an address with no port.
     */
    static String getTaxFreeServiceUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSOperTaxFree";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1 || RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSOperTaxFree";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            sURL = "https://railway.pos.payments.example:443/TPV_PC/services/SerClsWSOperTaxFree";
        } else {
            // PRODUCCION
            sURL = "https://pos.payments.example:443/TPV_PC/services/SerClsWSOperTaxFree";
        }
        return sURL;
    }

    /**
     * Returns true when the caller may go on. On false it has already filled oAns through
     * fillWithException, so the caller only needs to return oAns. Four outcomes: a type other than
     * 2 gives code 1022, and the message includes the received type; a null terminalData gives
     * true with no check; type 2 with service "100101" gives true; type 2 without that service
     * gives code 1023.
     */
    static boolean checkTerminalPermissions(final RedCLSTerminalData terminalData, final RedCLSGenericOperativeResponse oAns) {
        RedCLSProcesoErroneoException oUnable;
        // The null test must come first. The && short-circuits, so a null terminal skips to the
        // next branch instead of throwing on getType().
        if (terminalData != null && terminalData.getType() != 2) {
            // El terminal debe ser de tipo 2
            oUnable = RedCLSErrorCodes.getExceptionFromCode(
                    1022,
                    "Terminal no válido (Esperado: 2, recibido " + terminalData.getType() + ")"
            );
        } else if (terminalData == null || ServiceAccessChecker.hasService(terminalData, "100101")) {
            // A null terminalData reaches this line because the || short-circuits before
            // hasService. hasService would otherwise call getServices() on null, since
            // ServiceAccessChecker does no null check.
            return true;
        } else {
            // El terminal no tiene el servicio
            oUnable = RedCLSErrorCodes.getExceptionFromCode(
                    1023,
                    "El terminal no tiene los permisos necesarios (100101)"
            );
        }
        // Both failure branches end here, so oAns receives exactly one exception per failed check.
        // oAns must therefore be non-null whenever a check can fail.
        oAns.fillWithException(oUnable);
        return false;
    }

    // ──────────────────────────────────────────────────────────────────────
    // ITPVPC (SOAP)
    // ──────────────────────────────────────────────────────────────────────

    static URL getITPVPCUrl() {
        // Unlike the string getters, values 0, 1, 3, 4, 5, 6, 7 and 8 all have explicit entries
        // here, so only 2 and unlisted values reach the default. The 8 branch names port 443
        // explicitly.
        URL url;
        try {
            if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
                url = new URL("https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
                url = new URL("https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
                url = new URL("https://pos-c.payments.example:29443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
                url = new URL("https://railway.pos.payments.example/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
                url = new URL("https://railway.pos-i.payments.example:443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
                url = new URL("https://storechain-i.pos.payments.example:27443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
                url = new URL("https://storechain-c.pos.payments.example:29443/TPV_PC/services/SerClsWSiTPVPC");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
                url = new URL("https://storechain.pos.payments.example/TPV_PC/services/SerClsWSiTPVPC");
            } else {
                url = new URL("https://pos.payments.example/TPV_PC/services/SerClsWSiTPVPC");
            }
        } catch (MalformedURLException e) {
            // Any MalformedURLException from a constructor above is logged here and turned into a
            // null return. Callers get null rather than an exception and must check for it before
            // opening a connection.
            Log.e("RedCLSManagerUtils", "MarformedURLException in \"dameURLiTPVPC\"");
            url = null;
        }
        return url;
    }

    /**
     * Every branch builds the same http address, so the result is the same for any environment
     * value. Like getITPVPCUrl, it returns null instead of throwing if the address cannot be
     * parsed.
     */
    static URL getNameSpaceUrl() {
        URL url;
        try {
            if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
                url = new URL("http://webservices.pos.legacy-payments.example/");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
                url = new URL("http://webservices.pos.legacy-payments.example/");
            } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
                url = new URL("http://webservices.pos.legacy-payments.example/");
            } else {
                url = new URL("http://webservices.pos.legacy-payments.example/");
            }
        } catch (MalformedURLException e) {
            Log.e("RedCLSManagerUtils", "MarformedURLException in \"dameURLNameSpace\"");
            url = null;
        }
        return url;
    }

    /**
     * Uses the same value-to-host mapping as getITPVPCUrl, except that the 8 branch gives no
     * explicit port. getSoapWsdlUrl returns this same address plus "?WSDL" for every value, so a
     * host changed here has to be changed there too.
     */
    static String getSoapRequestUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            sURL = "https://railway.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            sURL = "https://railway.pos-i.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            sURL = "https://storechain-i.pos.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://storechain-c.pos.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            sURL = "https://storechain.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        } else {
            // PRODUCCION
            sURL = "https://pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP";
        }
        return sURL;
    }

    /**
     * Lists the same eight values as getSoapRequestUrl (0, 1, 3, 4, 5, 6, 7, 8), in a different
     * order, with the same host for each. Value 2 and any unlisted value get the default.
     */
    static String getConsultaUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            sURL = "https://storechain-i.pos.payments.example:27443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://storechain-c.pos.payments.example:29443/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            sURL = "https://storechain.pos.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            sURL = "https://railway.pos.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            sURL = "https://railway.pos-i.payments.example/TPV_PC/services/SerClsWSConsulta";
        } else {
            // PRODUCCION
            sURL = "https://pos.payments.example/TPV_PC/services/SerClsWSConsulta";
        }
        return sURL;
    }

    /**
     * Each branch equals the matching branch of getSoapRequestUrl with the "?WSDL" query appended.
     * If the two drift apart, the service description and the endpoint it describes would be
     * fetched from different hosts.
     */
    static String getSoapWsdlUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            sURL = "https://railway.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            sURL = "https://railway.pos-i.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            sURL = "https://storechain-i.pos.payments.example:27443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://storechain-c.pos.payments.example:29443/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            sURL = "https://storechain.pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        } else {
            // PRODUCCION
            sURL = "https://pos.payments.example/TPV_PC/services/SerClsWSPeticionSOAP?WSDL";
        }
        return sURL;
    }

    // ──────────────────────────────────────────────────────────────────────
    // REST
    // ──────────────────────────────────────────────────────────────────────

    static String getRecoverPasswordUrl() {
        // Values 1, 3, 5 and 6 are grouped onto one host, while 4, 7 and 8 fall to the default.
        // For example, a value of 8 gives the default address here, whereas getCloseTurnUrl puts 8
        // in its grouped branch.
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/psa-front-end-web/services/gestionUsuario/v1/recordarPassword";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1
                || RedCLSConfigurationLibrary.getiEntorno() == 3
                || RedCLSConfigurationLibrary.getiEntorno() == 5
                || RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://pos-i.payments.example:27443/psa-front-end-web/services/gestionUsuario/v1/recordarPassword";
        } else {
            // PRODUCCION y resto de entornos
            sURL = "https://pos.payments.example/psa-front-end-web/services/gestionUsuario/v1/recordarPassword";
        }
        return sURL;
    }

    /**
     * Values 4 and 8 are not listed, so both get the default address. Values 5, 6 and 7 each have
     * their own storechain host.
     */
    static String getOfflineUploadUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            sURL = "https://storechain-i.pos.payments.example:27443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://storechain-c.pos.payments.example:29443/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            sURL = "https://storechain.pos.payments.example/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        } else {
            // PRODUCCION y resto de entornos
            sURL = "https://pos.payments.example/TPV_PC_ModAdmin/services/rest/tpvpcOffline/v2/uploadFile";
        }
        return sURL;
    }

    /**
     * Uses the same mapping as getOfflineUploadUrl and getInitializationUrl: 0, 1, 3, 5, 6 and 7
     * are explicit, and everything else is the default. The path carries v2, while closeTurn,
     * closeSession and terminalsettings use v1.
     */
    static String getChallengeUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            sURL = "https://storechain-i.pos.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://storechain-c.pos.payments.example:29443/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            sURL = "https://storechain.pos.payments.example/TPV_PC/services/rest/tpvpc/v2/challenge";
        } else {
            // PRODUCCION y resto de entornos
            sURL = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v2/challenge";
        }
        return sURL;
    }

    /**
     * Shares its value-to-host mapping with getChallengeUrl, and only the last path segment
     * differs. A host edited in one method is not updated in the other.
     */
    static String getInitializationUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            sURL = "https://storechain-i.pos.payments.example:27443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://storechain-c.pos.payments.example:29443/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            sURL = "https://storechain.pos.payments.example/TPV_PC/services/rest/tpvpc/v2/inicialization";
        } else {
            // PRODUCCION y resto de entornos
            sURL = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v2/inicialization";
        }
        return sURL;
    }

    /**
     * Five values (1, 3, 5, 6 and 8) share one host, while 2, 4 and 7 take the default. The same
     * grouping appears in getCloseSessionUrl and getTerminalSettingsUrl.
     */
    static String getCloseTurnUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1
                || RedCLSConfigurationLibrary.getiEntorno() == 3
                || RedCLSConfigurationLibrary.getiEntorno() == 5
                || RedCLSConfigurationLibrary.getiEntorno() == 6
                || RedCLSConfigurationLibrary.getiEntorno() == 8) {
            // Los entornos de integracion comparten este endpoint
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        } else {
            // Reached for 2, 4, 7 and any value not tested above.
            sURL = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/closeTurn";
        }
        return sURL;
    }

    /**
     * Same grouping as getCloseTurnUrl: 0 alone, then 1, 3, 5, 6 and 8 together, then the default.
     */
    static String getCloseSessionUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeSession";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1
                || RedCLSConfigurationLibrary.getiEntorno() == 3
                || RedCLSConfigurationLibrary.getiEntorno() == 5
                || RedCLSConfigurationLibrary.getiEntorno() == 6
                || RedCLSConfigurationLibrary.getiEntorno() == 8) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/closeSession";
        } else {
            sURL = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/closeSession";
        }
        return sURL;
    }

    /**
     * Unlike the other getters, sURL starts out as the storechain address and the chain only
     * overwrites it. Any value not listed (4, 8 or one outside the known set) therefore returns
     * the storechain address, not the pos default. For example, a value of 8 yields the storechain
     * address. Value 2 needs its own branch for the same reason.
     */
    static String getStorePinGenerateUrl() {
        String sURL = "https://storechain.pos.payments.example/TPV_PC/services/rest/tpvpc/v1/storechain/pin/generate";
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) { // Desarrollo
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/storechain/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) { // Integracion
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/storechain/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/TPV_PC/services/rest/tpvpc/v1/storechain/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 2) { // Produccion
            sURL = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/storechain/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 5) {
            sURL = "https://storechain-i.pos.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/storechain/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 6) {
            sURL = "https://storechain-c.pos.payments.example:29443/TPV_PC/services/rest/tpvpc/v1/storechain/pin/generate";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 7) {
            // Esta URL ya esta por defecto
        }
        // For value 7 the branch above is empty, so the initial address is returned, the same one
        // any unmatched value gets.
        return sURL;
    }

    /**
     * Grouping matches getCloseTurnUrl: 0 alone, then 1, 3, 5, 6 and 8 on one host, then the
     * default for the rest.
     */
    static String getTerminalSettingsUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/terminalsettings";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1
                || RedCLSConfigurationLibrary.getiEntorno() == 3
                || RedCLSConfigurationLibrary.getiEntorno() == 5
                || RedCLSConfigurationLibrary.getiEntorno() == 6
                || RedCLSConfigurationLibrary.getiEntorno() == 8) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/terminalsettings";
        } else {
            sURL = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/terminalsettings";
        }
        return sURL;
    }

    /**
     * Uses a different host family from the other getters, with ports 55443 and 54443 instead of
     * 27443. The grouping of values matches getTerminalSettingsUrl.
     */
    static String getProfileEntityUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://services-d.payments.example:55443/apiGWOlimpo/services/rest/admtpvpc/default/perfilEntidad";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1
                || RedCLSConfigurationLibrary.getiEntorno() == 3
                || RedCLSConfigurationLibrary.getiEntorno() == 5
                || RedCLSConfigurationLibrary.getiEntorno() == 6
                || RedCLSConfigurationLibrary.getiEntorno() == 8) {
            sURL = "https://services-i.payments.example:54443/apiGWOlimpo/services/rest/admtpvpc/default/perfilEntidad";
        } else {
            sURL = "https://services.payments.example/apiGWOlimpo/services/rest/admtpvpc/default/perfilEntidad";
        }
        return sURL;
    }

    /**
     * Only 0, 1, 3, 8 and 4 are listed, so the values 5, 6 and 7 get the default address here.
     */
    static String getTapsUrl() {
        String sURL;
        if (RedCLSConfigurationLibrary.getiEntorno() == 0) {
            sURL = "https://pos-d.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/taps";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 1) {
            sURL = "https://pos-i.payments.example:27443/TPV_PC/services/rest/tpvpc/v1/taps";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 3) {
            sURL = "https://pos-c.payments.example:29443/TPV_PC/services/rest/tpvpc/v1/taps";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 8) {
            sURL = "https://railway.pos-i.payments.example/TPV_PC/services/rest/tpvpc/v1/taps";
        } else if (RedCLSConfigurationLibrary.getiEntorno() == 4) {
            sURL = "https://railway.pos.payments.example/TPV_PC/services/rest/tpvpc/v1/taps";
        } else {
            sURL = "https://pos.payments.example/TPV_PC/services/rest/tpvpc/v1/taps";
        }
        return sURL;
    }
}
