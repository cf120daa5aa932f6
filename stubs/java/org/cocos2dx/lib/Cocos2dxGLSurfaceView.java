// Stand-in for the Cocos2d-x engine's GL surface. No renderer is set: the native game does not run
// here, so the surface only takes its place in the host's layout.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
