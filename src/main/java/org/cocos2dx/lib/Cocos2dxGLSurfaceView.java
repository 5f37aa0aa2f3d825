package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The engine's GL view. The activity's onCreateView makes it and may pick an EGL config; the
 * activity then sets the renderer, which starts the GL thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(final Context context) {
		super(context);
	}
}
