/*
 * Sends terms-and-conditions acceptance and version-query requests to a web service and turns the
 * replies into response objects. Both request methods follow the same path. The request data
 * builds a request string, which is posted as the "datoEntrada" parameter to a base URL chosen by
 * environment plus an operation path. The reply JSON is then unwrapped twice with Gson. Connection
 * failures come back as error responses rather than exceptions, and the static context field is
 * shared by all calls and overwritten by each one.
 */
package es.lorlavan.paysys.clientServicesSSM.termsandcond;

import android.content.Context;

import com.google.gson.Gson;

import es.lorlavan.paysys.Exceptions.RedCLSNoConnectionException;
import es.lorlavan.paysys.Exceptions.RedCLSServerInaccesibleException;
import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSHttpPetition;
import es.lorlavan.paysys.Utils.RedCLSJSONParser;
import es.lorlavan.paysys.clientServicesSSM.RedCLSLoginDataResponse;
import es.lorlavan.paysys.clientServicesSSM.RedCLSMerchantData;
import es.lorlavan.paysys.clientServicesSSM.ResponseData;
import es.lorlavan.paysys.clientServicesSSM.logintransparente.data.PetitionData;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Entidad para realizar las llamadas de aceptación y consulta de términos y condiciones
 */
public class RedCLSTermsAndConditionsManager{
	/**
	 * Base URLs are chosen by dameURLTermAndConds from the configured environment, and the
	 * operation path is appended when the request is sent.
	 */
	private final static String URL_WS_TERMS_AND_COND_INTEGRACION="https://int.terms-service.example:45443/PaymentWebService/TYCController";
	private final static String URL_WS_TERMS_AND_COND_DESARROLLO="https://dev.terms-service.example:45443/PaymentWebService/TYCController"; 
	private final static String URL_WS_TERMS_AND_COND_REAL="https://terms-service.example/PaymentWebService/TYCController"; 

	/**
	 * Holds the context of the most recent request; each request method sets it before sending.
	 */
	private static Context context;
	
	/**
	 * Returns an error response with code 1010 when the server is inaccessible and 1004 when there
	 * is no connection. It returns a parsed acceptance response when the HTTP status is 200, and
	 * null for any other status.
	 */
	public static RedCLSTermsAndCondAcceptPetitionResponse aceptTerms (Context contextin, RedCLSTermsAndCondAcceptPetitionData itemData, RedCLSLoginDataResponse loginReponse ){
		String peticion;
		context=contextin;
		RedCLSTermsAndCondAcceptPetitionResponse datResponse=null;
		
		peticion=itemData.getPetition(contextin,loginReponse);
		Log.d("peticion terms & cond",peticion);
		HttpsURLConnection urlConnection=null;		
		try {
			urlConnection = RedCLSHttpPetition.sendHttps(context,dameURLTermAndConds(), "/aceptaTerminos", "datoEntrada", peticion,null);
		} catch (RedCLSServerInaccesibleException e) {
			android.util.Log.e("Error","servidor innaccesible");
			datResponse=new RedCLSTermsAndCondAcceptPetitionResponse(1010,"ERROR: Inaccesible server");
			return datResponse;
		} catch (RedCLSNoConnectionException e) {
			android.util.Log.e("Error","no conncection");
			datResponse=new RedCLSTermsAndCondAcceptPetitionResponse(1004,"ERROR: No Connection");
			return datResponse;
		}
		ResponseData dataResp=new ResponseData();
		// The parser fills dataResp with the HTTP status, which is checked before the JSON body is
		// used.
		JSONObject jsonRes=RedCLSJSONParser.proccessResponseFromHttpURLConnection(urlConnection,dataResp);
		if(dataResp.getRespuestaHttp()==HttpsURLConnection.HTTP_OK){
			Log.d("respuesta aceptacion terms",jsonRes.toString()+"");
			Gson gson=new Gson();
			// The reply is an envelope whose mensaje field holds a second JSON string, and only
			// that inner string maps to the response class.
			PetitionData dat=gson.fromJson(jsonRes.toString(), PetitionData.class);
			datResponse=gson.fromJson(dat.getMensaje(), RedCLSTermsAndCondAcceptPetitionResponse.class);
		}
		return datResponse;
	}

	/**
	 * Collects the FUC of every merchant that has not accepted the terms, keeping the input order;
	 * a null list gives an empty list, never null.
	 */
	public static List<String> dameListaComerciosSinAceptar(List<RedCLSMerchantData> listaFUCSLogin){
		List<String> listafucs=new ArrayList<String>();
		if (listaFUCSLogin != null)
			for (RedCLSMerchantData dat:listaFUCSLogin){
				if(!dat.isAcceptTYC()){
					listafucs.add(dat.getFuc());
				}
			}

		return listafucs;
	}

	/**
	 * Environment 0 selects the DESARROLLO URL, 1 and 3 keep the INTEGRACION default, and every
	 * other value, for example 2, selects the REAL URL.
	 */
	private static String dameURLTermAndConds() {
		String url=URL_WS_TERMS_AND_COND_INTEGRACION;
		if(RedCLSConfigurationLibrary.getiEntorno()==0)
			url=URL_WS_TERMS_AND_COND_DESARROLLO;
		else if (RedCLSConfigurationLibrary.getiEntorno()!=1 && RedCLSConfigurationLibrary.getiEntorno()!=3)
			url=URL_WS_TERMS_AND_COND_REAL;

		return url;
	}

	/**
	 * Follows the same flow as aceptTerms but against the consultaTerminos path; here the request
	 * string is built from the login response alone, without the context.
	 */
	public static RedCLSTermsAndCondQueryVersionResponse queryTermsVersions (Context contextin, RedCLSTermsAndCondQueryVersionData itemData, RedCLSLoginDataResponse loginReponse ){
		String peticion;
		context=contextin;
		RedCLSTermsAndCondQueryVersionResponse datResponse=null;

		peticion=itemData.getPetition(loginReponse);
		Log.d("peticion t&C query",peticion);
		HttpsURLConnection urlConnection=null;
		try {
			urlConnection = RedCLSHttpPetition.sendHttps(context,dameURLTermAndConds(), "/consultaTerminos", "datoEntrada", peticion,null);
		} catch (RedCLSServerInaccesibleException e) {
			datResponse=new RedCLSTermsAndCondQueryVersionResponse(1010,"ERROR: Inaccesible server");
			return datResponse;
		} catch (RedCLSNoConnectionException e) {
			datResponse=new RedCLSTermsAndCondQueryVersionResponse(1004,"ERROR: No Connection");
			return datResponse;
		}
		ResponseData dataResp=new ResponseData();
		JSONObject jsonRes=RedCLSJSONParser.proccessResponseFromHttpURLConnection(urlConnection,dataResp);
		Log.d("respuesta consulta TYC",jsonRes.toString()+"");
		if(dataResp.getRespuestaHttp()==HttpsURLConnection.HTTP_OK){
			Gson gson=new Gson();
			PetitionData dat=gson.fromJson(jsonRes.toString(), PetitionData.class);
			// Unwraps the envelope's mensaje string into the version response; any status other
			// than 200 leaves the result null.
			datResponse=gson.fromJson(dat.getMensaje(), RedCLSTermsAndCondQueryVersionResponse.class);
		}
		return datResponse;
	}
}
