/*
 * Plays a video from the "url" intent extra in a VideoView, with a back button, a play/pause
 * toggle and a seek bar. Once the player is prepared, a two-thread scheduler fires every second
 * and posts a UI update through the main-thread Handler, which refreshes the time label and seek
 * bar while playback runs. Dragging the seek bar maps its fraction onto the video duration. Single
 * taps reach the GestureDetector through onTouchEvent and show or hide both controller layouts
 * together. The scheduler is shut down in onDestroy.
 */
package cn.ralrotra.client664809;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nd.analytics.NdAnalytics;

import java.text.MessageFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MediaPlayerActivity extends Activity implements
		GestureDetector.OnGestureListener {

	/**
	 * Receives every touch passed on by onTouchEvent; only single-tap-up acts, and the other
	 * gesture callbacks do nothing.
	 */
	private GestureDetector gestureDetector;

	private SeekBar videoSeekBar;
	private ImageView videoBack;
	private ImageView playButton;
	private RelativeLayout mediaControllerLayout1;
	private RelativeLayout mediaControllerLayout2;

	private TextView timeTextView;
	private TextView titleTextView;

	private ScheduledExecutorService scheduledExecutorService;

	private ImageView imageView;
	private Handler handler;
	private VideoView videoView;

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		gestureDetector = new GestureDetector(this);
		scheduledExecutorService = Executors.newScheduledThreadPool(2);
		// Created on the main thread, so runnables posted to it from scheduler threads run where
		// views may be touched.
		handler = new Handler();

		videoView = (VideoView) findViewById(R.id.videoView);
		imageView = (ImageView) findViewById(R.id.image);
		imageView.setImageResource(R.drawable.background);
		timeTextView = (TextView) findViewById(R.id.timeText);
		titleTextView = (TextView) findViewById(R.id.videoTitle);

		videoSeekBar = (SeekBar) findViewById(R.id.videoSeekBar);
		videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek; the timer's own setProgress calls arrive with fromUser
				// false, so they don't jump playback back. Example: progress 250 of max 1000 on a
				// 200000 ms video seeks to 50000 ms.
				if (fromUser) {
					videoView.seekTo((int) ((1.0 * progress)
							/ seekBar.getMax() * videoView.getDuration()));
					seekBar.setProgress(progress);
				}
			}
		});

		videoBack = (ImageView) findViewById(R.id.videoBack);
		videoBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		playButton = (ImageView) findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon shows the action the next tap will take: play while paused, pause while
				// playing.
				if (videoView.isPlaying()) {
					playButton.setImageResource(R.drawable.video_play);
					videoView.pause();
				} else {
					playButton.setImageResource(R.drawable.video_pause);
					videoView.start();
				}
			}
		});

		mediaControllerLayout1 = (RelativeLayout) findViewById(R.id.mediaControllerLayout1);
		mediaControllerLayout2 = (RelativeLayout) findViewById(R.id.mediaControllerLayout2);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				// The placeholder background image is hidden and the time label shown only once
				// the video is ready.
				imageView.setVisibility(View.GONE);
				timeTextView.setVisibility(View.VISIBLE);
				titleTextView.setText("爱情公寓3");
				mp.start();
				// The first refresh comes after one second and then once per second; the isPlaying
				// check inside skips updates while paused.
				scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (videoView.isPlaying()) {
									float current = videoView
											.getCurrentPosition();
									int duration = videoView.getDuration();
									timeTextView.setText(getTimeFormatValue((int) current)
											+ " / "
											+ getTimeFormatValue(duration));
									// Scales position to the bar's range; for example, 30000 ms of
									// 120000 ms with max 100 gives 25.
									videoSeekBar
											.setProgress((int) (current
													/ duration * videoSeekBar
													.getMax()));
								}
							}
						});

					}
				}, 1000, 1000, TimeUnit.MILLISECONDS);
			}
		});
		// Set last, so the prepared listener is already registered when preparation finishes.
		videoView.setVideoURI(Uri.parse(url));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getString(R.string.AnalyticsType).equals("1")) {
			NdAnalytics.onStartSession(this); // session统计开始
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getString(R.string.AnalyticsType).equals("1")) {
			NdAnalytics.onStopSession(this);// session统计结束
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 停止刷新进度的定时任务，释放线程池
		scheduledExecutorService.shutdown();
	}

	/**
	 * Formats milliseconds as hh:mm:ss and drops partial seconds: 3725000 ms becomes 3725 s,
	 * giving 01:02:05.
	 */
	private static String getTimeFormatValue(long time) {
		time = time / 1000;
		return MessageFormat.format("{0,number,00}:{1,number,00}:{2,number,00}",
				time / 60 / 60, time / 60 % 60, time % 60);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Layout 1's visibility decides for both layouts; any state other than INVISIBLE counts as
		// shown and hides them.
		if (mediaControllerLayout1.getVisibility() == View.INVISIBLE) {
			mediaControllerLayout2.setVisibility(View.VISIBLE);
			mediaControllerLayout1.setVisibility(View.VISIBLE);
		} else {
			mediaControllerLayout1.setVisibility(View.INVISIBLE);
			mediaControllerLayout2.setVisibility(View.INVISIBLE);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Routes the activity's unconsumed touches into the detector so onSingleTapUp can toggle
		// the controls.
		return this.gestureDetector.onTouchEvent(event);
	}
}
