/*
 * Plays a movie file full-screen over a host RelativeLayout and reports playback state to native
 * code in the "game" library. setContentView must be called before showMovieView, which on the UI
 * thread adds a VideoView, copies the movie from assets into the app's files directory when
 * needed, and attaches prepare, completion, touch and error listeners. Completion, a skip tap and
 * direct calls all end through removeMovieView, which calls EndMovie; a playback error instead
 * tears down locally and calls SetStatusError. A non-null mVideoView is what exists, resume and
 * pause test.
 */
package jp.co.soltavex.chaos.android;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.soltavex.chaos.util.Logger;

public class MovieView {
	private VideoView mVideoView = null;
	private RelativeLayout mContentView = null;
	/**
	 * Captured once at construction from chaos.actInstance; every view change below is posted to
	 * this activity's UI thread.
	 */
	private Activity actInstance = chaos.actInstance;

	static {
		// Loads the native library backing EndMovie, SetStatusError and SetStatusPrepared, so it
		// must run before any of them is called.
		System.loadLibrary("game");
	}

	// タップでスキップできるかどうか
	private static boolean skipEnable = false;

	MovieView() {}

	void setContentView(RelativeLayout v) {
		mContentView = v;
	}

	boolean exists() {
		return (mVideoView != null);
	}

	/**
	 * Does nothing when no movie view is present.
	 */
	void resume() {
		if (exists()) {
			mVideoView.resume();
		}
	}

	void pause() {
		if (exists() && mVideoView.isPlaying()) {
			mVideoView.pause();
		}
	}

	// 動画を再生する
	public void showMovieView(final String path, final String type) {
		Logger.d("tag", "showMovieView path : " + path + " type : ");
		// All view work is posted to the UI thread, so this method returns before the VideoView
		// exists and exists() can still report false right after the call.
		actInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mVideoView = new VideoView(actInstance);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				param.addRule(RelativeLayout.CENTER_IN_PARENT);
				mContentView.addView(mVideoView, param);

				// raw 以下に無ければ assets から files 直下へコピーする
				File moviefile = new File("/data/data/" + actInstance.getPackageName() + "/files/" + "/raw/" + path + "." + type);
				// For path "op" and type "mp4" this tests files/raw/op.mp4, and when that is
				// absent copies the asset op.mp4 to files/op.mp4, the path played below.
				if (!moviefile.exists()) {
					String outPath= "/data/data/" + actInstance.getPackageName() + "/files/" + path + "." + type;
					// Streams the asset in 2048-byte chunks; a failed open or write is only
					// logged, and setVideoPath below is still called.
					try (InputStream in = actInstance.getResources().getAssets().open(path + "." + type);
						 OutputStream out = new FileOutputStream(outPath)) {
						int length = 0;
						byte[] buffer = new byte[2048];
						while(-1 != (length = in.read(buffer))){
							out.write(buffer, 0, length);
						}
						out.flush();
					} catch( Exception ex ) {
						Logger.e("tag", "movie copy failed: " + outPath, ex);
					}

				}


				// Must match outPath so that the copied file is the one played.
				mVideoView.setVideoPath("/data/data/" + actInstance.getPackageName() + "/files/" + path + "." + type);
				mVideoView.setOnPreparedListener(new OnPreparedListener() {
					// Reports the prepared state to native code before playback starts.
					public void onPrepared(MediaPlayer mp) {
						System.out.println("movie prepared");
						SetStatusPrepared();
						mVideoView.start();
					}
				});
				mVideoView.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						System.out.println("movie complete");
						removeMovieView();
					}
				});
				mVideoView.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Taps are always consumed by returning true; they end playback only while
						// the video is playing and skipping is enabled.
						if((mVideoView!=null)&&(mVideoView.isPlaying())&&(getSkipEnable())){
							try {
								Thread.sleep(3);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							removeMovieView();
						}
						return true;
					}
				});
				mVideoView.setOnErrorListener(new OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						System.out.println("movie error");
						// Tears down without going through removeMovieView, so EndMovie is not
						// called on an error; the background returns to transparent and the player
						// is released.
						mContentView.removeView(mVideoView);
						mContentView.setBackgroundColor(Color.TRANSPARENT);
						mVideoView = null;
						mp.release();
						SetStatusError();
						return true;
					}
				});
				// 背景を黒にして、動画を最前面に表示
				mContentView.setBackgroundColor(Color.BLACK);
				// Puts the video surface above the window so other views do not cover it.
				mVideoView.setZOrderOnTop(true);
			}
		});
	}

	// 再生されている動画を終了する
	public void removeMovieView() {
		Logger.d("tag", "removeMovieView");
		actInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check makes repeated requests, such as completion followed by a tap,
				// run teardown and EndMovie only once, since posted runnables run one after
				// another on the UI thread.
				if (mVideoView != null) {
					if (mVideoView.isPlaying()) {
						mVideoView.stopPlayback();
					}
					mContentView.removeView(mVideoView);
					mContentView.setBackgroundColor(Color.TRANSPARENT);
					mVideoView = null;
					EndMovie();
				}
			}
		});
	}

	// タップでスキップを許可するか設定
	public static void setSkipEnable(boolean flg){
		// Static, so the setting is shared by all instances and persists across movies until
		// changed.
		skipEnable = flg;
	}

	// タップでスキップを許可するか取得
	public static boolean getSkipEnable(){
		return skipEnable;
	}

	public static native void EndMovie();
	public static native void SetStatusError();
	public static native void SetStatusPrepared();
}
