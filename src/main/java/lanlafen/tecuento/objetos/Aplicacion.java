/*
 * Holds the app-wide state for one user: a storage path, a user code, a connection flag, the code
 * of the last shared story and several lists of Libros. Three cargar methods fill their lists from
 * JSON loader classes, and actualizarTokenAndroid sends a CambiarTokenAndroid through another.
 * Each of these catches JSONException, prints it and leaves the fields unchanged or returns false.
 * Activities convert the whole object to and from JSON with Gson, so its fields are exactly what
 * goes into preferences and intent extras.
 */
package lanlafen.tecuento.objetos;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import lanlafen.tecuento.json.JSONActualizarTokenAndroid;
import lanlafen.tecuento.json.JSONLibros;
import lanlafen.tecuento.json.JSONVideosayuda;
import lanlafen.tecuento.json.JSONVideosayuda_ultimo;

public class Aplicacion {

	private String path;
	private int codigoUsuario;
	private List<Libros>listaMisLibros=new ArrayList<Libros>();
	private List<Libros>listaMisCompras=new ArrayList<Libros>();
	private List<Libros>listaLibrosGoogle=new ArrayList<Libros>();
	private List<Libros>listaLibrosAyuda=new ArrayList<Libros>();
	private List<Libros>listaLibrosAyuda_ultimo=new ArrayList<Libros>();
	private String codigoUltimoCuentoCompartido="";
	
	private boolean usuarioConectado=true;
	
	/**
	 * Gson calls this no-argument constructor when decoding, so fields absent from the JSON keep
	 * these values, for example codigoUsuario 1 and usuarioConectado true.
	 */
	public Aplicacion()
	{
		listaMisLibros=new ArrayList<Libros>();
		listaMisCompras=new ArrayList<Libros>();
		listaLibrosGoogle=new ArrayList<Libros>();
		listaLibrosAyuda=new ArrayList<Libros>();
		this.codigoUsuario=1;
	}
	
	/**
	 * The getters return the stored lists themselves, so a caller that adds or removes entries
	 * changes this object's state.
	 */
	public List<Libros> getListaMisCompras() {
		return listaMisCompras;
	}

	public void setListaMisCompras(List<Libros> listaMisCompras) {
		this.listaMisCompras = listaMisCompras;
	}

	public int getCodigoUsuario() {
		return codigoUsuario;
	}

	public void setCodigoUsuario(int codigoUsuario) {
		this.codigoUsuario = codigoUsuario;
	}

	public boolean isUsuarioConectado() {
		return usuarioConectado;
	}

	public void setUsuarioConectado(boolean usuarioConectado) {
		this.usuarioConectado = usuarioConectado;
	}

	public List<Libros> getListaMisLibros() {
		return listaMisLibros;
	}

	public void setListaMisLibros(List<Libros> listaMisLibros) {
		this.listaMisLibros = listaMisLibros;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	
	public String getCodigoUltimoCuentoCompartido() {
		return codigoUltimoCuentoCompartido;
	}

	public void setCodigoUltimoCuentoCompartido(String codigoUltimoCuentoCompartido) {
		this.codigoUltimoCuentoCompartido = codigoUltimoCuentoCompartido;
	}

	public void cargarLibrosGoogle(Activity activity)
	{
		JSONLibros jsonlibros=new JSONLibros(activity);
		try {
			this.listaLibrosGoogle=jsonlibros.cargarTodos();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<Libros> getListaLibrosGoogle()
	{
		return this.listaLibrosGoogle;
	}
	
	/**
	 * Assigns a fresh empty list instead of clearing the old one, so a list obtained earlier from
	 * getListaLibrosGoogle keeps its entries.
	 */
	public void borrarLibrosGoogle()
	{
		this.listaLibrosGoogle=new ArrayList<Libros>();
	}
	
	public boolean actualizarTokenAndroid(CambiarTokenAndroid cambiarTokenAndroid, Activity activity)
	{
		JSONActualizarTokenAndroid jsonActualizarToken=new JSONActualizarTokenAndroid(activity);
		try {
			return jsonActualizarToken.ActualizarTokenAndroid(cambiarTokenAndroid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void cargarLibrosAyuda(Activity activity)
	{
		JSONVideosayuda jsonLibros=new JSONVideosayuda(activity);
		try {
			this.listaLibrosAyuda=jsonLibros.cargarTodos();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<Libros> getListaLibrosAyuda()
	{
		return this.listaLibrosAyuda;
	}
	
	public void borrarLibrosAyuda()
	{
		this.listaLibrosAyuda=new ArrayList<Libros>();
	}
	
	/**
	 * Fills listaLibrosAyuda_ultimo, which the constructor doesn't reset, so it starts empty only
	 * through its field initializer.
	 */
	public void cargarLibrosAyuda_ultimos(Activity activity)
	{
		JSONVideosayuda_ultimo jsonLibros=new JSONVideosayuda_ultimo(activity);
		try {
			this.listaLibrosAyuda_ultimo=jsonLibros.cargarTodos();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<Libros> getListaLibrosAyuda_ultimo()
	{
		return this.listaLibrosAyuda_ultimo;
	}
}
