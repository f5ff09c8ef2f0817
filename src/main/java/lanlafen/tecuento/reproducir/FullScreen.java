package lanlafen.tecuento.reproducir;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a page video full screen. Extras: "Url", a local path or a URL, and "currenttime", the
 * position in milliseconds to start from.
 */
public class FullScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		VideoView videoView = new VideoView(this);
		setContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		String url = getIntent().getStringExtra("Url");
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url));
		videoView.seekTo(getIntent().getIntExtra("currenttime", 0));
		videoView.start();
	}
}
