package com.lorveria.securitaseuropenew;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one fixed remote video with standard media controls.
 */
public class VideoViewActivity extends Activity {

    String videoUrl = "https://www.video-host.example/video/en_video.mp4";
    VideoView videoView;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview_main);

        videoView = (VideoView)this.findViewById(R.id.VideoView);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.txt_lorveria_video));
        progressDialog.setMessage(getString(R.string.txt_buffering));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        // The dialog cannot be cancelled, so it stays up until onPrepared or onError dismisses it.
        progressDialog.show();

        try
        {
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);

            Uri video = Uri.parse(videoUrl);
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(video);

        }
        catch(Exception e)
        {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        // Playback starts only once the player is prepared, at the same moment the buffering
        // dialog closes. An error closes it too, and the player shows its own error message.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.dismiss();
                return false;
            }
        });

    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }
}
