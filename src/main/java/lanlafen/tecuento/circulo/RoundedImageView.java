/*
 * Draws the view's bitmap as a circle whose diameter is the view's shorter side. The bitmap is
 * scaled so that its shorter side fills that diameter, centred, and painted onto the circle
 * through a shader.
 */
package lanlafen.tecuento.circulo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cropped to a circle.
 */
public class RoundedImageView extends ImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		int lado = Math.min(getWidth(), getHeight());
		// A drawable that is not a bitmap, an empty bitmap or a view with a zero side is drawn the
		// plain ImageView way. This check also keeps the scale from dividing by zero.
		if (bitmap == null || lado == 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		// The picture is scaled to cover the circle and centred in it.
		float escala = (float) lado / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Matrix matriz = new Matrix();
		matriz.setScale(escala, escala);
		// Example: a 200x100 view and a 400x300 bitmap give lado 100 and escala 1/3, so the image
		// is 133x100, shifted about 33 across and 0 down, under a circle of radius 50 at (100,
		// 50).
		matriz.postTranslate((getWidth() - bitmap.getWidth() * escala) / 2f,
				(getHeight() - bitmap.getHeight() * escala) / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matriz);
		Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
		pincel.setShader(shader);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, lado / 2f, pincel);
	}
}
