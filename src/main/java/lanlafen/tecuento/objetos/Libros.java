/*
 * Data holder for a book: title, image, pages, photos, price, tag, age range, trailer and download
 * state. It implements Parcelable so it can be passed between Android components. Only id, titulo
 * and imagen cross the parcel, written and read in that order. The three public constructors start
 * different subsets of the fields, and the no-arg one sets every field.
 */
package lanlafen.tecuento.objetos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Libros implements Parcelable {
	private int id;
	private String titulo;
	private int imagen;
	private boolean isComprado;
	private List<Pagina> paginas;
	private int numPaginasTotales;
	private String imagenString;
	/**
	 * Set to 1 by the no-arg constructor; the other constructors leave the Java default of 0.
	 */
	private int tipoLibro;
	private double precio;
	private String fechaString;
	private int idgoogle;
	private ArrayList<Foto> fotos;
	
	private String etiqueta;
	private int edad_minima;
	private int edad_maxima;
	private String trailerUrl;
	private String descripcion="";
	private boolean isTodosPublicos=true;
	private boolean isCuentoDescargadoCodigo=false;
	private boolean isDescargado;
	private String descargadoURL;
	
	
	/**
	 * Starts id, imagen and both ages at -1 and the strings at "". Sets fechaString to the literal
	 * text "null", which Fecha_ayuda's String methods read as no date.
	 */
	public Libros() {
		this.id = -1;
		this.titulo = "";
		this.imagen = -1;
		this.isComprado = false;
		numPaginasTotales = 0;
		imagenString = "";
		tipoLibro = 1;
		paginas = new ArrayList<Pagina>();
		precio = 0;
		fechaString = "null";
		idgoogle = 0;
		fotos = new ArrayList<Foto>();
		etiqueta = "";
		edad_minima = -1;
		edad_maxima = -1;
		trailerUrl="";
		setTodosPublicos(true);
		isDescargado=false;
		descargadoURL="";
	}

	/**
	 * Builds the title from the id, e.g. 7 gives "Libro 7". Fields not set here keep their
	 * initializers or Java defaults, so fotos, etiqueta and fechaString stay null.
	 */
	public Libros(int id) {
		this.id = id;
		this.titulo = "Libro " + id;
		this.imagen = -1;
		this.isComprado = false;
		paginas = new ArrayList<Pagina>();
	}

	/**
	 * Same as the id-only constructor, but with a given image value instead of -1.
	 */
	public Libros(int id, int imagen) {
		this.id = id;
		this.titulo = "Libro " + id;
		this.imagen = imagen;
		this.isComprado = false;
		paginas = new ArrayList<Pagina>();
	}
	
	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	

	public boolean isCuentoDescargadoCodigo() {
		return isCuentoDescargadoCodigo;
	}

	public void setCuentoDescargadoCodigo(boolean isCuentoDescargadoCodigo) {
		this.isCuentoDescargadoCodigo = isCuentoDescargadoCodigo;
	}

	/**
	 * Android rebuilds instances from a parcel through this static field, which delegates to the
	 * private Parcel constructor.
	 */
	public static final Parcelable.Creator<Libros> CREATOR = new Parcelable.Creator<Libros>() {
		public Libros createFromParcel(Parcel in) {
			return new Libros(in);
		}

		public Libros[] newArray(int size) {
			return new Libros[size];
		}

	};

	/**
	 * Must read in the same order writeToParcel writes: int id, String titulo, int imagen. All
	 * other fields keep their initializers or Java defaults, and paginas stays null.
	 */
	private Libros(Parcel in) {
		id = in.readInt();
		titulo = in.readString();
		imagen = in.readInt();
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(titulo);
		dest.writeInt(imagen);
	}

	public int getImagen() {
		return imagen;
	}

	public void setImagen(int imagen) {
		this.imagen = imagen;
	}

	public boolean isComprado() {
		return isComprado;
	}

	public void setComprado(boolean isComprado) {
		this.isComprado = isComprado;
	}

	/**
	 * Returns the stored list itself, so a caller's changes affect this book.
	 */
	public List<Pagina> getPaginas() {
		return paginas;
	}

	public void setPaginas(List<Pagina> paginas) {
		this.paginas = paginas;
	}

	/**
	 * Appends to the current list, which the public constructors and setPaginas supply.
	 */
	public void setUnaPagina(Pagina pagina) {
		this.paginas.add(pagina);
	}

	public int getNumPaginasTotales() {
		return numPaginasTotales;
	}

	/**
	 * Stored separately from paginas; nothing here keeps it equal to paginas.size().
	 */
	public void setNumPaginasTotales(int numPaginasTotales) {
		this.numPaginasTotales = numPaginasTotales;
	}

	public String getImagenString() {
		return imagenString;
	}

	public void setImagenString(String imagenString) {
		this.imagenString = imagenString;
	}

	public int getTipoLibro() {
		return tipoLibro;
	}

	public void setTipoLibro(int tipoLibro) {
		this.tipoLibro = tipoLibro;
	}

	public double getPrecio() {
		return precio;
	}

	public void setPrecio(double precio) {
		this.precio = precio;
	}

	public String getFechaString() {
		return fechaString;
	}

	public void setFechaString(String fechaString) {
		this.fechaString = fechaString;
	}

	public int getIdgoogle() {
		return idgoogle;
	}

	public void setIdgoogle(int idgoogle) {
		this.idgoogle = idgoogle;
	}

	public ArrayList<Foto> getFotos() {
		return fotos;
	}

	public void setFotos(ArrayList<Foto> fotos) {
		this.fotos = fotos;
	}

	/**
	 * Appends to fotos, which only the no-arg constructor or setFotos provides.
	 */
	public void setUnaFotos(Foto foto) {
		this.fotos.add(foto);
	}

	public String getEtiqueta() {
		return etiqueta;
	}

	public void setEtiqueta(String etiqueta) {
		this.etiqueta = etiqueta;
	}

	public int getEdad_minima() {
		return edad_minima;
	}

	public void setEdad_minima(int edad_minima) {
		this.edad_minima = edad_minima;
	}

	public int getEdad_maxima() {
		return edad_maxima;
	}

	public void setEdad_maxima(int edad_maxima) {
		this.edad_maxima = edad_maxima;
	}

	public String getTrailerUrl() {
		return trailerUrl;
	}

	public void setTrailerUrl(String trailerUrl) {
		this.trailerUrl = trailerUrl;
	}

	public boolean isTodosPublicos() {
		return isTodosPublicos;
	}

	public void setTodosPublicos(boolean isTodosPublicos) {
		this.isTodosPublicos = isTodosPublicos;
	}

	public boolean isDescargado() {
		return isDescargado;
	}

	public void setDescargado(boolean isDescargado) {
		this.isDescargado = isDescargado;
	}

	public String getDescargadoURL() {
		return descargadoURL;
	}

	public void setDescargadoURL(String descargadoURL) {
		this.descargadoURL = descargadoURL;
	}
	
	
}
