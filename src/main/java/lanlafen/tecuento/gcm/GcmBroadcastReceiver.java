/*
 * Routes incoming push broadcasts. A broadcast carrying a non-empty "registration_id" is saved in
 * the preferences file named after PrincipalActivity, the same file RegisterApp writes. Every
 * other broadcast is handed to GcmIntentService under a wake lock, which the service releases when
 * it finishes.
 */
package lanlafen.tecuento.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;

import lanlafen.tecuento.principal.PrincipalActivity;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	System.out.println("++++++++++++ON RECEIVE");
    	
    	String regId = intent.getExtras().getString("registration_id");
        // Null and empty ids both fall to the else branch, so they are handled as ordinary
        // messages.
        if(regId!=null && !regId.equals("")){
       	System.out.println("++++++++++++ID RECEIVED++++++++++++" + regId);
       	SharedPreferences prefs = context.getSharedPreferences(
       			PrincipalActivity.class.getSimpleName(), Context.MODE_PRIVATE);
       	
       	SharedPreferences.Editor editor = prefs.edit();
       	editor.putString("registration_id", regId );
       	editor.commit();
        }else{
	        // Explicitly specify that GcmIntentService will handle the intent.
	        ComponentName comp = new ComponentName(context.getPackageName(),
	                GcmIntentService.class.getName());
	        // Start the service, keeping the device awake while it is launching.
	        startWakefulService(context, (intent.setComponent(comp)));
	        setResultCode(Activity.RESULT_OK);
        }
    }
    
  }
