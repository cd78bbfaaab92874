/*
 * Plays a startup video in a full-screen, non-cancelable dialog over the given activity until
 * dismissSplash is called. showSplash builds the dialog, picks a raw video by the session
 * orientation and the SDK_Arraignment meta-data, starts playback once the player is prepared, and
 * clears the view background when the first frame renders. Both public methods first check that
 * the activity is neither finishing nor destroyed. Any error while showing is logged and
 * swallowed.
 */
package com.weldeno.moduel.init;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.weldeno.local.SdkSession;
import com.weldeno.ui.widget.MuuSplashVideoView;
import com.weldeno.utils.LogUtil;
import com.weldeno.utils.MetaDataUtil;
import com.weldeno.utils.ViewUtil;
import com.rallero.api.R;

/**
 * 启动闪屏：以全屏对话框播放启动视频
 */
public class SplashView {

    /**
     * Set by showSplash and cleared by dismissSplash, so a second dismiss does nothing.
     */
    private AlertDialog dialog;

    private Activity activity;

    private MuuSplashVideoView videoView;

    private ImageView splashListImg;

    public SplashView(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs after the dialog is shown, so the content view set here replaces the content
     * AlertDialog installs on its first show.
     */
    private void addView(AlertDialog dialog, View view) {
        Window window = dialog.getWindow();
        // Clears these flags and then re-adds fullscreen together with dim-behind, so the window
        // state does not depend on the theme's flags.
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // 全屏并使背后变暗
        window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND
        );
        // A dim of 0.3 darkens what lies behind the dialog by about a third.
        WindowManager.LayoutParams param = window.getAttributes();
        param.dimAmount = 0.3f; // 设置变暗程度
        window.setAttributes(param);
        window.setContentView(view);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Resolves a resource id by type name and resource name at run time.
     */
    private int getResId(String resType, String resName) {
        if (resType.equals("style")) {
            return ViewUtil.getStyleRs(activity, resName);
        } else if (resType.equals("id")) {
            return ViewUtil.getIdRs(activity, resName);
        } else if (resType.equals("layout")) {
            return ViewUtil.getLayoutRs(activity, resName);
        } else if (resType.equals("drawable")) {
            return ViewUtil.getDrawableRs(activity, resName);
        }
        // Any other type gives 0, which the callers pass on as-is.
        return 0;
    }

    /**
     * When the activity is finishing or destroyed it returns early and leaves the field as it is.
     */
    public void dismissSplash() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (activity.isDestroyed()) {
            return;
        }

        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.debugLog("Safe dismiss error: " + e.getMessage());
        } finally {
            // Cleared even when dismiss throws, so a later showSplash starts afresh.
            dialog = null;
        }
    }

    public void showSplash() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }

        try {
            // The full_splash_style style is looked up by name rather than through R.
            dialog = new AlertDialog.Builder(activity, getResId("style", "full_splash_style")).create();
            // The back key cannot close the splash; only dismissSplash can.
            dialog.setCancelable(false);
            View view = LayoutInflater.from(activity).inflate(getResId("layout", "ch_dialog_splash_view"), null);
            // Shown before the video is set up and before addView, so addView can replace the
            // window content of a live dialog.
            dialog.show();
            videoView = view.findViewById(R.id.muu_splash_video_view);
            int orientation = SdkSession.getInstance().getOrientation();
            String arraignment = MetaDataUtil.getKey(activity.getApplication(), "SDK_Arraignment");
            // Orientation chooses the portrait or landscape video set, and within each set
            // "true"/"1", "2", "3" or anything else chooses the file. Any other orientation sets
            // no video.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (TextUtils.equals(arraignment, "true") || TextUtils.equals(arraignment, "1")) {
                    String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.muu_splash_video_por_1;
                    videoView.setVideoURI(Uri.parse(videoPath));
                } else if (TextUtils.equals(arraignment, "2")) {
                    String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.muu_splash_video_por_2;
                    videoView.setVideoURI(Uri.parse(videoPath));
                } else if (TextUtils.equals(arraignment, "3")) {
                    String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.muu_splash_video_por_3;
                    videoView.setVideoURI(Uri.parse(videoPath));
                } else {
                    String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.muu_splash_video_por;
                    videoView.setVideoURI(Uri.parse(videoPath));
                }

            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (TextUtils.equals(arraignment, "true") || TextUtils.equals(arraignment, "1")) {
                    String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.muu_splash_video_1;
                    videoView.setVideoURI(Uri.parse(videoPath));
                } else if (TextUtils.equals(arraignment, "2")) {
                    String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.muu_splash_video_2;
                    videoView.setVideoURI(Uri.parse(videoPath));
                } else if (TextUtils.equals(arraignment, "3")) {
                    String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.muu_splash_video_3;
                    videoView.setVideoURI(Uri.parse(videoPath));
                } else {
                    String videoPath = "android.resource://" + activity.getPackageName() + "/" + R.raw.muu_splash_video;
                    videoView.setVideoURI(Uri.parse(videoPath));
                }
            }
            // Playback starts only once the player is prepared.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 监听视频开始渲染的事件
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // 当视频开始渲染时，隐藏背景
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                // Until the first frame is drawn the view keeps its background, so
                                // no blank surface shows while the video loads.
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                            }
                            // Returns true for every info event, not only rendering start.
                            return true;
                        }
                    });
                    mp.start(); // 播放视频
                }
            });
            // Makes the dialog full-screen with the dimmed background and puts the inflated splash
            // layout in it.
            addView(dialog, view);
        } catch (Exception e) {
            // 捕获并记录异常，但不抛出，避免游戏崩溃
            LogUtil.debugLog("showSplash failed safely: " + e.getMessage());
            // Any failure is logged and swallowed, so the game keeps running without a splash.
            // A dialog already shown is closed, since nothing could dismiss it once the field is cleared.
            dismissSplash();
            dialog = null; // 确保 dialog 被置空
        }
    }
}
