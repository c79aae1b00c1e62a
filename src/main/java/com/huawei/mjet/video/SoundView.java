/*
 * Draws a vertical volume meter of 15 bar images over a background image and turns touches into a
 * volume level from 0 to 15. Each constructor decodes the three bitmaps and seeds the level from
 * the device's music stream volume through setIndex. setIndex clamps the level, calls the
 * registered OnVolumeChangedListener only when the level actually changes, and always requests a
 * redraw. onDraw highlights the first 15 - level rows, counted from the top, and draws the
 * remaining rows with the plain bar image.
 */
package com.huawei.mjet.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.mjet.common.CR;

public class SoundView extends View {
    private Bitmap soundLineBitmap;
    private Bitmap soundLineHighBitmap;
    private Bitmap volumeBgBitmap;
    
    private Paint paint;
    private Context context;
    
    private int volumeIndex;
    private int lineBitmapWidth;
    private int lineBitmapHeight;
    private int bgBitmapWidth;
    private int bgBitmapHeight;
    private OnVolumeChangedListener volumeChangedListener;
    
    /**
     * Pixel sizes that callers use for the popup holding this view; onTouchEvent also maps the
     * touch height against MY_HEIGHT.
     */
    public final static int MY_WIDTH = 70;
    public final static int MY_HEIGHT = 180;
    
    /**
     * Receives the clamped level, 0 to 15, each time setIndex changes it.
     */
    public interface OnVolumeChangedListener {
        public void setYourVolume(int volume);
    }
    
    public void setOnVolumeChangeListener(OnVolumeChangedListener l) {
        volumeChangedListener = l;
    }

    public SoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        loadResources();
    }
    /**
     * @param context
     * @param attrs
     */
    public SoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(50);
        loadResources();
    }

    /**
     * @param context
     */
    public SoundView(Context context) {
        super(context);
        this.context = context;
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(50);
        loadResources();
    }
    
    /**
     * Must run after context is assigned, and caches the bitmap sizes so onDraw does no lookups.
     * The stream volume goes through setIndex, so a value above 15 is stored as 15; no listener
     * can be registered yet while the constructor runs.
     */
    private void loadResources(){
        soundLineBitmap = BitmapFactory.decodeResource(context.getResources(), CR.getDrawableId(context, "mjet_sound_line"));
        soundLineHighBitmap = BitmapFactory.decodeResource(context.getResources(),CR .getDrawableId(context, "mjet_sound_line1"));
        volumeBgBitmap = BitmapFactory.decodeResource(context.getResources(), CR.getDrawableId(context, "mjet_volume_bg"));
        bgBitmapHeight = volumeBgBitmap.getHeight();
        bgBitmapWidth = volumeBgBitmap.getWidth();
        lineBitmapWidth = soundLineBitmap.getWidth();
        lineBitmapHeight = soundLineBitmap.getHeight();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setIndex(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a level of 4 gives 11 highlighted rows and 4 plain ones.
        int yourVolume = 15 - volumeIndex;//结果一定是0—15
        // The source rectangle is 70 pixels wider than the background bitmap, and the destination
        // is 50 pixels wider and 11 taller, so the image is drawn stretched into that area.
        canvas.drawBitmap(volumeBgBitmap, new Rect(0, 0, bgBitmapWidth + 70, +bgBitmapHeight), 
                new Rect(0, 0, bgBitmapWidth+50, bgBitmapHeight+11), null);
        if(yourVolume == 15){//全部画成蓝色的格子
            for(int i=0;i<15;i++){
                // Rows are spaced 11 pixels apart starting at y = 8, and each row starts at x = 10
                // with its right edge moved in by i pixels; for example, row 2 spans y 30 to 22 +
                // lineBitmapHeight.
                canvas.drawBitmap(soundLineHighBitmap, new Rect(0, 0, 0 + lineBitmapWidth, + lineBitmapHeight), 
                        new Rect(10, i*11 + 8, lineBitmapWidth-i+5, i*11+ lineBitmapHeight), null);
            }
        }else if(yourVolume != 0){//不等于15 也不等于0 
            for(int i=0;i<yourVolume;i++){//先把蓝色的格子画出来
                canvas.drawBitmap(soundLineHighBitmap, new Rect(0, 0, 0 + lineBitmapWidth, + lineBitmapHeight), 
                        new Rect(10, i*11 + 8, lineBitmapWidth-i+5, i*11+ lineBitmapHeight), null);
            }
            for(int i=yourVolume;i<15;i++){//再把白色格子画出来
                canvas.drawBitmap(soundLineBitmap, new Rect(0, 0, 0 + lineBitmapWidth, + lineBitmapHeight), 
                        new Rect(10, i*11 + 8, lineBitmapWidth-i+5, i*11+ lineBitmapHeight), null);
            }
        }else{//如果是0 全部画成白色的格子
            for(int i=0;i<15;i++){
                canvas.drawBitmap(soundLineBitmap, new Rect(0, 0, 0 + lineBitmapWidth, + lineBitmapHeight), 
                        new Rect(10, i*11 + 8, (lineBitmapWidth-i)+5, i*11+ lineBitmapHeight), null);
            }
        }
        super.onDraw(canvas);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventY = event.getY();//以左上角为原点
        // The cast binds to eventY before the multiply, so the float is truncated first; a touch
        // at y = 90 gives 15 - 90 * 15 / 180 = 15 - 7 = 8. Touches above the view or below
        // MY_HEIGHT give values outside 0..15, which setIndex clamps.
        setIndex(15 - (int) eventY * 15 / SoundView.MY_HEIGHT);
        return true;
    }
    public void setIndex(int index){
        if(index>15){
            index = 15;
        }else if(index<0){
            index = 0;
        }
        // Comparing before assigning keeps the listener from firing again for repeated touches on
        // the same row, while invalidate below still runs on every call.
        if(this.volumeIndex != index){
            this.volumeIndex = index;
            if(volumeChangedListener!=null){
                volumeChangedListener.setYourVolume(index);
            }
        }
        this.invalidate();
    }
}
