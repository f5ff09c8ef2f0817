package lanlafen.tecuento.objetos;

/**
 * One entry of the navigation drawer: its title and its icon (a drawable id).
 */
public class Item_objct {

	private String titulo;
	private int icono;

	public Item_objct(String titulo, int icono) {
		this.titulo = titulo;
		this.icono = icono;
	}

	public String getTitulo() {
		return titulo;
	}

	public int getIcono() {
		return icono;
	}
}
