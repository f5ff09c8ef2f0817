package lanlafen.tecuento.nuevo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lanlafen.tecuento.R;

/**
 * The page that NuevoActivity shows in content_frame: the cover of a new story, with its text
 * box and picture, in the same views as NuevoActivity2.
 */
public class NuevoFragment extends Fragment {

	public NuevoFragment() {
	}

	public NuevoFragment(Activity activity) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vista = inflater.inflate(R.layout.nuevo_activity2, container, false);
		vista.findViewById(R.id.videoView1).setVisibility(View.GONE);
		return vista;
	}
}
