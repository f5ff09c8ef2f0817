/*
 * Fetches a JSON object from a URL. getJSONfromURL sends an HTTP POST with no body through Apache
 * HttpClient, with a 20-second connect timeout and a 30-second read timeout. It reads the response
 * as ISO-8859-1 text and parses it as a JSONObject. IO and parse failures are printed or
 * swallowed, and the caller then sees null instead of an exception.
 */
package lanlafen.tecuento.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager extends JSONObject {
	

	
	/**
	 * Returns null whenever the request fails or the body is not a single JSON object, for example
	 * an empty body or a top-level array.
	 */
	public static JSONObject getJSONfromURL(String url){
         
        InputStream is = null;
        // Stays empty if reading fails, so the parse below throws and null is returned.
        String result = "";
        JSONObject jArray = null;
 
        // Download JSON data from URL
        try {
        	 HttpParams httpParameters = new BasicHttpParams();
            httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    		 
        	// Set the timeout in milliseconds until a connection is established.
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
    		        	
            // Set the default socket timeout (SO_TIMEOUT)
    		// in milliseconds which is the timeout for waiting for data.
    		int timeoutSocket = 30000;
    		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        	
            
            // Prepare a request object
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
                                       
            HttpPost httppost = new HttpPost(url); 
            httppost.setHeader("Content-type", "application/json");
            
                       
            // Execute the request
            HttpResponse response;
            // The status code is not inspected; the body of any response is read, and only the
            // parse decides the result.
            response = httpclient.execute(httppost);
            
            // Get hold of the response entity
            HttpEntity entity = response.getEntity();

            // A Simple JSON Response Read
            is = entity.getContent();
        }catch(MalformedURLException ex){
            // MalformedURLException and SocketTimeoutException both extend IOException, so they
            // must be caught before it.
            ex.getMessage();
            System.out.println("ERROR JSONManager MalformedURLException: "+ex.getMessage()+" url: "+url);   
        }
        catch(SocketTimeoutException ex){
            ex.getMessage();
            System.out.println("ERROR JSONManager SocketTimeoutException: "+ex.getMessage()+" url: "+url);   
        }
        catch(IOException ex){
            ex.getMessage();
            System.out.println("ERROR JSONManager IOException: "+ex.getMessage()+" url: "+url);   
        }
        catch(Throwable ex){
            // Any other Throwable, such as a runtime exception, propagates to the caller. Precise
            // rethrow lets this compile without a throws clause.
            throw ex;
        }
        
        // Convert response to string
        try{
            // After a failed request, is is null. That throws here and is swallowed by the empty
            // catch below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
            	// Lines are rejoined with "\n", so every line ending becomes "\n" and a trailing
            	// one is added. JSON parsing ignores this whitespace.
            	sb.append(line + "\n");
            }
            is.close();
            result=sb.toString();
        }catch(Exception e){
        }
         
        try{
                // A JSONException leaves jArray null.
                jArray = new JSONObject(result);
            }catch(JSONException e){
        }
 
        return jArray;    
	}
	

    

}
