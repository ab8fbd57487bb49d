/*
 * Drives a play/pause button and a seek bar inflated into a parent view, and maps seek bar
 * progress on a 0 to 1000 scale onto the VideoView's timeline. The seek bar starts disabled, and
 * its listener ignores events until setVideoLengthMillis supplies the duration, so that call
 * belongs after the video is prepared. While the user drags, playback is paused, and it is resumed
 * on release only if it was playing when the drag began.
 */
package com.renratia.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.renratia.R;

public class TBMediaController {

    /**
     * Seek bar resolution: with 1000 steps, each step is one thousandth of the video length.
     */
    private final static int SEEK_MAX = 1000;
    private VideoView mVideoView;
    private ViewGroup mContainer;
    private ImageButton mPausePlayButton;
    private SeekBar mSeekBar;
    /**
     * Stays -1 until setVideoLengthMillis is called; the prepared flag keeps seeks from using it
     * before then.
     */
    private long videoLengthMillis = -1;
    private boolean videoViewPrepared = false;
    private boolean shouldResumePlayer = false;

    public TBMediaController(ViewGroup parentView, VideoView videoView, Context context) {
        mVideoView = videoView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a non-null parent attaches the layout and returns the parent, so
        // mContainer is parentView itself.
        mContainer = (ViewGroup) inflater.inflate(R.layout.mediacontroller_layout, parentView);
        mPausePlayButton = mContainer.findViewById(R.id.mediacontroller_playpause);
        mSeekBar = mContainer.findViewById(R.id.mediacontroller_seekbar);
        init();
    }

    /**
     * Resets to the play icon, zero progress and a disabled seek bar until a length is supplied.
     */
    public void init() {
        mPausePlayButton.setImageResource(android.R.drawable.ic_media_play);
        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new TBOnSeekBarChangeListener());
        mSeekBar.setEnabled(false);
    }

    /**
     * Clears the prepared flag and detaches listeners before dropping the view references, so no
     * callback reaches the nulled fields.
     */
    private void onDestroy() {
        videoViewPrepared = false;
        mVideoView.setOnPreparedListener(null);
        // VideoView.setOnInfoListener exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mVideoView.setOnInfoListener(null);
        }
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(null);
        mVideoView = null;
        mSeekBar = null;
        mPausePlayButton = null;
    }

    public void setVideoLengthMillis(long millisLength) {
        this.videoLengthMillis = millisLength;
        mSeekBar.setEnabled(true);
        videoViewPrepared = true;
    }

    private final class TBOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!videoViewPrepared) {
                return;
            }
            // The product is computed in long before division, so it does not overflow int; for
            // example, 120000 ms at progress 250 gives 120000*250/1000 = 30000 ms. Programmatic
            // progress changes also seek, because fromUser is not checked.
            mVideoView.seekTo((int)(videoLengthMillis * progress / SEEK_MAX));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (!videoViewPrepared) {
                return;
            }
            // Remembers to resume only when the video was actually playing, so a paused video
            // stays paused after a drag.
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                shouldResumePlayer = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!videoViewPrepared) {
                return;
            }
            if (shouldResumePlayer) {
                shouldResumePlayer = false;
                mVideoView.start();
            }
        }
    }
}
