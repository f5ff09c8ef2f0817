package lanlafen.tecuento.objetos;

/**
 * One page of a story: its text, the path or URL of its picture and of its video. Gson keeps it
 * inside Aplicacion, so the fields start as "" (callers call length() on them).
 */
public class Pagina {

	private int numPagina;
	private String texto = "";
	private String url_imagen = "";
	private String url_videoString = "";

	public Pagina() {
	}

	public int getNumPagina() {
		return numPagina;
	}

	public void setNumPagina(int numPagina) {
		this.numPagina = numPagina;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getUrl_imagen() {
		return url_imagen;
	}

	public void setUrl_imagen(String url_imagen) {
		this.url_imagen = url_imagen;
	}

	public String getUrl_videoString() {
		return url_videoString;
	}

	public void setUrl_videoString(String url_videoString) {
		this.url_videoString = url_videoString;
	}
}
