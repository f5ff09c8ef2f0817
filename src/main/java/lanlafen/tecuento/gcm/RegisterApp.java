/*
 * Registers the device for push messages on a background thread and stores the returned
 * registration id in the preferences file named after PrincipalActivity, together with the app
 * version passed in. doInBackground obtains a messaging instance if none was given, registers with
 * SENDER_ID, saves the result and returns it. onPostExecute then logs either that id or an error
 * text. The four-argument constructor also keeps a client offers id that
 * sendRegistrationIdToBackend puts in its request; with the other constructor that id stays 0.
 */
package lanlafen.tecuento.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import lanlafen.tecuento.R;
import lanlafen.tecuento.principal.PrincipalActivity;

public class RegisterApp extends AsyncTask<Void,Void,String>{

	GoogleCloudMessaging gcm;
	Context ctx;
	String regid = null;
	// Google Project Number
	String SENDER_ID = "YOUR_SENDER_ID";
	private int id_ofertas_usuario = 0;
	private int appVersion;
	
	private static final String TAG = "GCMRelated";
	
	public RegisterApp(Context ctx, GoogleCloudMessaging gcm, int appVersion) {
		this.ctx = ctx;
		this.gcm = gcm;
		this.appVersion = appVersion;
	}
	public RegisterApp(Context ctx, GoogleCloudMessaging gcm, int appVersion, int id_ofertas_clientes) {
		this.ctx = ctx;
		this.gcm = gcm;
		this.appVersion = appVersion;
		this.id_ofertas_usuario = id_ofertas_clientes;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		String msg = "";

		try {
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(ctx);
		}
		// register blocks on the network. An IOException skips the store step, so previously saved
		// values stay in place and the returned text starts with "Error :".
		regid = gcm.register(SENDER_ID);
		msg = regid;
		storeRegistrationId(ctx, regid);
		

		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
			
		}
		return msg;

		}


	/**
	 * Writes both keys in one commit, so the id and the app version it was obtained under are
	 * saved together.
	 */
	private void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = context.getSharedPreferences(
				PrincipalActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId );
		editor.putInt("appVersion", appVersion);
		editor.commit();
		}
	
	private void sendRegistrationIdToBackend() {
		
		URI uri;
		try {
		// Example: with regid "abc" and offers id 0 the query becomes
		// "?regId=abc&id_ofertas_clientes=0".
		uri = new URI(ctx.getResources().getString(R.string.url_webservices)+"service.ofertasGCMv2.php?regId="+regid+
				"&id_ofertas_clientes="+String.valueOf(id_ofertas_usuario));
		} catch (URISyntaxException e) {
		e.printStackTrace();
		uri=null;
		}		
		HttpClient client = new DefaultHttpClient();
		HttpGet resturl = new HttpGet();
		resturl.setURI(uri);
		try {
			client.execute(resturl);
			
		} catch (ClientProtocolException e) {
		e.printStackTrace();
		} catch (IOException e) {
		e.printStackTrace();
		} 


	}
	
	 @Override
	 protected void onPostExecute(String result) {
	 super.onPostExecute(result);
	 Log.v(TAG, result);
	 }
	
}
