/*
 * Holds search filter settings: free text, flags choosing whether titles and descriptions are
 * searched, a tag, and an all-audiences flag. A new instance starts with empty text and tag and
 * every flag true. It has plain getters and setters and no validation.
 */
package lanlafen.tecuento.objetos;

public class Filtros {

	private String texto="";
	private boolean buscarTitulo=true;
	private boolean buscarDescripcion=true;
	private String etiqueta="";
	private boolean todosPublicos=true;
	
	public Filtros() {
	
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public boolean isBuscarTitulo() {
		return buscarTitulo;
	}

	public void setBuscarTitulo(boolean buscarTitulo) {
		this.buscarTitulo = buscarTitulo;
	}

	public boolean isBuscarDescripcion() {
		return buscarDescripcion;
	}

	public void setBuscarDescripcion(boolean buscarDescripcion) {
		this.buscarDescripcion = buscarDescripcion;
	}

	public String getEtiqueta() {
		return etiqueta;
	}

	public void setEtiqueta(String etiqueta) {
		this.etiqueta = etiqueta;
	}

	public boolean isTodosPublicos() {
		return todosPublicos;
	}

	public void setTodosPublicos(boolean todosPublicos) {
		this.todosPublicos = todosPublicos;
	}
	
	
}
