package lanlafen.tecuento.objetos;

/**
 * What the server says of a shared story: its id, its title and its download code.
 */
public class DatosLibroCompartido {

	private int id;
	private String titulo = "";
	private String codigoDescarga = "";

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

	public String getCodigoDescarga() {
		return codigoDescarga;
	}

	public void setCodigoDescarga(String codigoDescarga) {
		this.codigoDescarga = codigoDescarga;
	}
}
