package lanlafen.tecuento.objetos;

import java.util.ArrayList;
import java.util.List;

/**
 * A story downloaded by code, as descargar_libro.php describes it: its pages name the files to
 * fetch under url_descarga_datos.
 */
public class LibroDescargaCodigoDatos {

	private int id;
	private String titulo = "";
	private List<DatosPagina> paginas = new ArrayList<DatosPagina>();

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

	public List<DatosPagina> getPaginas() {
		return paginas;
	}

	/**
	 * One page: its text (titulo), the names of its picture and video files, and its number. Pages
	 * sort by number.
	 */
	public static class DatosPagina implements Comparable<DatosPagina> {

		private String titulo = "";
		private String url_imagen = "";
		private String url_video = "";
		private int numPagina;

		public String getTitulo() {
			return titulo;
		}

		public void setTitulo(String titulo) {
			this.titulo = titulo;
		}

		public String getUrl_imagen() {
			return url_imagen;
		}

		public void setUrl_imagen(String url_imagen) {
			this.url_imagen = url_imagen;
		}

		public String getUrl_video() {
			return url_video;
		}

		public void setUrl_video(String url_video) {
			this.url_video = url_video;
		}

		public int getNumPagina() {
			return numPagina;
		}

		public void setNumPagina(int numPagina) {
			this.numPagina = numPagina;
		}

		@Override
		public int compareTo(DatosPagina otra) {
			return Integer.compare(numPagina, otra.numPagina);
		}
	}
}
