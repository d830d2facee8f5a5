/*
 * Owns one EGL display, config and context, which may share objects with an outside context, plus
 * a map of named surfaces: window surfaces built from a SurfaceTexture and offscreen pbuffers.
 * createSelfContext must run first, since the other methods use the EGL objects it sets.
 * createGLScene and createGLSceneOff add surfaces. renderscene calls the listener's engineUpdate,
 * then binds each surface, lets the listener draw into it and swaps its buffers. destroyContext
 * unbinds, frees the surfaces and the context, and terminates the display.
 */
package com.elrerix.mengine.wrap;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class MKEngineWrapContext {

	private EGL10 egl10 = null;
	private EGLDisplay eglDisplay = null;
	private EGLConfig eglConfig = null;
	private EGLContext eglContext = null;
	private EGLContext shareEGLContext = null;
	/**
	 * Set by createSelfContext; destroyGLContext destroys the context only while this is true,
	 * then resets it.
	 */
	private boolean createSelf = false;
	/**
	 * A name maps to at most one surface, so storing under an existing name replaces the earlier
	 * entry.
	 */
	private Map<String, MKEGLSurface> scenemap = new HashMap<String, MKEGLSurface>();
	private MKEngineListener mkEngineListener = null;

	void setShareEGLContext(EGLContext ctx) {
		shareEGLContext = ctx;
	}
	boolean isShareEGLContext(){ return shareEGLContext != null; }

	public void setMkEngineListener(MKEngineListener mkEngineListener) {
		this.mkEngineListener = mkEngineListener;
	}

	void destroyContext(){
		// Unbinds first so that nothing is current while the surfaces and context are destroyed.
		// Calling this before createSelfContext fails on the null egl10.
		egl10.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		destroyGLScene();
		destroyGLContext();
		egl10.eglTerminate(eglDisplay);

		mkEngineListener = null;
		shareEGLContext = null;
		eglDisplay = null;
		eglConfig = null;
		egl10 = null;
	}

	void createSelfContext()
	{
		createSelf = true;

		if (Build.VERSION.SDK_INT > 17)
		{
		}

		egl10 = (EGL10)EGLContext.getEGL();

		eglDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] ver = new int[2];
		// ver receives the EGL major and minor version.
		egl10.eglInitialize(eglDisplay, ver);

		int[] configsNum = new int[1];
		EGLConfig[] configs = new EGLConfig[1];

		// EGL配置属性
		int eglConfigAttribs[] = new int[]{
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 8,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_NONE
		};

		// Asks for one config that can render OpenGL ES 2, with 8-bit RGBA, an 8-bit depth buffer
		// and no stencil. If none matches, eglConfig stays null and the check below throws.
		if (egl10.eglChooseConfig(eglDisplay, eglConfigAttribs, configs, 1, configsNum) && configsNum[0] > 0)
		{
			eglConfig = configs[0];
		}

		if (eglConfig == null)
		{
			throw new RuntimeException("eglConfig not initialized");
		}

		// 上下文属性
		int eglContextAttribs[] = new int[]{
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL10.EGL_NONE
		};

		// With no shared context the new context stands alone; otherwise it shares objects such as
		// textures with shareEGLContext.
		eglContext = egl10.eglCreateContext(eglDisplay, eglConfig,
				((shareEGLContext==null)? EGL10.EGL_NO_CONTEXT : shareEGLContext), eglContextAttribs);

		int res[] = new int[1];
		egl10.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, res);
	}

	public void createGLScene(String name, SurfaceTexture surfaceTexture)
	{
		// A window surface on the SurfaceTexture; if it cannot be created, the error code is read
		// and nothing is stored.
		EGLSurface  eglsurface = egl10.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, null);
		if ( eglsurface  == null || eglsurface  == EGL10.EGL_NO_SURFACE)
		{
			int error = egl10.eglGetError();

		}
		else
		{
			egl10.eglMakeCurrent(eglDisplay, eglsurface , eglsurface , eglContext);

			if ( name.contains(name) )
			{
				destroyGLScene(name);
			}

			MKEGLSurface element = new MKEGLSurface();
			element.mEGLSurface = eglsurface;
			// Type 1 marks a window surface, which destroyGLScene(name) frees and createGLSceneOff
			// replaces.
			element.mType = 1;
			scenemap.put(name, element);
		}
	}

	public void createGLSceneOff(String name, int width, int height)
	{
		MKEGLSurface element = scenemap.get(name);
		// An entry with no surface is dropped, and a window surface under this name is destroyed
		// and dropped. An existing pbuffer is kept, so new width and height values are not applied
		// to it.
		if ( element != null )
		{
			if (element.mEGLSurface == null)
			{
				scenemap.remove(name);
				element = null;
			}
			else if (element.mType == 1)
			{
				destroyGLScene(name);
				scenemap.remove(name);
				element = null;
			}
		}

		EGLSurface  eglsurface = null;
		if (element==null)
		{
			int[] attrib_list = {EGL14.EGL_WIDTH, width,
								 EGL14.EGL_HEIGHT, height,
								 EGL10.EGL_NONE};
			// A pbuffer of width by height pixels, stored as type 0 when creation succeeds.
			eglsurface = egl10.eglCreatePbufferSurface(eglDisplay, eglConfig, attrib_list);
			if ( eglsurface != null && eglsurface != EGL10.EGL_NO_SURFACE)
			{
				element = new MKEGLSurface();
				element.mEGLSurface = eglsurface;
				element.mType = 0;
				scenemap.put(name, element);
			}
			else
			{
				int errorCode = egl10.eglGetError();
				Log.e("_MKEngineWrapContext","EglSurface创建失败！ errorCode["+ errorCode +"]");
			}
		}

		// eglsurface stays null when an existing pbuffer is kept, so that case does not change the
		// current surface.
		if ( eglsurface!= null )
			egl10.eglMakeCurrent(eglDisplay, eglsurface, eglsurface, eglContext);
	}

	private void destroyGLScene()
	{
		// Frees surfaces of both types, then empties the map once after the loop, since removing
		// entries while iterating the key set would throw ConcurrentModificationException.
		for (String key : scenemap.keySet()) {
			MKEGLSurface element = scenemap.get(key);
			if ( element!=null && element.mEGLSurface != null )
			{
				egl10.eglDestroySurface(eglDisplay, element.mEGLSurface);
			}
		}
		scenemap.clear();
	}

	/**
	 * Frees only window surfaces (type 1) and drops their map entry, so the freed surface is neither
	 * rendered nor destroyed again. The surface is bound before it is destroyed.
	 */
	public void destroyGLScene(String name)
	{
		if ( scenemap.containsKey(name) )
		{
			MKEGLSurface element = scenemap.get(name);
			if ( element!= null && element.mType == 1 && element.mEGLSurface != null )
			{
				egl10.eglMakeCurrent(eglDisplay, element.mEGLSurface, element.mEGLSurface, eglContext);
				egl10.eglDestroySurface(eglDisplay, element.mEGLSurface);
				scenemap.remove(name);
			}
		}
	}

	private void destroyGLContext()
	{
		// Only a context made by createSelfContext is destroyed; shareEGLContext is never
		// destroyed here.
		if (createSelf)
		{
			createSelf = false;
			egl10.eglDestroyContext(eglDisplay, eglContext);
		}

		eglContext = null;
	}

	/**
	 * Returns true whenever a surface exists for the name, even if eglMakeCurrent fails, so
	 * renderscene still draws into it and swaps it.
	 */
	private boolean activeScene(String name)
	{
		boolean flag = true;
		MKEGLSurface element = scenemap.get(name);
		if ( element != null && element.mEGLSurface != null && eglDisplay != null )
		{
			if (!egl10.eglMakeCurrent(eglDisplay, element.mEGLSurface, element.mEGLSurface, eglContext))
			{
				int error = egl10.eglGetError();
			}
		}
		else
			flag = false;

		return flag;
	}

	private void swapScene(String name)
	{
		MKEGLSurface element = scenemap.get(name);
		if ( element != null && element.mEGLSurface != null && eglDisplay != null )
		{
			egl10.eglSwapBuffers(eglDisplay, element.mEGLSurface);
		}
	}

	void renderscene()
	{
		// Does nothing after destroyContext has cleared the listener.
		if (mkEngineListener != null){
			mkEngineListener.engineUpdate();
			// Surfaces are visited in HashMap order, which is unspecified. Each one is bound
			// before directRender so the listener draws into it.
			for (String key : scenemap.keySet()) {
				if (activeScene(key)) {
					mkEngineListener.directRender(key);
					swapScene(key);
				}
			}
		}
	}

	private class MKEGLSurface
	{
		EGLSurface  mEGLSurface = null;
		int			mType = 0;			//	0	离屏
							//	1	上屏
	}
}
