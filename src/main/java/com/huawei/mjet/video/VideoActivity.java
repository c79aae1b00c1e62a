/*
 * Plays a video whose address comes from the "VideoUrl" extra, or from the intent's data URI when
 * one is present. If a file named from that address already exists in the app's mobile file
 * directory, it plays that file. Otherwise it streams the address while a VideoDownLoadThread
 * copies it into that file; playback starts once more than 8 percent has arrived, and the player
 * switches to the local file when the copy completes. A bottom PopupWindow holds the play button,
 * the volume button, the seek bar and the time labels, and a right-hand PopupWindow holds a
 * SoundView. The Handler coordinates the work on the UI thread through message codes: 1 refreshes
 * the progress display and repeats each second, 2 starts playback, 3 switches to the local file
 * and 4 shows the error text.
 */
package com.huawei.mjet.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue.IdleHandler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.datastorage.MPFile;
import com.huawei.mjet.video.SoundView.OnVolumeChangedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class VideoActivity extends Activity {

    /**
     * Screen size is read in onCreate, and the controller popup height is set to a fifth of the
     * screen height.
     */
    static int displayWidth = 0;
    private static int displayHeight = 0;
    static int popupHeight = 0;
    private View inflate = null;
    VideoView videoView = null;
    SoundView soundView = null;
    ImageButton changeBtn = null;
    ImageButton stopOrPlayBtn = null;
    SeekBar bar = null;
    RelativeLayout loadLayout = null;
    TextView progressView = null;
    ProgressBar loadingBar = null;
    TextView durationText = null;
    TextView hasPlayedText = null;
    PopupWindow pop = null;
    PopupWindow soundPop = null;
    AudioManager audio = null;
    private GestureDetector gestureDetector = null;//实现手势（诸如双击、长按等手势）
    File videoFile = null;//here is the target file for temp storage.
    /**
     * Last level chosen on the SoundView, or read at start; unmuting restores it, while the stream
     * itself sits at 0 during mute.
     */
    int currentVolume = 0;
    private String decodedUrl = null;
    boolean muted = false;//是否静音
    /**
     * True while the control panel is shown at full size; single taps flip it.
     */
    boolean controlsVisible = true;//控制按钮面板是否显示
    boolean volumePopupVisible = false;//是否显示音量盆
    boolean playing = false;
    boolean isReady = false;
    /**
     * Written by message 1 each second so that onPause can save where playback stood.
     */
    int lastPosition = 0;//最近一次记录的播放位置
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示程序的标题栏
        setContentView(CR.getLayoutId(this, "mjet_video_view"));
        Intent intent = getIntent();
        decodedUrl = intent.getStringExtra("VideoUrl");
        intent.getBooleanExtra("isonline", true);
        Uri data = intent.getData();
        // A data URI takes priority over the extra, so the activity also accepts its address as
        // intent data.
        if (data != null) {
            decodedUrl = data.toString();
        }
        //获取屏幕尺寸
        Display display = this.getWindowManager().getDefaultDisplay();
        displayHeight = display.getHeight();//获取屏幕的高
        displayWidth = display.getWidth();//获取屏幕的宽
        // Example: a 1080-pixel-high screen gives a 216-pixel control panel.
        popupHeight = displayHeight / 5;//下边按钮的高设置为屏幕的高的1/5
        videoView = (VideoView) findViewById(CR.getIdId(this, "vv"));//和布局中的Id一致
        final LayoutInflater ui = this.getLayoutInflater();//采用这种方式动态加载布局文件
        inflate = ui.inflate(CR.getLayoutId(this, "mjet_video_controler"), null);//将布局管理器的xml文件实例化成view

        durationText=(TextView) inflate.findViewById(CR.getIdId(this, "duration"));//文件的总时长
        hasPlayedText=(TextView) inflate.findViewById(CR.getIdId(this, "has_played"));//已经播放的时长
        stopOrPlayBtn=(ImageButton) inflate.findViewById(CR.getIdId(this, "button3"));//播放or暂停
        changeBtn=(ImageButton) inflate.findViewById(CR.getIdId(this, "button5"));//修改播放音量的按钮
        bar=(SeekBar) inflate.findViewById(CR.getIdId(this, "seekbar"));//播放进度条
        
        loadLayout=(RelativeLayout) findViewById(CR.getIdId(this, "load_layout"));//装载（缓冲）进度
        progressView=(TextView) findViewById(CR.getIdId(this, "tv_progress"));//进度百分比
        loadingBar=(ProgressBar) findViewById(CR.getIdId(this, "progressBar1"));//缓冲进度条
        // The download thread and message 3 derive the same name from the URL, so the cached file,
        // the downloaded file and the switched path all point to one location.
        String fileName = Commons.parUrl2Path(decodedUrl);
        File file = new File(Commons.getMobileFilePath(this), fileName);
        boolean exists = file.exists();
        // With no local copy, the video streams from the network while a copy is made in the
        // background.
        if (!exists) {
            videoView.setVideoURI(Uri.parse(decodedUrl));
            new VideoDownLoadThread(decodedUrl).start();
        } else {// 使用本地文件播放
            String realPath = Commons.parUrl2Path(decodedUrl);
            videoView.setVideoPath(Commons.getMobileFilePath(this)+"/"
                    + realPath);
        }
        
        // 该类提供对消息对列的底层访问。特别的,可以给你一个空闲处理器当消息队列阻塞且没有消息时运行。
        Looper.myQueue().addIdleHandler(new IdleHandler() {
            // Runs only once the main queue is idle, after onCreate has returned and pop has been
            // assigned. Returning false unregisters it, so the panel is shown a single time,
            // spanning the full width.
            public final boolean queueIdle() {
                if (pop != null) {
                    if (videoView.isShown()) {
                        //在屏幕最下层显示
                        pop.showAtLocation(videoView, Gravity.BOTTOM, 0, 0);
                        pop.update(0, 0, displayWidth, popupHeight);
                    }
                }
                return false;
            }
        });
        audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        pop = new PopupWindow(inflate);//在抽屉（背景）中显示布局

        
        soundView = new SoundView(this);// 可以声音显示条
        // Sets the stream to the chosen level unless muted, but records the level either way so
        // that unmuting restores it. Removing message 1 drops the pending progress refresh, and
        // scheduleHide posts it again after six seconds.
        soundView.setOnVolumeChangeListener(new OnVolumeChangedListener() {
            @Override
            public void setYourVolume(int index) {
                handler.removeMessages(1);
                if (audio != null) {
                    //改变滑动的音量
                    if (muted)
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    else
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, index,
                                0);
                    currentVolume =  index;//计算改变后的音量
                }
                scheduleHide();
            }
        });
        //抽屉中显示了滑动模块
        soundPop = new PopupWindow(soundView);//控制声音的模块
        
        changeBtn.setOnClickListener(volumeClickListener);//声音大小设置
        changeBtn.setOnLongClickListener(longVolumeClickListener);//长点
        stopOrPlayBtn.setOnClickListener(playClickListener);
        //实现了拖拉
        bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                if (fromUser) {
                    //正常请求下会以此播放      如果视频时长30秒 进度条600  当拖到300时 pos就是300
                    int time = (int) ((long) videoView.getDuration() * pos / bar.getMax());
                    videoView.seekTo(time);
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the progress refresh while the thumb is dragged, so it cannot move the
                // thumb under the finger; the refresh resumes 6 s after release.
                handler.removeMessages(1);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.sendEmptyMessageDelayed(1, 6000L);
            }
        });

        // 手势检测：双击、单击、长按
        gestureDetector = new GestureDetector(
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Only re-applies full size to a panel that is already visible; a hidden
                        // panel stays hidden.
                        if (controlsVisible) {//原来可见的话
                            pop.update(0, 0, displayWidth,
                                    popupHeight);
                            controlsVisible = true;
                        }

                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Showing restores the panel to full width and popupHeight. Hiding shrinks
                        // it to 0 by 0 instead of dismissing it, and also dismisses the volume
                        // popup.
                        if (!controlsVisible) {//原来不可见的话
                            pop.update(0, 0, displayWidth,
                                    popupHeight);
                            controlsVisible = true;
                            scheduleHide();
                        } else {//原来可见的话
                            handler.removeMessages(1);//清除信息
                            if (pop.isShowing()) {
                                pop.update(0, 0, 0, 0);
                                controlsVisible = false;
                            }
                            if (soundPop.isShowing()) {
                                soundPop.dismiss();
                                volumePopupVisible = false;
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Toggles playback whether or not the player is prepared; pausing also
                        // shows the panel and stops the progress refresh.
                        if (!playing) {//没“播放”就开始播放
                            videoView.start();//播放
                            stopOrPlayBtn.setImageResource(CR.getDrawableId(VideoActivity.this, "mjet_btn_pause"));
                            handler.removeMessages(1);
                            scheduleHide();
                        } else {//否则，就停止播放
                            videoView.pause();//停止
                            stopOrPlayBtn.setImageResource(CR.getDrawableId(VideoActivity.this, "mjet_btn_paly"));
                            handler.removeMessages(1);
                            pop.update(0, 0,
                                    displayWidth, popupHeight);
                            controlsVisible = true;
                        }
                        playing = !playing;
                    }

                });
        progressView.setText(getString(CR.getStringsId(this, "mjet_videoload")));
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);
    }
    //调用这个函数之后，上面this就可以实现双击那些都  onDoubleTap() onSingleTapConfirmed() onLongPress()都可以实现
    @Override
    public boolean onTouchEvent(MotionEvent m) {
        // The gesture detector gets each touch first, and the activity's default handling applies
        // only to events it does not consume.
        boolean detectedTouchEvent = gestureDetector.onTouchEvent(m);//是否双击，单击，长按
        if (!detectedTouchEvent) {
            int action = m.getAction();
            switch (action) {
            case (MotionEvent.ACTION_DOWN):
                break;
            default:
                break;
            }
            detectedTouchEvent = super.onTouchEvent(m);//父类ui的
        }
        return detectedTouchEvent;
    }
    private int currentPosition = 0;
    @Override
    protected void onPause() {
        // lastPosition can lag real playback by up to the one-second refresh interval.
        currentPosition = lastPosition;//当前视频播放的位置
        videoView.pause();
        stopOrPlayBtn.setImageResource(CR.getDrawableId(this, "mjet_btn_paly"));
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restores the saved position, which is 0 on first start, and starts playback; the pause
        // icon and the progress refresh are set only if the player reports that it is playing.
        videoView.seekTo(currentPosition);
        videoView.start();
        if (videoView.isPlaying()) {
            stopOrPlayBtn.setImageResource(CR.getDrawableId(this, "mjet_btn_pause"));
            scheduleHide();
        }
        
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        super.onResume();
    }

    private boolean destroyed = false;
    @Override
    protected void onDestroy() {
        if (pop.isShowing()) {
            pop.dismiss();
        }
        // Setting destroyed ends the download loop and stops message 1 from rescheduling itself.
        destroyed = true;
        handler.removeMessages(0);
        handler.removeMessages(1);
        if (videoView.isPlaying())
            videoView.stopPlayback();
        // Only the download thread sets videoFile, so a copy made during this session is deleted
        // on exit, while a file found at start is left in place.
        if (videoFile != null) {
            videoFile.delete();
        }
        super.onDestroy();
    }
    
    /**
     * Downloads the video into the local cache on a background thread; the constructor runs on the
     * caller's thread and shows the loading layout.
     */
    public class VideoDownLoadThread extends Thread {
        private int contentLength = 0;
        private String fileName = null;
        private int downloadedBytes = 0;
        private int totalLength = 1;
        private double downloadPercent = 0;
        private String url;
        public VideoDownLoadThread(String url){
            loadLayout.setVisibility(View.VISIBLE);
            this.url = url;
            this.fileName = Commons.parUrl2Path(this.url);
        }
        @Override
        public void run() {
            
            // A first connection is opened only to read the content length, which later becomes
            // the upper end of the Range header. A malformed URL is logged, and any other I/O
            // error ends the thread without a message.
            URL uri;
            try {
                uri = new URL(url);
                URLConnection conn = uri.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                contentLength = conn.getContentLength();
                downloadVideo(url);
                
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
            }
        }
        //通过URL下载指定的资源
        private void downloadVideo(String url) {
            byte[] buffer = new byte[1024];
            InputStream is = null;
            HttpURLConnection conn = null;
            int byteread = 0;   
            FileOutputStream outStream = null;
            try {
                URL uri = new URL(url);
                conn = (HttpURLConnection) uri.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                File file = Commons.getMobileFilePath(VideoActivity.this);
                videoFile = new File(file, fileName);
                // Any older copy is deleted first, so the append stream starts an empty file and
                // available() below reads 0, which makes the Range request begin at byte 0.
                if (videoFile.exists()) {
                    videoFile.delete();
                }
                //模式为True采用追加方式
                outStream = new FileOutputStream(videoFile, true);
                FileInputStream tempFin = new FileInputStream(videoFile);
                downloadedBytes = tempFin.available();
                conn.setRequestProperty("User-Agent", "NetFox");
                conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-" + contentLength);
                is = conn.getInputStream();
                totalLength = conn.getContentLength();
                if (is != null) {
                    // Reads 1024-byte chunks until the end of the stream, or until onDestroy sets
                    // destroyed; a chunk whose write fails is skipped and not counted.
                    while ((byteread != -1 && !destroyed)) { //循环读取数据。进行下载
                        byteread = is.read(buffer);
                        if (byteread > 0) {
                            try {
                                outStream.write(buffer, 0, byteread);
                                downloadedBytes += byteread;
                            } catch (Exception e) {

                            }
                        }
                        //下载百分比
                        downloadPercent = downloadedBytes * 100.0d / totalLength * 1.0d;
                        // Example: 90,000 of 1,000,000 bytes gives 9.0 percent, which passes the 8
                        // percent threshold below; the secondary progress receives this percentage
                        // value.
                        bar.setSecondaryProgress((int)downloadPercent);//设置第二进度条
                        //缓冲超过8%就开始播放
                        if (downloadPercent > 8 && !downloadThresholdReached) {
                            // The flag ensures message 2 is posted only once, one second after the
                            // threshold is crossed.
                            downloadThresholdReached = true;
                            handler.sendEmptyMessageDelayed(2, 1000L);
                        }
                    }
                    // Only when the byte count equals the response length is the copy made
                    // readable and writable for all and switched to through message 3.
                    if (downloadedBytes == totalLength) {
                        MPFile.chmodFile(Commons.getMobileFilePath(VideoActivity.this)+"/"+fileName, "666");
                        handler.sendEmptyMessageDelayed(3, 1000L);
                    }
                }

            } catch (MalformedURLException e) { 
            } catch (IOException e) { 
                // Any I/O failure during the download shows the error message.
                handler.sendEmptyMessage(4);
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                conn.disconnect();
            }
        }
    }

    private OnPreparedListener preparedListener = new OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // isReady gates the play button and the progress loop. The bar's max becomes the
            // duration in milliseconds, so progress values are positions in ms.
            isReady = true;// 初始化音频、视频资源完成
            int length = mediaPlayer.getDuration();// 获取播放文件总时长
            bar.setMax(length);// 设置进度条的最大刻度。
            // Starts the once-a-second progress refresh.
            handler.sendEmptyMessage(1);
        }
    };
    
    private OnErrorListener errorListener = new OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            progressView.setText(getString(CR.getStringsId(VideoActivity.this, "mjet_videoerror")));
            // Returning true marks the error as handled, so the player does not also call the
            // completion listener.
            return true;
        }
    };
    
    private OnCompletionListener completionListener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopOrPlayBtn.setImageResource(CR.getDrawableId(VideoActivity.this, "mjet_btn_paly"));
        }
    };
    
    private OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Presses made before the player is prepared are ignored.
            if (isReady) {
                if (!playing) {
                    videoView.start();
                    stopOrPlayBtn.setImageResource(CR.getDrawableId(VideoActivity.this, "mjet_btn_pause"));
                } else {
                    videoView.pause();
                    stopOrPlayBtn.setImageResource(CR.getDrawableId(VideoActivity.this, "mjet_btn_paly"));
                }
                playing = !playing;// 播放变暂停，暂停变播放
            }
        }
    };
    
    /**
     * 长按静音。
     */
    private OnLongClickListener longVolumeClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Muting sets the stream to 0 but leaves currentVolume unchanged, so unmuting restores
            // that level.
            if (!muted) {
                muted = true;
                changeBtn.setImageResource(CR.getDrawableId(VideoActivity.this, "mjet_mute"));
            } else {
                muted = false;
                changeBtn.setImageResource(CR.getDrawableId(VideoActivity.this, "mjet_volume"));
            }
            if (audio != null) {
                if (muted)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                else
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
            return true;
        }
    };
    
    // 来回显示音量调节框。
    private OnClickListener volumeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (soundPop.isShowing()) {
                soundPop.dismiss();
                volumePopupVisible = false;
            } else {
                // Syncs the meter to currentVolume before showing it. If the meter's level
                // differs, this fires its listener, which sets the stream volume, and the popup is
                // then sized to 70 by 180.
                soundView.setIndex(currentVolume);
                soundPop.showAtLocation(videoView, Gravity.RIGHT, 0, 0);
                soundPop.update(0, 0, SoundView.MY_WIDTH, SoundView.MY_HEIGHT);
                volumePopupVisible = true;
            }
        }
    };
    
    /**
     * Posts message 1 after 6 s; callers that want a single refresh chain remove any pending
     * message 1 first.
     */
    final void scheduleHide() {
        handler.sendEmptyMessageDelayed(1, 6000L);
    }
	//处理播放进度、开始播放、切换本地文件和错误提示的消息
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                break;
            case 1:
                // Example: 754000 ms is 754 s, which gives minute 12 and second 34, shown as
                // "12:34"; single digits get a leading zero.
                int position = videoView.getCurrentPosition();
                lastPosition = position;
                bar.setProgress(position);
                int minute = position / 1000 / 60;
                int second = position / 1000 % 60;
                String minuteString;
                String secondString;
                if (minute < 10) {
                    minuteString = "0" + minute;
                } else {
                    minuteString = "" + minute;
                }
                if (second < 10) {
                    secondString = "0" + second;
                } else {
                    secondString = "" + second;
                }
                String time = minuteString + ":" + secondString;
                hasPlayedText.setText(time);
                // The chain stops once the activity is destroyed; handlers that remove message 1
                // break it until it is posted again.
                if (isReady && !destroyed) {
                    handler.sendEmptyMessageDelayed(1, 1000L);
                }
                break;

            case 2:
                // Resets the bar, starts the streamed video once the buffer threshold is reached
                // and hides the loading layout.
                bar.setProgress(0);
                videoView.start();
                playing = true;
                stopOrPlayBtn.setImageResource(CR.getDrawableId(VideoActivity.this, "mjet_btn_pause"));
                loadLayout.setVisibility(View.GONE);
                break;
            case 3:
                if (videoFile != null && videoFile.exists()) {
                    loadLayout.setVisibility(View.GONE);
                    // Keeps the current streaming position so that playback continues at the same
                    // point after the source is replaced by the local file.
                    int resumePosition = videoView.getCurrentPosition();//mp4 播放视频
                    videoView.setVideoPath(Commons.getMobileFilePath(VideoActivity.this) + "/"
                            + Commons.parUrl2Path(decodedUrl));
                    videoView.seekTo(resumePosition);
                }
                break;
            case 4:
                progressView.setText(getString(CR.getStringsId(VideoActivity.this, "mjet_videoerror")));
                loadingBar.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }

    };
    /**
     * One-shot flag set by the download thread so that message 2 is posted only once.
     */
    private boolean downloadThresholdReached = false;//缓冲超过8%就开始播放
}
