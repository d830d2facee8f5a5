/*
 * Shows one local image or video file full screen and lets the user play it, save a copy into
 * public storage or share a copy. The launch intent carries the path and a type flag, which
 * initialize reads once the views from findView exist. Playing, saving and sharing all read the
 * filePath and fileType fields. Saving and sharing copy the file on an io thread, then register
 * the copy with MediaStore and send a media-scan broadcast on the main thread. onDestroy stops
 * playback, deletes the file at filePath and stops the banner ad.
 */
package com.pribelor.elrerix.avatar.ui.play;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.mvp.AppConstants;
import com.pribelor.elrerix.avatar.util.DisplayMetricsUtil;
import com.pribelor.elrerix.avatar.util.StorageManager;
import com.pribelor.elrerix.avatar.widget.CustomVideoView;
import com.pribelor.elrerix.avatar.ui.main.view.ActionSheetDialog;
import com.common.log.LogUtil;
import com.bumptech.glide.Glide;
import com.prirara.basic.activity.BaseActivity;
import com.prirara.basic.utils.FileUtil;
import com.prirara.basic.utils.ScreenUtil;
import com.prirara.basic.utils.ToastUtil;
import com.mitenor.adslib.business.ads.banner.BannerAdListenerAdapter;
import com.mitenor.adslib.business.ads.banner.BannerView;
import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.common_ad.entities.Point;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.i;

import java.io.File;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 媒体播放界面
 */

public class VideoPlayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values for EXTRA_FILE_TYPE; initialize and the save button switch on them, so any other int,
     * including the 0 that getInt returns when the extra is absent, matches neither case.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    /**
     * Bundle keys written by launch and read back in initialize; both sides must use these same
     * constants.
     */
    public static final String EXTRA_FILE_PATH = "extra:filePath";
    public static final String EXTRA_FILE_TYPE = "extra:fileType";

    /**
     * Set to null in onDestroy, which is why the delayed playback runnable and pauseVideo check it
     * before use.
     */
    private CustomVideoView videoView;
    private ImageView contentImage;
    private String filePath;
    private int fileType;
    /**
     * Created in initialize only for TYPE_VIDEO, so it stays null for images when passed to
     * setMediaController.
     */
    private MediaController mediaController;
    private ImageButton playButton;
    private ImageView shareButton;

    /**
     * Built in handleShare just before showShareDialog runs, and read by the dialog's
     * image-sharing click listeners.
     */
    private UMImage shareImage;
    private i shareMedia;
    private BannerView adView;
    private RelativeLayout bannerLayout;


    /**
     * Only inflates the layout; the views are looked up in findView, which must run before
     * initialize touches videoView, contentImage or playButton.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, String tag) {
        setContentView(R.layout.play_video);
    }

    /**
     * Binds views and listeners. It also sizes the video view to the screen once its first layout
     * pass has finished.
     */
    @Override
    public void findView() {
        bannerLayout =  (RelativeLayout) findViewById(R.id.iv_kapp_banner);

        videoView = (CustomVideoView) findViewById(R.id.video_view);
        // When a clip ends, this hides the video view so contentImage shows again and resets the
        // button to the play icon. playVideoDelayed later replaces it with a listener that
        // restarts playback, because a VideoView holds only one completion listener.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.INVISIBLE);
                playButton.setImageResource(R.mipmap.video_play_ic);
            }
        });

        contentImage = (ImageView) findViewById(R.id.content_image);
        playButton = (ImageButton) findViewById(R.id.play_btn);
        shareButton = (ImageView) findViewById(R.id.share_btn);

        playButton.setOnClickListener(this);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareShare();
            }
        });

        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);


        // Waits for the first global layout, then removes itself so the sizing below runs once
        // rather than on every layout pass.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // Height and width are taken from the whole screen, not from the view's laid-out
                // bounds.
                videoView.setVideoHeight(ScreenUtil.getInstance(App.getInstance()).getScreenHeight());
                videoView.setVideWidth(ScreenUtil.getInstance(App.getInstance()).getScreenWidth());
            }
        });
    }

    private void shareImageFile(String path){
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        Uri imageUri = Uri.fromFile(new File(path));
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(intent, "分享"));
    }

    public void shareVideoFile(String path){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        Uri file = Uri.fromFile(new File(path));
        intent.putExtra(Intent.EXTRA_STREAM, file);
        startActivity(Intent.createChooser(intent, "分享"));
    }


    /**
     * Copies the file off the main thread, then branches on the copy's path on the main thread:
     * videos go to the system chooser, images to the in-app platform dialog. An empty filePath
     * returns before the progress indicator appears, so there is nothing to dismiss.
     */
    private void prepareShare() {
        if (TextUtils.isEmpty(filePath)) return;
        showLoadingProgress();
        Observable.just(filePath).map(new Func1<String, String>() {
            @Override
            public String call(String filePath) {
                return copyToCameraDir(filePath);
            }

            public String copyToCameraDir(String filePath) {
                // The copy goes to a folder of this name directly under the external storage root,
                // not under DCIM or Movies.
                String cameraPath  = Environment.getExternalStorageDirectory().toString() + "/kemeng";
                LogUtil.debug("camerapath:" + cameraPath);
                String createFileName;
                // Any fileType other than TYPE_IMAGE gets a name of the form currentTimeMillis +
                // ".mp4", so the ".mp4" test in handleShare sends it down the video branch.
                if(fileType == TYPE_IMAGE)
                    createFileName = StorageManager.getInstance().createJpgFileName();
                else
                    createFileName = System.currentTimeMillis() + ".mp4";

                String copyFilePath =  cameraPath + File.separator + createFileName;
                FileUtil.copy(filePath, copyFilePath);
                LogUtil.debug("camerapath1:" + copyFilePath);
                return copyFilePath;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                handleShare(s);
            }

            // Runs on the main thread because of observeOn, so it can dismiss the progress
            // indicator and start activities. The returned path is the copy, not filePath.
            public void handleShare(String s) {
                dismissLoadingProgress();
                // The branch is chosen by the copied path's text. For example, a video copy named
                // "<millis>.mp4" contains ".mp4" and is registered in MediaStore, while an image
                // copy is shared through the dialog.
                if(s.contains(".mp4")){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
                    contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, getString(R.string.app_name) + FileUtil.getFileName(s));
                    contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                    contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    contentValues.put(MediaStore.Video.Media.DATA, s);
                    contentValues.put(MediaStore.Video.Media.SIZE, new File(s).length());
                    ContentResolver contentResolver = getContentResolver();
                    contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

                    // After the MediaStore row is inserted, the scan broadcast asks the media
                    // scanner to read the file's own metadata too.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(s)));
                    sendBroadcast(intent);
                    shareVideoFile(s);
                }else{

                    // The UMImage wraps the copied file and must be assigned before the dialog is
                    // shown, because the platform listeners read the field when clicked.
                    shareImage = new UMImage(VideoPlayActivity.this, new File(s));
                    showShareDialog(false, s);
                }
            }
        });
    }

    /**
     * Builds a bottom sheet as wide as the screen with five platform rows. Each row dismisses the
     * sheet before acting. With isvideo false, every row shares shareImage through a ShareAction
     * whose result goes to shareListener. With isvideo true, three rows only show a toast and two
     * send the file at filePath directly to a fixed package by intent.
     */
    private void showShareDialog(boolean isvideo, String filePath){
        View dialogLayout = View.inflate(this, R.layout.dialog_share_layout, null);
        int dialogWidth = DisplayMetricsUtil.getScreenWidth(this);
        LinearLayout pengyouquan = (LinearLayout) dialogLayout.findViewById(R.id.ll_pengyouquan);
        LinearLayout wechat = (LinearLayout) dialogLayout.findViewById(R.id.ll_wechat);
        LinearLayout weibo = (LinearLayout) dialogLayout.findViewById(R.id.ll_weibo);
        LinearLayout qzone = (LinearLayout) dialogLayout.findViewById(R.id.ll_zone);
        LinearLayout qq = (LinearLayout) dialogLayout.findViewById(R.id.ll_qq);


        // The sheet is shown before the click listeners are attached; the listeners are set in the
        // same main-thread pass, so no click can arrive before them.
        final ActionSheetDialog dialog = new ActionSheetDialog.Builder().setContentView(dialogLayout)
                .setSize(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
                .setGravity(Gravity.BOTTOM).create();
        dialog.show();

        //微信朋友圈
        pengyouquan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LogUtil.debug("wechat CIRCLE share");
                // For video this row never calls the share SDK; it only shows a toast.
                if(isvideo){
                    Toast.makeText(VideoPlayActivity.this, "朋友圈不支持视频文件分享", Toast.LENGTH_SHORT).show();
                }else{
                    new ShareAction(VideoPlayActivity.this)
                            .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .withMedia(shareImage)
                            .setCallback(shareListener)
                            .share();
                }
            }
        });

        //微信分享
        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(isvideo){
                    File shareVideo = new File(filePath);
                    LogUtil.debug("length=" + shareVideo.length());
                    // The limit is 10*1000*1000 = 10,000,000 decimal bytes. A 10 MiB file of
                    // 10,485,760 bytes is refused with a toast, while a 9,500,000-byte file goes
                    // on to the intent.
                    if(shareVideo.length() > 10*1000*1000){
                        Toast.makeText(VideoPlayActivity.this, "微信只支持10M以内的视频分享", Toast.LENGTH_SHORT).show();
                    }else {

                        try {
                            // The explicit ComponentName targets one activity of one package. If
                            // that component is missing, startActivity throws and the catch below
                            // shows a not-installed toast instead of crashing.
                            Intent intent=new Intent();
                            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                            intent.setComponent(comp);
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("file/*");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(VideoPlayActivity.this,"com.pribelor.fileprovider",shareVideo));
                            } else {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareVideo));
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            startActivity(intent);

                        } catch(Exception e){
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(VideoPlayActivity.this, "未安装微信客户端", Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                }else{
                    new ShareAction(VideoPlayActivity.this)
                            .setPlatform(SHARE_MEDIA.WEIXIN)
                            .withMedia(shareImage)
                            .setCallback(shareListener)
                            .share();
                }
            }
        });

        //微博分享
        weibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(isvideo){
                    Toast.makeText(VideoPlayActivity.this, "微博不支持视频文件分享", Toast.LENGTH_SHORT).show();
                }else {
                    new ShareAction(VideoPlayActivity.this)
                            .setPlatform(SHARE_MEDIA.SINA)
                            .withMedia(shareImage)
                            .setCallback(shareListener)
                            .share();
                }
            }
        });

        //QQ 空间分享
        qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LogUtil.debug("qZone share");
                if(isvideo){
                    Toast.makeText(VideoPlayActivity.this, "QQ空间不支持视频文件分享", Toast.LENGTH_SHORT).show();
                }else {
                    new ShareAction(VideoPlayActivity.this)
                            .setPlatform(SHARE_MEDIA.QZONE)
                            .withMedia(shareImage)
                            .setCallback(shareListener)
                            .share();
                }
            }
        });

        //qq分享
        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(isvideo){
                    try {
                        final Intent intent=new Intent();
                        // Same pattern as the row above: an explicit component, a FileProvider URI
                        // on API 24 and up, and a toast from the catch when startActivity fails.
                        // This row has no size limit.
                        ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                        intent.setComponent(comp);
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("file/*");
                        // The text extra is the current time in milliseconds as a string, sent
                        // alongside the file stream.
                        intent.putExtra(Intent.EXTRA_TEXT, System.currentTimeMillis() + "");

                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            LogUtil.debug("camerapath3:" + filePath);
                            intent.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(VideoPlayActivity.this,"com.pribelor.fileprovider",new File(filePath)));
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        startActivity(intent);

                    }catch(Exception e){
                        e.printStackTrace();
                        Toast.makeText(VideoPlayActivity.this, "未安装QQ客户端", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    new ShareAction(VideoPlayActivity.this)
                            .setPlatform(SHARE_MEDIA.QQ)
                            .withMedia(shareImage)
                            .setCallback(shareListener)
                            .share();
                }
            }
        });

    }

    /**
     * Only logs each stage of an SDK share; no UI state changes on success, error or cancel.
     */
    private UMShareListener shareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA platform) {
            LogUtil.debug("分享开始啦" + "platform=" + platform);
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtil.debug("分享成功啦" + "platform=" + platform);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The throwable is checked for null before its message is read, so an error callback
            // without a cause logs nothing.
            if (t != null) {
                LogUtil.debug("分享失败啦" + "throw" + t.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            LogUtil.debug("分享取消了");
        }
    };


    /**
     * Reads the path and type, shows the file in contentImage for both types and sets up the
     * controls for the type. Without extras it skips straight to loadAd.
     */
    @Override
    public void initialize() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            filePath = bundle.getString(EXTRA_FILE_PATH);
            fileType = bundle.getInt(EXTRA_FILE_TYPE);

            // An empty path returns before loadAd, so no banner is requested in that case.
            if (TextUtils.isEmpty(filePath)) return;

            Glide.with(App.getInstance())
                    .load(Uri.fromFile(new File(filePath)))
                    .into(contentImage);

            // The video view starts hidden, so contentImage is what the user sees until playback
            // begins.
            videoView.setVisibility(View.INVISIBLE);
            // Images lose the play button. Videos get a hidden MediaController and start playing
            // after the delay in playVideoDelayed; an unknown type leaves the play button visible.
            switch (fileType) {
                case TYPE_IMAGE:
                    playButton.setVisibility(View.GONE);
                    break;
                case TYPE_VIDEO:
                    mediaController = new MediaController(this);
                    mediaController.setVisibility(View.INVISIBLE);
                    playVideoDelayed();
                    break;
            }
        }
        loadAd();
    }


    /**
     * Creates a full-width, wrap-height banner and starts it. The banner is attached to
     * bannerLayout, which is also made visible, only from onLeftApplication; the other callbacks
     * only log or call through to the adapter.
     */
    private void loadAd(){
        adView = new BannerView(this, AppConstants.BANNER_AD_SID, new Point(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setRefresh(30);
        adView.setInterval(6000);
        adView.setADListener(new BannerAdListenerAdapter() {

            @Override
            public void onError(AdError adError) {
                LogUtil.debug("aaad:onNoAD=>" + adError);
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onExposure() {
                super.onExposure();
            }

            @Override
            public void onClicked() {
                super.onClicked();
            }

            @Override
            public void onLeftApplication() {
                super.onLeftApplication();
                // removeAllViews before addView keeps the same banner from being added to the
                // layout twice.
                bannerLayout.setVisibility(View.VISIBLE);
                bannerLayout.removeAllViews();
                bannerLayout.addView(adView);

            }

            @Override
            public void onClosed() {
                super.onClosed();
            }
        });
        adView.start();
    }

    private void playVideoDelayed() {
        // The Handler is created on the calling thread, which here is the UI thread, and playback
        // starts 1000 ms later. videoView and filePath are read when the runnable fires, not when
        // it is posted; a screen closed by then has no videoView and plays nothing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (videoView == null) return;
                videoView.setVisibility(View.VISIBLE);
                Uri uri = Uri.fromFile(new File(filePath));
                videoView.setMediaController(mediaController);
                videoView.setVideoURI(uri);
                videoView.start();
                videoView.requestFocus();

                // Replaces the hide-on-completion listener set in findView. From here on, reaching
                // the end restarts the clip, so playback loops until paused.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        videoView.start();
                        videoView.requestFocus();
                    }
                });
            }
        }, 1000);
    }

    /**
     * 静态启动
     *
     * @param from     Activity
     * @param filePath 文件路径
     * @param fileType 文件类型
     */
    public static void launch(Activity from, String filePath, int fileType) {
        // Packs the path and type under the EXTRA keys. fileType should be TYPE_IMAGE or
        // TYPE_VIDEO, and the file at filePath is deleted when the opened screen is destroyed.
        Intent intent = new Intent(from, VideoPlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_FILE_PATH, filePath);
        bundle.putInt(EXTRA_FILE_TYPE, fileType);
        intent.putExtras(bundle);
        from.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 播放
            case R.id.play_btn:
                // The icon is picked from the state before toggling. If the video is playing, the
                // play icon is shown and the video pauses; otherwise the pause icon is shown and
                // playback restarts from the file.
                playButton.setImageResource(videoView.isPlaying() ? R.mipmap.video_play_ic : R.mipmap.video_play_pause_ic);
                // The resume path reloads the URI, so playback begins again from the start rather
                // than continuing from the pause point.
                if (videoView.isPlaying()) {
                    pauseVideo();
                } else {
                    videoView.setVisibility(View.VISIBLE);
                    Uri uri = Uri.fromFile(new File(filePath));
                    videoView.setMediaController(mediaController);
                    videoView.setVideoURI(uri);
                    videoView.start();
                    videoView.requestFocus();
                }
                break;
            // 关闭
            case R.id.close_btn:
                finish();
                break;
            // 保存
            case R.id.save_btn:
                // Starts the asynchronous copy that matches the type, then finish is called
                // without waiting for the copy to complete. An unknown type saves nothing but
                // still closes the screen.
                switch (fileType) {
                    case TYPE_IMAGE:
                        saveImage();
                        break;
                    case TYPE_VIDEO:
                        saveVideo();
                        break;
                }
                finish();
                break;
        }
    }

    /**
     * Copies the file into the public DCIM folder with a new jpg name on an io thread, then on the
     * main thread inserts an Images row pointing at the copy, triggers a media scan and shows a
     * toast.
     */
    private void saveImage() {
        if (!TextUtils.isEmpty(filePath)) {
            showLoadingProgress();
            Observable.just(filePath).map(new Func1<String, String>() {
                @Override
                public String call(String filePath) {
                    return copyToDcim(filePath);
                }

                // The new name comes from StorageManager, so the copy never overwrites the source
                // path.
                public String copyToDcim(String filePath) {
                    String dcimParentPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM).getAbsolutePath();
                    String imageFileName = StorageManager.getInstance().createJpgFileName();
                    String newFilePath = dcimParentPath + File.separator + imageFileName;

                    FileUtil.copy(filePath, newFilePath);
                    return newFilePath;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    insertImage(s);
                }

                public void insertImage(String filePath) {
                    Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentValues contentValues = new ContentValues();
                    // 设置文件的拍摄时间
                    contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                    // 设置照片的方向
                    contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                    // 设置文件类型
                    contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    // 图片描述
                    contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, getString(R.string.app_name));
                    // 设置照片在 SD 卡中的大小
                    contentValues.put(MediaStore.Images.ImageColumns.SIZE, new File(filePath).length());
                    // DATA holds the absolute path of the copy, which ties the MediaStore row to
                    // the file just written.
                    contentValues.put(MediaStore.Images.ImageColumns.DATA, filePath);
                    // 执行插入操作，并返回插入地址
                    ContentResolver contentResolver = getContentResolver();
                    contentResolver.insert(contentUri, contentValues);
                    dismissLoadingProgress();

                    // Sent after the insert so the scanner refreshes the same row with the file's
                    // real metadata.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(filePath)));
                    sendBroadcast(intent);
                    ToastUtil.show(App.getInstance(), R.string.save_succ);
                }
            });
        }
    }

    /**
     * Video counterpart of saveImage: copies into the public Movies folder under an mp4 name, then
     * registers the copy in the Video table and scans it.
     */
    private void saveVideo() {
        if (!TextUtils.isEmpty(filePath)) {
            showLoadingProgress();
            Observable.just(filePath).map(new Func1<String, String>() {
                @Override
                public String call(String filePath) {
                    return copyToMovies(filePath);
                }

                // Runs on the io scheduler; the returned path is handed to insertVideo on the main
                // thread by observeOn.
                public String copyToMovies(String filePath) {
                    String movieFileParentPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES).getAbsolutePath();
                    String videoFileName = StorageManager.getInstance().createMp4FileName();
                    String newFilePath = movieFileParentPath + File.separator + videoFileName;

                    FileUtil.copy(filePath, newFilePath);
                    return newFilePath;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    insertVideo(s);
                }

                // Builds the same Video columns as handleShare in prepareShare. DISPLAY_NAME is
                // the app name directly followed by the copy's file name.
                public void insertVideo(String filePath){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
                    contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, getString(R.string.app_name) + FileUtil.getFileName(filePath));
                    contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                    contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    contentValues.put(MediaStore.Video.Media.DATA, filePath);
                    contentValues.put(MediaStore.Video.Media.SIZE, new File(filePath).length());
                    ContentResolver contentResolver = getContentResolver();
                    contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(new File(filePath)));
                    sendBroadcast(intent);

                    dismissLoadingProgress();
                    ToastUtil.show(App.getInstance(), R.string.save_succ);

                }
            });
        }
    }

    /**
     * 暂停视频播放
     */
    private void pauseVideo() {
        // Pauses only when something is playing. It is called from the play button and from
        // onPause, which may run after onDestroy has cleared videoView.
        if ((videoView != null) && (videoView.isPlaying())) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every return to the foreground, a video view that is not playing is resumed and
        // started, even if the user had paused it with the button.
        if (videoView != null && !videoView.isPlaying()) {
            videoView.resume();
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopPlayback releases the player before the reference is cleared. The null check in the
        // delayed runnable relies on this field being null after destruction.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        // The displayed file is deleted whenever the screen is destroyed, whichever button closed
        // it. Saved and shared copies live at other paths and are kept.
        if (!TextUtils.isEmpty(filePath)) {
            new File(filePath).delete();
        }

        // Stops the banner's refresh and detaches it from bannerLayout. adView is null only when
        // initialize returned before loadAd ran.
        if (adView != null) {
            adView.stop();
            bannerLayout.removeView(adView);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that requests for AUDIO_SERVICE are answered by the
        // application context, not this activity. The AudioManager that the video view obtains is
        // then bound to the application context; every other service comes from the wrapped base
        // as usual.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (android.content.Context.AUDIO_SERVICE.equals(name))
                    return getApplicationContext().getSystemService(name);
                return super.getSystemService(name);
            }
        });
    }

    // 友盟
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the share SDK so it can finish a share whose platform screen
        // was started from this activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

}
