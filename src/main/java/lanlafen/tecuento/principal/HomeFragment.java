/*
 * Shows the home grid of books. onCreateView restores the stored Aplicacion from shared
 * preferences, then either shows the list it already holds or puts up a blocking spinner and loads
 * the list on a background thread. Online, that thread merges the newest helper books with the
 * user's own books; offline, it takes only the user's own. It hands the result to the main thread
 * through a Handler, which fills the GridView and asks PrincipalActivity to apply its filter.
 * filtrarDatos and desFiltrarDatos change the grid's list afterwards and need onCreateView to have
 * run, because they use the grid and adapter it creates.
 */
package lanlafen.tecuento.principal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.GridPrincipalAdapter;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Libros;

public class HomeFragment extends Fragment {
	private GridView list;
	private GridPrincipalAdapter adapter;
	private Handler handler;
	private int id_ofertas_clientes;
	private ProgressDialog pd;
	private ProgressDialog prgDialog;
	private Thread thread;
	private Thread t;
	private boolean cargaPrimera=true;
	private int dondeposicion=0;
	/**
	 * When true, onCreateView shows result as it stands instead of loading; setDatosFiltrados and
	 * filtrarDatos set it.
	 */
	private boolean datosFiltrados=false;
	private Aplicacion myAplicacion;
	private List<Libros> result;
	public HomeFragment(){
		
	}
	public HomeFragment(int d){
		dondeposicion=d;
	}
	/**
	 * The Aplicacion given here is replaced in onCreateView by the copy read from preferences;
	 * only the empty result list survives to the view.
	 */
	public HomeFragment(Aplicacion mia){
		myAplicacion=new Aplicacion();
		this.myAplicacion=mia;
		result=new ArrayList<Libros>();
	}
	/**
	 * result is the caller's list itself, so with setDatosFiltrados(true) onCreateView shows
	 * exactly this list.
	 */
	public HomeFragment(Aplicacion mia,ArrayList<Libros> l){
		myAplicacion=new Aplicacion();
		this.myAplicacion=mia;
		result=new ArrayList<Libros>();
		result=l;
	}
	/**
	 * Takes effect only if called before onCreateView, which reads the flag to choose between
	 * loading and showing result.
	 */
	public void setDatosFiltrados(boolean d){
		this.datosFiltrados=d;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The spinner belongs to this screen's window; a load still running must not outlive it.
        if (prgDialog != null)
            prgDialog.dismiss();
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		  final View rootView = inflater.inflate(R.layout.home, container, false); 
		  // The stored copy replaces any Aplicacion passed to a constructor.
		  myAplicacion=cargarAplicacionParaPreferences(getActivity());
		  
		  prgDialog = new ProgressDialog(getActivity());
		  		prgDialog.setMessage(getResources().getString(R.string.descargando_datos));
		  		prgDialog.setIndeterminate(true);
		  		prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		  		// Not cancelable, so only code can dismiss it: the task posted after the load, or
		  		// onDestroy.
		  		prgDialog.setCancelable(false);
		  		prgDialog.show();
		  		
		  
		  		thread = new Thread() {

		  			@Override
		  			public void run() {
		  				try {

		  					
		  					// Runs on the background thread; online, both helper lists are
		  					// reloaded before they are merged.
		  					if(estaConectado()){
		  						myAplicacion.cargarLibrosAyuda_ultimos(getActivity());
		  						myAplicacion.cargarLibrosAyuda(getActivity());
		  						
		  						// Newest helper books come first, then the user's own: for
		  						// example, 3 newest and 5 own give 8 cells in that order.
		  						result=new ArrayList<Libros>();
			  					result.clear();
			  					result.addAll(myAplicacion.getListaLibrosAyuda_ultimo()); 
			  					result.addAll(myAplicacion.getListaMisLibros());  
	
		  					}
		  					else{
		  						// Offline, result takes whatever getListaMisLibros returns, with
		  						// no helper books.
		  						result=myAplicacion.getListaMisLibros();
		  					}
		  					
		  				} catch (Throwable e) {
		  					// A failed load is only logged; the posted task still runs with
		  					// whatever result holds.
		  					e.printStackTrace();
		  				}

		  				// handler was created on the main thread before start(), so this task runs
		  				// there and may touch views.
		  				handler.post(new Runnable() {

		  					@Override
		  					public void run() { 
		  						
		  						// Dismissed before the detached check, so the spinner goes away
		  						// even when the fragment has left.
		  						prgDialog.dismiss();
		  						// The user has left the screen: there is no grid to fill.
		  						if (getActivity() == null)
		  							return;
		  						
		  						if(myAplicacion!=null){
		  						 list = (GridView) rootView.findViewById(R.id.gridView_biblioteca);
								    adapter = new GridPrincipalAdapter(getActivity(),
								    		result);
								    list.setAdapter(adapter);
								    adapter.notifyDataSetChanged();
		  						}
		  						else{
		  							list = (GridView) rootView.findViewById(R.id.gridView_biblioteca);
								    adapter = new GridPrincipalAdapter(getActivity(),
								    		result);
								    list.setAdapter(adapter);
								    adapter.notifyDataSetChanged();
		  						}
								    
								    ((PrincipalActivity)getActivity()).filtrarDatosFiltro();
								    // Pushes the grid's first row down by the action bar's height;
								    // for example, 56dp at density 2.0 gives 112 px.
								    int i=obtainActionBarHeight();
									  list.setPadding(0, i,0 , 0);
		  					}
		  				});
		  			}
		  		};
		  		
		  		
				// Filtered path: no thread or Handler is created, and the grid shows result as a
				// constructor or filtrarDatos left it.
				if(!datosFiltrados){
				   handler = new Handler();
				   thread.start();
				}
				else{
					 list = (GridView) rootView.findViewById(R.id.gridView_biblioteca);
					  adapter = new GridPrincipalAdapter(getActivity(),
					    		result); 
					    list.setAdapter(adapter);
					    adapter.notifyDataSetChanged(); 
					    ((PrincipalActivity)getActivity()).filtrarDatosFiltro();
					    
				}
		  	
		  
		return rootView;
		    

	}
	
	/**
	 * Replaces the grid's list with f on the calling thread. list must already exist, so
	 * onCreateView has to have run. The flag makes a later onCreateView show f without reloading.
	 */
	public void filtrarDatos(ArrayList<Libros> f){
		result=f;
		datosFiltrados=true;
		adapter = new GridPrincipalAdapter(getActivity(), result,
				false, true);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Reloads both helper lists on the calling thread, refills result in place (newest helper
	 * books, then own) and notifies the current adapter. Any exception is discarded, leaving
	 * result as far as the refill got.
	 */
	public void desFiltrarDatos(){
		
		try{
			myAplicacion.cargarLibrosAyuda_ultimos(getActivity());
				myAplicacion.cargarLibrosAyuda(getActivity());
				result.clear();
				result.addAll(myAplicacion.getListaLibrosAyuda_ultimo()); 
				result.addAll(myAplicacion.getListaMisLibros());   
  	 			adapter.notifyDataSetChanged(); 
					
			
		    
		    
		}catch(Exception ex){
			
		}
		
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Warns on every resume while neither Wi-Fi nor mobile data reports a connection.
		if (!estaConectado()) {
			Toast.makeText(
					getActivity(),
					getActivity().getResources().getText(R.string.no_conexion), 250).show();
		}
	}
	/**
	 * Reads the JSON stored under "aplicacion" in the private "Misdatos" preferences. With no
	 * stored value, getString yields null, Gson returns null for it, and a new empty Aplicacion is
	 * used.
	 */
	public Aplicacion cargarAplicacionParaPreferences(Activity a) {
		SharedPreferences preferencias = a.getSharedPreferences(
				"Misdatos", Context.MODE_PRIVATE);
		String aplicacionGson = "";
		aplicacionGson = preferencias.getString("aplicacion", null);
		Gson gson = new Gson();
		new TypeToken<Aplicacion>() {
		}.getType();
		Aplicacion temp = gson.fromJson(aplicacionGson,
				Aplicacion.class);
		if (temp == null) {
			temp = new Aplicacion();
		}
		return temp;
	}
	
	 /**
	  * Resolves the theme's actionBarSize to pixels; getDimensionPixelSize returns -1 if the theme
	  * does not define it.
	  */
	 private int obtainActionBarHeight() {
		    int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
		    TypedValue tv = new TypedValue();
		    TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		    int height = a.getDimensionPixelSize(0, -1);
		    a.recycle();
		    return height;
		  }
	/**
	 * True when Wi-Fi or mobile data reports connected; both checks need an attached activity for
	 * the system service.
	 */
	protected Boolean estaConectado() {
		if (conectadoWifi()) {
			return true;
		} else {
			if (conectadoRedMovil()) {
				return true;
			} else {
				return false;
			}
		}
	}

	// Comprobamos si podemos conectar mediante WIFI
	protected Boolean conectadoWifi() {
		ConnectivityManager connec = (ConnectivityManager) 
				  getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each missing piece (no service, no Wi-Fi NetworkInfo, or not connected) yields false.
		if (connec != null) {
			NetworkInfo netInfo = connec 
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (netInfo != null) {
				if (netInfo.isConnected()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// Comprobamos si podemos conectar mediante la red móvil
	protected Boolean conectadoRedMovil() {
		ConnectivityManager connec = (ConnectivityManager) 
				  getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Same chain as conectadoWifi, for the mobile network type.
		if (connec != null) {
			NetworkInfo netInfo = connec 
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null) {
				if (netInfo.isConnected()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
}
