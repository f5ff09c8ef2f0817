package lanlafen.tecuento.objetos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads pictures for the grids and the page editors, and makes the files the camera writes to.
 */
public class PhotoUtils {

	/** Longest side, in pixels, of a decoded picture: enough for a grid cell or a page. */
	private static final int LADO_MAXIMO = 512;

	private final Context context;

	public PhotoUtils(Context context) {
		this.context = context;
	}

	/**
	 * Decodes a file:// or content:// picture, scaled down by a power of two to LADO_MAXIMO at most.
	 * Returns null when there is nothing to decode (a page without a picture passes an empty path).
	 */
	public Bitmap getImage(Uri uri) {
		try {
			BitmapFactory.Options opciones = new BitmapFactory.Options();
			opciones.inJustDecodeBounds = true;
			decodificar(uri, opciones);
			if (opciones.outWidth <= 0 || opciones.outHeight <= 0) {
				return null;
			}
			BitmapFactory.Options escalado = new BitmapFactory.Options();
			escalado.inSampleSize = 1;
			while (Math.max(opciones.outWidth, opciones.outHeight) / escalado.inSampleSize > LADO_MAXIMO) {
				escalado.inSampleSize *= 2;
			}
			return decodificar(uri, escalado);
		} catch (IOException | SecurityException e) {
			return null;
		}
	}

	private Bitmap decodificar(Uri uri, BitmapFactory.Options opciones) throws IOException {
		try (InputStream entrada = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(entrada, null, opciones);
		}
	}

	/**
	 * Creates an empty temporary file for the camera in the app's external cache, the folder that
	 * the FileProvider paths (xml/provider_paths) share.
	 */
	public static File createTemporaryFile(String part, String ext, Context context) throws Exception {
		File carpeta = context.getExternalCacheDir();
		if (carpeta == null) {
			carpeta = context.getCacheDir();
		}
		if (!carpeta.exists() && !carpeta.mkdirs()) {
			throw new IOException("No se puede crear " + carpeta);
		}
		return File.createTempFile(part, ext, carpeta);
	}
}
