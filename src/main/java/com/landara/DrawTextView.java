package com.landara;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.Random;

/**
 * Draws strings from a shared list at random positions, one per frame, on a background thread.
 */
class DrawTextView extends SurfaceView implements SurfaceHolder.Callback
{

	private List<String> mDrawList;
	// 控制循环的标志变量
	private volatile boolean mRun = false;
	// SurfaceHolder
	private SurfaceHolder mSurfaceHolder = null;
	
	private int cx = 0;
	private int cy = 0;
	public final int TIMES = 1; 
	private Paint mBgPaint;
	private int mLineCount;
	private StringBuffer mDrawStringBuffer;
	
	private static final String TAG = "*landara antivirus**DrawTextView**";
	
	public DrawTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getHolder().addCallback(this);
		setFocusable(true);
		mBgPaint = new Paint();
		mBgPaint.setColor(Color.BLACK);
		mBgPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Each call starts a new thread that loops only while mRun is true, so setRunning(true) must
	 * come before the surface is created or the thread ends at once.
	 */
	protected void doDraw(final List<String> drawList)
	{
		if(mSurfaceHolder != null)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {					
					Canvas c;
					try {
						while (mRun) 
						{							
							int i = 0;
							while ( i < drawList.size() )
							{
								// 命令SurfaceHolder 的Lock Canvas

								c = mSurfaceHolder.lockCanvas();
								// lockCanvas gives null when the surface is not available; the
								// pass then stops and is retried after the sleep.
								if (c != null)
								{
									// 在Canvas上作画
									generateNewText(c,drawList.get(i));									
									// 释放Canvas area
									mSurfaceHolder.unlockCanvasAndPost(c);									
									
									// Drawn strings are removed while holding the list's lock, so
									// code adding to the list should lock on the same object.
									synchronized (drawList) {
										// remove item
										drawList.remove(drawList.get(i));
									}
									
																										
								} else {
									Log.e(TAG, "surface holder is null");
									break;
								}
							}
							// 让线程进入睡眠
							Thread.sleep(500);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "draw text thread exit");
				}
			}).start();
		}
	}

	
	private void generateNewText(Canvas canvas,String text)
	{
		Random mRandom = new Random();
		

		int c = 0;
		int r = 0;
		int height = canvas.getHeight();
		int width  = canvas.getWidth();
		

		// The count is raised first, so the 20th, 40th and later texts clear the screen before
		// being drawn.
		++mLineCount;
		// clear screen for every 20 lines
		if( mLineCount %20 == 0)
			canvas.drawRect(0, 0, width, height, mBgPaint);					
		// The double remainder lies in (-1.2w, 1.2w); adding 0.1w, taking abs and adding 10 gives
		// [10, 1.3w+10), e.g. width 100 puts x in [10, 140).
		cx = Math.abs( (int)(mRandom.nextInt() % (width * 1.2) + (width*0.1) ))+10;
		cy = Math.abs( (int)(mRandom.nextInt() % (height*1.2) + (height*0.1) ))+10;
		
		// 0x555555 keeps every channel at least 0x55 so text shows on black; the top byte forces
		// full opacity.
		c = 0x555555 | mRandom.nextInt() | 0xFF000000;
		Paint p = new Paint();
		p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

		p.setTextAlign(Paint.Align.CENTER); //使设置的XY位置永远在中心

		if((mRandom.nextInt() & 1) == 0)
			p.setFakeBoldText(true);
		if((mRandom.nextInt() & 1) == 0)
			p.setTextSkewX(-0.45f);

        p.setColor(c);
        // Text size is 15 to 30.
        r = mRandom.nextInt(16) + 15;
        p.setTextSize(r);
        if(text == null)
        {
        	System.out.println("文件为空");
        }else
        {       	  
        	 canvas.drawText(text, cx,cy, p);
        }		
	}
	
	public void setData(List<String> data)
	{
		mDrawList = data;
	}
	
	/**
	 * @param run
	 *            the mRun to set
	 */
	public void setRunning(boolean run)
	{
		mRun = run;
	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(TAG, "surface created");
		mSurfaceHolder = getHolder();
		doDraw(mDrawList);
	}

	/*
	 * Callback invoked when the surface dimensions change.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		Log.i(TAG, "surface changed");
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(TAG, "surface destroyed");
		// just in case the thread hasn't exited on its own
		setRunning(false);
	}
}
