/*
 * Media controller whose anchor view can be given only at construction. The four-argument
 * constructor calls super.setAnchorView directly, while the overridden setAnchorView drops every
 * later call from any caller. The other three constructors leave the controller unanchored.
 */
package lanlafen.tecuento.objetos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

public class CustomController extends MediaController{

	public CustomController(Context context) {
		super(context);
	}
	
	public CustomController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    
    public CustomController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	public CustomController(Context context, boolean useFastForward, View vista) {
		super(context, useFastForward);
		super.setAnchorView(vista);
	}
	 
	@Override
	public void setAnchorView(View view) {
		// the anchor is only set through the constructor; later calls are ignored
	}
        
   
}
