package com.elrerix.mengine.wrap;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

/**
 * 这是一个让MKEngine在另外的线程里运行的类
 */
public class MKEngineWrap
{
	public static final int ENGINE_AUTOMATIC_MODE = 0;	// engine running automatically
	public static final int ENGINE_MANUAL_MODE = 1;		// engine running manually

	private int mEngineRunningMode = ENGINE_AUTOMATIC_MODE;
	private final List<Runnable> queueRunnable = new ArrayList<Runnable>();

	private MKEngineWrapContext mGLContext = null;
	private MKEngineListener engineListener = null;
	public final Object mRenderThreadLock = new Object();
	private MaThread mThread = null;

	/**
	 * Render thread: runs _start, loops over queued commands and rendering until stopThread, then
	 * runs _destroy on this same thread.
	 */
	private class MaThread extends Thread
	{
		boolean isStop = false;
		final List<String>  renderLock = new ArrayList<String>();
		MaThread()
		{
			isStop = false;
		}

		void stopThread()
		{
			isStop = true;
		}

		@Override
		public void run()
		{
			_start();
			_updateRenderThread();

			while ( !isStop )
			{
				synchronized ( queueRunnable )
				{
					if ( !queueRunnable.isEmpty() )
					{
						// Commands run while the queue lock is held, so pushCommand from other
						// threads blocks until the batch ends. The count is taken once, so
						// commands added during the batch wait for the next pass.
						int count = queueRunnable.size();
						for ( int i = 0; i < count; i++ )
						{
							Runnable runnable = queueRunnable.remove(0);
							if ( runnable != null )
							{
								runnable.run();
							}
						}
					}
				}

				// 按运行模式渲染
				if ( mEngineRunningMode == ENGINE_MANUAL_MODE )
					_manualMode();
				else
					_automaticMode();
			}

			_destroy();
		}

	}


	// 自动运行方式
	public MKEngineWrap()
	{
		this.mEngineRunningMode = ENGINE_AUTOMATIC_MODE;
	}
/*
*	engineRunningMode == 0 自动方式运行
*	engineRunningMode == 1 手动方式运行
* */
	public MKEngineWrap(int engineRunningMode)
	{
		this.mEngineRunningMode = engineRunningMode;
	}


	public MKEngineWrapContext getWrapContext()
	{
		return mGLContext;
	}

	/**
	 * Only the first call creates the context. Later calls replace this listener but not the one
	 * held by the context.
	 */
	public void init(EGLContext renderContext, MKEngineListener listener)
	{
		engineListener = listener;
		if (mGLContext == null)
		{
			mGLContext = new MKEngineWrapContext();
			mGLContext.setShareEGLContext(renderContext);
			mGLContext.setMkEngineListener(listener);
		}
	}

	public int getEngineRunningMode() {
		return mEngineRunningMode;
	}

	public boolean isShareEGLContext()
	{
		return mGLContext == null ? false : mGLContext.isShareEGLContext();
	}

	/**
	 * Only requests a stop: the thread exits after its current pass and tears down on that thread.
	 * In manual mode a parked thread is woken by updateRenderThread to see the stop; the stopped
	 * thread is kept, so it and later updateRenderThread calls still reach its lock.
	 */
	public void destroy()
	{
		if (mThread!=null)
		{
			mThread.stopThread();
			updateRenderThread();
		}
	}

	public void start()
	{
		mThread = new MaThread();
		mThread.start();
	}

	/**
	 * Commands are dropped silently before start or after destroy.
	 */
	synchronized public void pushCommand(Runnable cmd)
	{
		if ( mThread == null || mThread.isStop )
			return;

		synchronized (queueRunnable)
		{
			queueRunnable.add(queueRunnable.size(), cmd);
		}
	}

	// 清空Runnable缓存队列
	synchronized private void clearCommand()
	{
		queueRunnable.clear();
	}

	/**
	 * engineListener is used without a null check, so init must run before start.
	 */
	private void _destroy(){
		clearCommand();
		engineListener.thread_stopEngine();
		if (mGLContext!=null)
		{
			mGLContext.destroyContext();
			mGLContext = null;
		}
		engineListener = null;
	}

	/**
	 * The engine start callback runs before the EGL context exists.
	 */
	private void _start(){
		if (engineListener!= null)
		{
			engineListener.thread_startEngine();
			mGLContext.createSelfContext();
		}
	}

	// 阻塞模式
	private void _manualMode()
	{
		// Manual mode renders once per token in renderLock. With no tokens and no commands, it
		// waits for updateRenderThread; with commands but no token it returns to run them.
		if (mThread.renderLock.size() <= 0 && queueRunnable.size() <= 0)
		{
			// 缓冲区无数据且队列也空
			// 线程wait一下
			synchronized (mThread.renderLock)
			{
				try
				{
					// Checked again under the lock, so a token added since is not slept through.
					if (mThread.renderLock.size() <= 0)
						mThread.renderLock.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (mThread.renderLock.size() > 0)
		{
			synchronized (mThread.renderLock)
			{
				mThread.renderLock.remove(0);
			}

			synchronized (mRenderThreadLock)
			{
				mGLContext.renderscene();
			}
		}
	}

	// 非阻塞模式
	private void _automaticMode()
	{
		// Renders continuously with a 10 ms pause, so at most about 100 passes a second.
		synchronized (mRenderThreadLock)
		{
			mGLContext.renderscene();
		}

		try
		{
			// 释放时间片
			Thread.sleep(10);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 更新RenderContext线程
	 * 此方法可以在任意线程里调用
	 */
	public void updateRenderThread()
	{
		// Throws if called before start, since mThread is still null.
		synchronized (mThread.renderLock)
		{
			mThread.renderLock.add("0");
			mThread.renderLock.notify();
		}
	}

	// 手动模式下唤醒渲染线程
	public void _updateRenderThread()
	{
		// Adds two tokens at startup, so the first two passes each render a frame.
		if (mEngineRunningMode == ENGINE_MANUAL_MODE)
		{
			synchronized (mThread.renderLock)
			{
				mThread.renderLock.add("0");
				mThread.renderLock.add("1");
				mThread.renderLock.notify();
			}
		}
	}
}
