/*
 * Data holder pairing a user id with an Android token string, handed to
 * Aplicacion.actualizarTokenAndroid for JSONActualizarTokenAndroid to send.
 */
package lanlafen.tecuento.objetos;

public class CambiarTokenAndroid {

	private int id_usuario;
	private String token_id_android;
	
	public int getId_usuario() {
		return id_usuario;
	}

	public void setId_usuario(int codigoUsuario) {
		this.id_usuario = codigoUsuario;
	}

	public String getToken_id_android() {
		return token_id_android;
	}

	public void setToken_id_android(String token_id_android) {
		this.token_id_android = token_id_android;
	}

	
	
}
