/*
 * Stand-in for the app's web server, which can't be had here. It answers the calls the app makes
 * under url_webservices (res/values/strings.xml) on this machine: the store catalogue and the help
 * videos from the data files in stubs/server/datos, and the stories shared by code, kept in memory
 * with their uploaded files while it runs. Replies are JSON in ISO-8859-1, as JSONManager reads them.
 *
 * Start it from the project root: java stubs/server/servidor/ServidorCuentos.java [port]  (8089 by default)
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * All shared state is cuentosPorCodigo, tokens and ultimoId. The four handler threads touch it
 * only through responder, run inside synchronized(this), or through the synchronized tokens() and
 * cuento(). Static files are read and sent outside the lock.
 */
public class ServidorCuentos {

	/** A story shared by code. */
	public static class Cuento {
		public int id;
		public String titulo;
		/**
		 * The key under which cuentosPorCodigo holds the story: six characters drawn from LETRAS
		 * by compartir.
		 */
		String codigo;
		/**
		 * Keyed by page number, so a second upload for the same number replaces the earlier page.
		 * Reading order comes from ordenadas, not from this map.
		 */
		public final Map<Integer, Pagina> paginas = new HashMap<>();
	}

	public static class Pagina {
		int num;
		/**
		 * The fields start empty, not null, so descargar and borrar can write and test them
		 * without null checks. imagen and video hold file names under subidos.
		 */
		public String texto = "";
		public String imagen = "";
		public String video = "";
	}

	private static final String LETRAS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	private final Path datos;
	private final Path subidos;
	private final HttpServer servidor;
	private final Map<String, Cuento> cuentosPorCodigo = new LinkedHashMap<>();
	private final List<String> tokens = new ArrayList<>();
	private final SecureRandom azar = new SecureRandom();
	/**
	 * Starts at 0, so the first shared story gets id 1. Ids only grow and are not reused after
	 * borrar.
	 */
	private int ultimoId;

	public ServidorCuentos(Path datos, int puerto) throws IOException {
		this.datos = datos;
		// Each instance gets a new temporary folder, so files uploaded in an earlier run are not
		// served.
		this.subidos = Files.createTempDirectory("cuentos-compartidos");
		// Listens on the loopback address only. A backlog of 0 takes the system default, and a
		// port already in use makes create throw.
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		// Requests run on four threads at once, which is why access to the shared maps is
		// serialized.
		servidor.setExecutor(Executors.newFixedThreadPool(4));
		// One context catches every path; atender splits it into static files and services.
		servidor.createContext("/", this::atender);
	}

	public static void main(String[] args) throws IOException {
		// An argument that is not a number throws NumberFormatException before the server is
		// built.
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		new ServidorCuentos(Paths.get("stubs", "server", "datos"), puerto).iniciar();
		System.out.println("ServidorCuentos en http://127.0.0.1:" + puerto + "/");
	}

	public void iniciar() {
		servidor.start();
	}

	public void detener() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		servidor.stop(0);
	}

	/** The registration ids sent through service.token_android.php, in order. */
	public synchronized List<String> tokens() {
		// Returns a copy, so the caller can read it while handlers keep appending.
		return new ArrayList<>(tokens);
	}

	/** The shared story with this id, or null. */
	public synchronized Cuento cuento(int id) {
		// A linear scan in insertion order, since the map is keyed by code, not by id.
		for (Cuento cuento : cuentosPorCodigo.values()) {
			if (cuento.id == id) {
				return cuento;
			}
		}
		return null;
	}

	private void atender(HttpExchange intercambio) throws IOException {
		try {
			String ruta = intercambio.getRequestURI().getPath();
			Map<String, String> q = parametros(intercambio.getRequestURI().getRawQuery());
			// The body is read for every request, file requests included, before dispatch.
			byte[] cuerpo = intercambio.getRequestBody().readAllBytes();
			if (ruta.startsWith("/portadas/") || ruta.startsWith("/galeria/")) {
				// Keeps what follows the second slash, so both "/portadas/x.jpg" and
				// "/galeria/x.jpg" resolve to x.jpg in the same datos/archivos folder.
				archivo(intercambio, datos.resolve("archivos"), ruta.substring(ruta.indexOf('/', 1) + 1));
				return;
			}
			if (ruta.startsWith("/datos/")) {
				// Names here are the ones subirPagina and subirVideo give, such as c1_p2.jpg.
				archivo(intercambio, subidos, ruta.substring("/datos/".length()));
				return;
			}
			String respuesta;
			synchronized (this) {
				// Dropping the leading slash turns "/upload.php" into "upload.php". A path with
				// more segments, such as "/a/upload.php", matches no case and gets a 404.
				respuesta = responder(ruta.substring(1), q, intercambio.getRequestHeaders().getFirst("Content-Type"), cuerpo);
			}
			if (respuesta == null) {
				enviar(intercambio, 404, "text/plain", new byte[0]);
			} else {
				// texto has already escaped every character above 0xff, so encoding the reply in
				// ISO-8859-1 loses nothing.
				enviar(intercambio, 200, "application/json; charset=ISO-8859-1",
						respuesta.getBytes(StandardCharsets.ISO_8859_1));
			}
		} catch (RuntimeException e) {
			// A runtime error, such as a short line in a .tsv file indexed past its end, is
			// printed and answered with an empty 500.
			e.printStackTrace();
			enviar(intercambio, 500, "text/plain", new byte[0]);
		}
	}

	private String responder(String servicio, Map<String, String> q, String tipo, byte[] cuerpo) throws IOException {
		switch (servicio) {
			case "service.librosv2.php":
				// The files are read again on every request, so edits to the .tsv files show up
				// without a restart.
				return "{\"libros\":" + catalogo() + "}";
			case "service.videosayuda.php":
				return "{\"libros\":" + videosAyuda(Integer.MAX_VALUE) + "}";
			case "service.videosayuda_ultimo.php":
				// A count of 1 keeps only the newest video; MAX_VALUE on the line above keeps them
				// all.
				return "{\"libros\":" + videosAyuda(1) + "}";
			case "service.token_android.php":
				String token = q.getOrDefault("reg_Id", "");
				// A missing or empty reg_Id stores nothing and answers resultado 0. A repeated id
				// is appended again.
				if (token.isEmpty()) {
					return resultado(0);
				}
				tokens.add(token);
				return resultado(1);
			case "compartir_libro.php":
				return compartir(q.getOrDefault("nombre", ""));
			case "upload.php":
				// archivoSubido gives null when there is no "archivo" part; the page is still
				// stored, only without an image.
				return subirPagina(q, archivoSubido(tipo, cuerpo));
			case "upload_video.php":
				return subirVideo(q, archivoSubido(tipo, cuerpo));
			case "comprobar_codigo_libro.php": {
				// The lookup is an exact, case-sensitive match, and codes hold only uppercase
				// letters and digits, so a lowercase code is not found.
				Cuento cuento = cuentosPorCodigo.get(q.getOrDefault("codigo", ""));
				return cuento == null ? resultado(0)
						: "{\"resultado\":1,\"id\":" + cuento.id + ",\"titulo\":" + texto(cuento.titulo) + "}";
			}
			case "descargar_libro.php":
				return descargar(cuentosPorCodigo.get(q.getOrDefault("codigo", "")));
			case "borrar_libro.php":
				// A missing or unparsable id becomes -1, and no story has that id because ids
				// start at 1.
				return borrar(entero(q.get("id_cuento")));
			default:
				return null;
		}
	}

	private String compartir(String titulo) {
		Cuento cuento = new Cuento();
		cuento.id = ++ultimoId;
		cuento.titulo = titulo;
		// Draws again until the code is unused. With the few stories one run holds, the first draw
		// almost always succeeds.
		do {
			StringBuilder codigo = new StringBuilder();
			for (int i = 0; i < 6; i++) {
				codigo.append(LETRAS.charAt(azar.nextInt(LETRAS.length())));
			}
			cuento.codigo = codigo.toString();
		} while (cuentosPorCodigo.containsKey(cuento.codigo));
		cuentosPorCodigo.put(cuento.codigo, cuento);
		return "{\"resultado\":1,\"id\":" + cuento.id + ",\"codigo\":" + texto(cuento.codigo) + "}";
	}

	private String subirPagina(Map<String, String> q, byte[] imagen) throws IOException {
		// cuento() is synchronized on the same object that responder already holds, and Java
		// monitors are reentrant, so this call does not block.
		Cuento cuento = cuento(entero(q.get("id_cuento")));
		if (cuento == null) {
			return resultado(0);
		}
		Pagina pagina = new Pagina();
		// A missing num_pagina stores the page under -1.
		pagina.num = entero(q.get("num_pagina"));
		pagina.texto = q.getOrDefault("nombre", "");
		if (imagen != null && imagen.length > 0) {
			// The name comes from the story id and page number, so a new image for the same page
			// overwrites the old file.
			pagina.imagen = "c" + cuento.id + "_p" + pagina.num + ".jpg";
			Files.write(subidos.resolve(pagina.imagen), imagen);
		}
		cuento.paginas.put(pagina.num, pagina);
		return resultado(1);
	}

	/** The video comes without a page number: it goes to the first page with its text and no video. */
	private String subirVideo(Map<String, String> q, byte[] video) throws IOException {
		Cuento cuento = cuento(entero(q.get("id_cuento")));
		if (cuento == null || video == null || video.length == 0) {
			return resultado(0);
		}
		// The match is by text. If pages 1 and 2 both read "Hola", the first video goes to page 1,
		// the second to page 2, and a third gets resultado 0.
		for (Pagina pagina : ordenadas(cuento)) {
			if (pagina.video.isEmpty() && pagina.texto.equals(q.getOrDefault("nombre", ""))) {
				pagina.video = "c" + cuento.id + "_p" + pagina.num + ".mp4";
				Files.write(subidos.resolve(pagina.video), video);
				return resultado(1);
			}
		}
		return resultado(0);
	}

	private String descargar(Cuento cuento) {
		if (cuento == null) {
			return resultado(0);
		}
		StringBuilder paginas = new StringBuilder();
		for (Pagina pagina : ordenadas(cuento)) {
			// Writes a comma before every page except the first. Empty image or video names are
			// sent as "".
			paginas.append(paginas.length() == 0 ? "" : ",").append("{\"titulo\":").append(texto(pagina.texto))
					.append(",\"url_imagen\":").append(texto(pagina.imagen)).append(",\"url_video\":")
					.append(texto(pagina.video)).append(",\"num_pagina\":").append(pagina.num).append("}");
		}
		// A story with no pages gives "paginas":[].
		return "{\"resultado\":1,\"id\":" + cuento.id + ",\"titulo\":" + texto(cuento.titulo) + ",\"paginas\":["
				+ paginas + "]}";
	}

	private String borrar(int id) throws IOException {
		Cuento cuento = cuento(id);
		if (cuento == null) {
			return resultado(0);
		}
		// Removing the code makes the story unreachable to every later lookup. Its files are then
		// deleted, and the reply is 1 even if those files were already gone.
		cuentosPorCodigo.remove(cuento.codigo);
		for (Pagina pagina : cuento.paginas.values()) {
			for (String nombre : new String[] { pagina.imagen, pagina.video }) {
				if (!nombre.isEmpty()) {
					Files.deleteIfExists(subidos.resolve(nombre));
				}
			}
		}
		return resultado(1);
	}

	private static List<Pagina> ordenadas(Cuento cuento) {
		List<Pagina> paginas = new ArrayList<>(cuento.paginas.values());
		// HashMap iteration order is unspecified, so pages are sorted by number before use.
		paginas.sort(Comparator.comparingInt(p -> p.num));
		return paginas;
	}

	/**
	 * libros.tsv, a book a line: id, title, cover, date, price, store id, trailer, minimum and
	 * maximum age, tag, for all audiences (Si/No), text, page video, gallery pictures (a,b,c).
	 */
	private String catalogo() throws IOException {
		StringBuilder libros = new StringBuilder();
		// Each row must have at least 14 columns, or c[13] throws and the request gets a 500.
		for (String[] c : filas("libros.tsv")) {
			StringBuilder imagenes = new StringBuilder();
			// An empty gallery column still splits into one empty name, giving one image entry at
			// index 0 with empty strings.
			String[] nombres = c[13].split(",");
			for (int i = 0; i < nombres.length; i++) {
				imagenes.append(i == 0 ? "" : ",").append("{\"index\":").append(i).append(",\"image\":")
						.append(texto(nombres[i])).append(",\"thumbnail\":").append(texto(nombres[i]))
						.append(",\"medium\":").append(texto(nombres[i])).append("}");
			}
			// id, price, store id and both ages are written unquoted, so those columns must hold
			// valid JSON numbers; an empty one makes the reply invalid JSON.
			libros.append(libros.length() == 0 ? "" : ",").append("{\"id\":").append(c[0])
					.append(",\"ad_headline\":").append(texto(c[1])).append(",\"ad_imagenportada\":").append(texto(c[2]))
					.append(",\"date_created\":").append(texto(c[3])).append(",\"ad_precioantes\":").append(c[4])
					.append(",\"ad_idgoogle\":").append(c[5]).append(",\"ad_trailer\":").append(texto(c[6]))
					.append(",\"ad_edadminima\":").append(c[7]).append(",\"ad_edadmaxima\":").append(c[8])
					.append(",\"ad_etiqueta\":").append(texto(c[9])).append(",\"ad_todospublicos\":").append(texto(c[10]))
					.append(",\"ad_text\":").append(texto(c[11])).append(",\"ad_video\":").append(texto(c[12]))
					.append(",\"images\":[").append(imagenes).append("]}");
		}
		return "[" + libros + "]";
	}

	/** videosayuda.tsv, a video a line: id, title, cover, date (yyyy-MM-dd), video. Newest first. */
	private String videosAyuda(int cuantos) throws IOException {
		List<String[]> videos = filas("videosayuda.tsv");
		// Comparing yyyy-MM-dd strings gives date order. List.sort is stable, so videos with the
		// same date keep their order in the file.
		videos.sort(Comparator.comparing((String[] c) -> c[3]).reversed());
		StringBuilder libros = new StringBuilder();
		for (String[] c : videos.subList(0, Math.min(cuantos, videos.size()))) {
			libros.append(libros.length() == 0 ? "" : ",").append("{\"id\":").append(c[0]).append(",\"ad_headline\":")
					.append(texto(c[1])).append(",\"ad_imagenportada\":").append(texto(c[2]))
					.append(",\"date_created\":").append(texto(c[3])).append(",\"ad_video\":").append(texto(c[4])).append("}");
		}
		return "[" + libros + "]";
	}

	private List<String[]> filas(String nombre) throws IOException {
		List<String[]> filas = new ArrayList<>();
		for (String linea : Files.readAllLines(datos.resolve(nombre), StandardCharsets.UTF_8)) {
			if (!linea.isBlank() && !linea.startsWith("#")) {
				// A limit of -1 keeps trailing empty fields, so a line ending in an empty column
				// still has every column index.
				filas.add(linea.split("\t", -1));
			}
		}
		return filas;
	}

	/** The bytes of the multipart part "archivo", or null when there is none. */
	private static byte[] archivoSubido(String tipo, byte[] cuerpo) {
		if (tipo == null || !tipo.startsWith("multipart/") || !tipo.contains("boundary=")) {
			return null;
		}
		// Skips the 9 characters of "boundary=" and drops any quotes around the value.
		String limite = tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "");
		byte[] separador = ("--" + limite).getBytes(StandardCharsets.ISO_8859_1);
		int inicio = buscar(cuerpo, separador, 0);
		while (inicio >= 0) {
			// The part's headers end at the first blank line after the separator; the part's data
			// ends at the next separator.
			int cabeceras = buscar(cuerpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
			int siguiente = buscar(cuerpo, separador, inicio + separador.length);
			if (cabeceras < 0 || siguiente < 0) {
				return null;
			}
			String cabecera = new String(cuerpo, inicio, cabeceras - inicio, StandardCharsets.ISO_8859_1);
			if (cabecera.contains("name=\"archivo\"")) {
				// With headers ending at offset 100 and the next separator at 204, the data runs
				// from 104 to 202, which is 98 bytes.
				int desde = cabeceras + 4;
				int hasta = siguiente - 2; // the CRLF before the next boundary
				// Math.max(0, …) keeps the length from going negative when the next separator
				// comes right after the headers.
				byte[] archivo = new byte[Math.max(0, hasta - desde)];
				System.arraycopy(cuerpo, desde, archivo, 0, archivo.length);
				return archivo;
			}
			// The closing "--boundary--" leaves no further separator, so the loop ends with null
			// when no "archivo" part was seen.
			inicio = siguiente;
		}
		return null;
	}

	private static int buscar(byte[] datos, byte[] patron, int desde) {
		// A plain byte-by-byte search. It returns -1 at once when the pattern is longer than the
		// data left.
		for (int i = desde; i <= datos.length - patron.length; i++) {
			int j = 0;
			while (j < patron.length && datos[i + j] == patron[j]) {
				j++;
			}
			if (j == patron.length) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> parametros(String consulta) {
		Map<String, String> parametros = new HashMap<>();
		if (consulta != null) {
			for (String par : consulta.split("&")) {
				int igual = par.indexOf('=');
				// Pairs with no '=' or an empty name are skipped. A repeated name keeps its last
				// value.
				if (igual > 0) {
					// URLDecoder also turns '+' into a space.
					parametros.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
							URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return parametros;
	}

	private static int entero(String valor) {
		try {
			// Integer.parseInt(null) also throws NumberFormatException, so a missing parameter
			// gives -1 as well.
			return Integer.parseInt(valor);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String resultado(int resultado) {
		return "{\"resultado\":" + resultado + "}";
	}

	/** A JSON string; characters beyond ISO-8859-1 go as \\u escapes. */
	private static String texto(String valor) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : valor.toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < 0x20 || c > 0xff) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	private static void archivo(HttpExchange intercambio, Path carpeta, String nombre) throws IOException {
		Path ruta = carpeta.resolve(nombre).normalize();
		// A name such as "../libros.tsv" normalizes to a path outside carpeta and gets a 404, as
		// does a folder or a missing file.
		if (!ruta.startsWith(carpeta) || !Files.isRegularFile(ruta)) {
			enviar(intercambio, 404, "text/plain", new byte[0]);
			return;
		}
		// The type comes from the extension only: anything that is not .mp4 or .png is sent as
		// image/jpeg.
		String tipo = nombre.endsWith(".mp4") ? "video/mp4" : nombre.endsWith(".png") ? "image/png" : "image/jpeg";
		enviar(intercambio, 200, tipo, Files.readAllBytes(ruta));
	}

	private static void enviar(HttpExchange intercambio, int estado, String tipo, byte[] cuerpo) throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		// For HttpExchange, -1 means no body follows, so empty replies send no content.
		intercambio.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
		// Closing the response stream ends the exchange.
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(cuerpo);
		}
	}
}
