/*
 * Shows a help screen of two text labels in the app's custom font. The font is loaded in onCreate,
 * and onCreateView applies it to the labels and pads the top of the layout by the action bar
 * height.
 */
package lanlafen.tecuento.principal;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanlafen.tecuento.R;
import lanlafen.tecuento.objetos.Aplicacion;

public class AyudaFragment extends Fragment {
		
	private Aplicacion myAplicacion;
	
	private Typeface tf;
	private TextView textView1;
	private TextView textView2;
	private GridView list;
	
	

	public AyudaFragment(){
	}
	
	public AyudaFragment(int valor){
		
	}
	
	public AyudaFragment(Aplicacion misdatos){
		myAplicacion = new Aplicacion();
		this.myAplicacion = misdatos;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded here so it is ready when onCreateView, which runs after onCreate, sets it on the
		// labels.
		tf  = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(),"albertus.ttf");
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		

	}
	
	@Override 
	public View onCreateView (LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ayuda_fragment, container, false); 
		
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.relativeLayout1);
		
		int actionBarHeight = obtainActionBarHeight();
		
		// Pads the layout down by the action bar height so the help text is not drawn under the
		// bar.
		v.setPadding(0, actionBarHeight, 0, 0);
		
		
		
		textView1 = (TextView) v.findViewById(R.id.textView1);
		textView1 .setTypeface(tf);
		
		textView2 = (TextView) v.findViewById(R.id.textView2);
		textView2 .setTypeface(tf);
		
		
		
		
		return v; 
	}
	
	
	
	/**
	 * Gets the theme's actionBarSize in pixels, or -1 if the attribute is not defined.
	 */
	private int obtainActionBarHeight() {
		
		
		int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		TypedArray a = getActivity().obtainStyledAttributes(
				tv.data, abSzAttr);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		
		

		return actionBarHeight;
	}
	
	
	
}
