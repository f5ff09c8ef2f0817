/*
 * Shows a grid of help books in a fragment. onCreateView opens a non-cancelable spinner and starts
 * a background thread that asks the Aplicacion given to the constructor to load the books. When
 * the load ends, the thread posts back to the main thread to close the spinner, bind the grid
 * adapter and pad the grid below the action bar. onResume shows a toast when neither Wi-Fi nor
 * mobile data is connected.
 */
package lanlafen.tecuento.videosayuda;

import android.app.ProgressDialog;
import android.content.Context;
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

import java.util.ArrayList;

import lanlafen.tecuento.R;
import lanlafen.tecuento.adapter.GridDescargasAdapter;
import lanlafen.tecuento.objetos.Aplicacion;
import lanlafen.tecuento.objetos.Libros;

public class Videosayuda extends Fragment {

	private GridView list;
	private GridDescargasAdapter adapter;
	private ProgressDialog prgDialog;
	private ArrayList<Libros> result;
	private Handler handler;

	private ProgressDialog pd;
	private int id_ofertas_clientes;
	private Thread t;

	private boolean cargaPrimera = true;
	private int dondeposicion =0;

	/**
	 * Supplies the help-book list; it stays null with the other two constructors, and the grid
	 * then gets a null list.
	 */
	private Aplicacion myAplicacion;
	private Thread thread;

	public Videosayuda() {
	};

	public Videosayuda(int posicion) {
		this.dondeposicion = posicion;
	};

	public Videosayuda(Aplicacion myAplicacion) {
		this.myAplicacion = new Aplicacion();
		this.myAplicacion = myAplicacion;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public void onDestroy() {
		super.onDestroy();
		// The spinner belongs to this screen's window; a load still running must not outlive it.
		if (prgDialog != null)
			prgDialog.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View rootView = inflater.inflate(R.layout.home, container, false);

		/** Progress Dialog Box */
		prgDialog = new ProgressDialog(getActivity());
		prgDialog.setMessage(getResources().getString(R.string.descargando_datos));
		prgDialog.setIndeterminate(true);
		prgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		prgDialog.setCancelable(false);
		prgDialog.show();

		// Any Throwable from the load is printed and swallowed, so the UI Runnable is still posted
		// and the spinner is dismissed even after a failed load.
		thread = new Thread() {
			@Override
			public void run() {
				try {
					if (myAplicacion != null)
						myAplicacion.cargarLibrosAyuda(getActivity());
				} catch (Throwable e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						prgDialog.dismiss();
						// The user has left the screen: there is no grid to fill.
						if (getActivity() == null)
							return;
						if (myAplicacion != null) {
							list = (GridView) rootView.findViewById(R.id.gridView_biblioteca);
							adapter = new GridDescargasAdapter(getActivity(), myAplicacion.getListaLibrosAyuda());
							list.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						} else {
							list = (GridView) rootView.findViewById(R.id.gridView_biblioteca);
							adapter = new GridDescargasAdapter(getActivity(), null);
							list.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
						// Moves the first row down by the action bar height; a theme without
						// actionBarSize yields -1 here.
						int actionBarHeight = obtainActionBarHeight();
						list.setPadding(0, actionBarHeight, 0, 0);
					}
				});
			}
		};
		// Created on the main thread and assigned before start(), so the worker finds it set and
		// its posted Runnable runs on the main looper.
		handler = new Handler();
		thread.start();
		return rootView;
	}

	public void onResume() {
		super.onResume();
		if (!estaConectado())
			Toast.makeText(getActivity(), getResources().getText(R.string.no_conexion), 250).show();
	}

	/**
	 * Returns the height of the ActionBar.
	 * 
	 * @return The height of the ActionBar
	 */

	@SuppressWarnings("deprecation")
	private int obtainActionBarHeight() {
		int[] abSzAttr;
		TypedArray a;
		abSzAttr = new int[] { android.R.attr.actionBarSize };
		// Reads actionBarSize from the activity theme; new TypedValue().data is 0, so no extra
		// style resource is layered on top.
		a = getActivity().obtainStyledAttributes(new TypedValue().data, abSzAttr);
		// Converts the dimension to whole pixels for the screen density, e.g. 56dp at density 2.0
		// gives 112; -1 comes back when the attribute is absent.
		int mActionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return mActionBarHeight;
	}

	/**
	 * @return True if the device is connected to the Internet
	 */
	protected Boolean estaConectado() {
		// Wi-Fi is checked first, and mobile data only if Wi-Fi is down; other network types count
		// as not connected.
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

	/**
	 * @return True if the device is connected though Wi-Fi
	 */
	protected Boolean conectadoWifi() {
		ConnectivityManager connectivityManager;
		NetworkInfo info;
		// A missing service, a null NetworkInfo for a type the device lacks, or a disconnected
		// network each give false.
		connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null) {
				if (info.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return True if the device is connected though mobile network
	 */
	protected Boolean conectadoRedMovil() {
		ConnectivityManager connectivityManager;
		NetworkInfo info;
		connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			// Same checks as conectadoWifi, applied to the mobile data network.
			info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (info != null) {
				if (info.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

}
