/*
 * Plays the video at the Intent's data URI with standard controls. The progress bar stays visible
 * until the player is prepared, then hides as playback starts; completion and errors both finish
 * the activity.
 */
package cn.com.galvevio.mv.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import cn.com.galvevio.mv.R;

/**
 * 视频播放：播放Intent中的地址，准备好前显示进度，播完或出错即关闭
 */
public class VideoPlayerActivity extends Activity {

	private VideoView videoView;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);

		videoView = (VideoView) findViewById(R.id.vv);
		progressBar = (ProgressBar) findViewById(R.id.progress);

		videoView.setMediaController(new MediaController(this));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);
				videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				// Returning true marks the error handled, so VideoView shows no error dialog of
				// its own and the activity simply closes.
				return true;
			}
		});
		// Set after all listeners are attached, so no prepare, completion or error event can
		// arrive before they exist.
		videoView.setVideoURI(getIntent().getData());
	}
}
