/*
 * Shows the player layout and, as soon as the activity is created, starts its VideoView on the
 * path from the launching intent's "filePath" extra.
 */
package com.drarenex.greenteaplayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the file whose path VideoListFragment hands on in the extra "filePath".
 */
public class PlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setVideoPath(getIntent().getStringExtra("filePath"));
		videoView.start();
	}
}
