/*
 * Shows the catalogue of Google books in a grid. onCreateView puts up a non-cancellable spinner
 * and starts a worker thread that asks the shared Aplicacion to load the Google list and flags
 * titles the user already owns as bought. A Runnable posted back through handler then dismisses
 * the spinner, binds the grid to that list, asks PrincipalActivity to reapply its filter and pads
 * the grid below the action bar. After that, filtrarDatos and desFiltrarDatos let the activity
 * swap the grid between a filtered list and the full Google list. onResume warns with a toast when
 * neither Wi-Fi nor mobile data is connected.
 */
package lanlafen.tecuento.descarga;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.GridDescargasAdapter;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Libros;
import lanlafen.tecuento.principal.PrincipalActivity;

public class DescargaFragment extends Fragment {

	private GridView list;
	private EditText searchEditText;
	private SearchView searchView;
	private ArrayList<Libros> result;
	private GridDescargasAdapter adapter;
	private Aplicacion myAplicacion;
	private int id_ofertas_clientes ;
	private boolean cargaPrimera = true;
	private int dondeposicion = 0;
	private Handler handler;
	private Thread thread;
	private Thread t;
	private ProgressDialog prgDialog;
	private ProgressDialog pd;
	private boolean datosFiltrados =false;
	
	public DescargaFragment() {
	}
	public DescargaFragment(int posicion) {
		dondeposicion = posicion;
	}
	
	/**
	 * Keeps a reference to the given Aplicacion, so the same object the caller holds, and calls
	 * borrarLibrosGoogle on it before anything is loaded.
	 */
	public DescargaFragment(Aplicacion aplicacion) {
		myAplicacion = new Aplicacion();
		myAplicacion = aplicacion;  
		myAplicacion.borrarLibrosGoogle();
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

	// Marca como comprados los libros de Google cuyo título ya está en la lista propia
	private void actualizarListaGoogleComprados() {
		for(int i=0;i<myAplicacion.getListaLibrosGoogle().size();i++)
		{
			for(int j=0;j<myAplicacion.getListaMisLibros().size();j++)
			{
				// Matching uses exact, case-sensitive title equality, and break stops at the first
				// owned match. Example: Google [A, B] and own [B] marks only B. Flags are only
				// ever set, never cleared, and a Google book with a null title throws
				// NullPointerException here.
				if(myAplicacion.getListaLibrosGoogle().get(i).getTitulo().equals(myAplicacion.getListaMisLibros().get(j).getTitulo()))
				{
					myAplicacion.getListaLibrosGoogle().get(i).setComprado(true);
					break;
				}
			}
		}
		
	}
	/**
	 * Only works after filtrarDatos has set result; before that, result is null and the exception
	 * is swallowed. result is the very list filtrarDatos received, so clearing it also empties the
	 * caller's list.
	 */
	public void desFiltrarDatos() {
		try {
			result.clear();
			result.addAll(myAplicacion.getListaLibrosGoogle());
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			
			
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.home, container, false);
		
		// The user cannot cancel the spinner; only the posted Runnable or onDestroy dismisses it.
		prgDialog = new ProgressDialog(getActivity());
		prgDialog.setMessage(getResources().getString(R.string.descargando_datos));
		prgDialog.setIndeterminate(true);   
		prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		prgDialog.setCancelable(false);
		prgDialog.show();
		thread = new Thread(){
			
			@Override   
			public void run() {    
			 
				try {
					
					// myAplicacion is null when the fragment was built with the no-argument or int
					// constructor, and the grid then gets an adapter over null.
					if (myAplicacion != null) {
						myAplicacion.cargarLibrosGoogle(getActivity());
						actualizarListaGoogleComprados();
						adapter = new GridDescargasAdapter(getActivity(),myAplicacion.getListaLibrosGoogle());
						list.setAdapter(adapter);
						adapter.notifyDataSetChanged();
							
					} else {
						adapter = new GridDescargasAdapter(getActivity(),null);
						list.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				
				} catch (Throwable e) {
					// A failed load is only printed, and the post below still runs, so the spinner
					// is dismissed either way.
					e.printStackTrace();
				} 
				handler.post(new Runnable() {
					@Override
					public void run() {
						// UI code goes here 
						prgDialog.dismiss();  
						// The user has left the screen: there is no grid to fill.
						if (getActivity() == null)
							return;
						
						if (myAplicacion != null) {
							// The grid is looked up here, on the main thread, through the captured
							// rootView.
							list = (GridView) rootView.findViewById(R.id.gridView_biblioteca);
							adapter = new GridDescargasAdapter(getActivity(),	myAplicacion.getListaLibrosGoogle());
							list.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						else {
							list = (GridView) rootView.findViewById(R.id.gridView_biblioteca);
							adapter = new GridDescargasAdapter(getActivity(),	null);
							list.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						((PrincipalActivity) getActivity()).filtrarDatosFiltro();
						// Top padding of one action-bar height keeps the first row from sitting
						// under the bar.
						int actionBarHeight = obtainActionBarHeight();
						list.setPadding(0, actionBarHeight, 0, 0);
					}
				});    

			}
		};
		// handler must exist before thread.start(), because the worker posts through it. Built
		// here on the main thread, it runs the posted Runnable on that thread.
		handler = new Handler();
		thread.start();
		
		return rootView;
	}
	
	/**
	 * Needs list to be set, so it must come after the posted Runnable has run; earlier calls throw
	 * NullPointerException. The bought flags are set on the Google list's books, so filtered
	 * entries show them only when they are those same objects.
	 */
	public void filtrarDatos(ArrayList<Libros> filteredList) {
		result = filteredList;
		datosFiltrados=true;
		actualizarListaGoogleComprados();
		adapter = new GridDescargasAdapter(getActivity(), result,true);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(estaConectado()==false){
			Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.no_conexion), 250).show();
		}

	}

	

	/**
	 * Reads the theme's actionBarSize as pixels, with -1 when it has no size. tv.data is 0 on a
	 * fresh TypedValue, and recycle() releases the TypedArray.
	 */
	private int obtainActionBarHeight() {

		int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle(); 
		return actionBarHeight;
	}
	
	/**
	 * Checks Wi-Fi first, then mobile; other network types count as not connected.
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

	protected Boolean conectadoWifi() {
	    // Needs the fragment to be attached, since getActivity() is dereferenced.
	    ConnectivityManager connectivity = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null) {
	        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (info != null) {
	            if (info.isConnected()) {
	                return true;
	            }
	        }
	    }
	    return false;
	}

	protected Boolean conectadoRedMovil() {
	    ConnectivityManager connectivity = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (connectivity != null) {
	        NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if (info != null) {
	            if (info.isConnected()) {
	                return true;
	            }
	        }
	    }
	    return false;
	}

}
