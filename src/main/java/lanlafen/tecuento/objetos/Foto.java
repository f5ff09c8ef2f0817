/*
 * Holds one gallery picture of a store book: its position, and three strings for its full,
 * thumbnail and medium sizes, each starting empty rather than null.
 */
package lanlafen.tecuento.objetos;

/**
 * A gallery picture of a store book, in three sizes.
 */
public class Foto {

	private int index;
	private String image = "";
	private String thumbnail = "";
	private String medium = "";

	public Foto() {
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}
}
