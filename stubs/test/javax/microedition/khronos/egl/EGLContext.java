/*
 * Stand-in for the device's EGL (the GPU is not rebuilt): it comes before android-all's EGLContext on
 * the test class path, whose getEGL() needs the native EGL library. getEGL() answers an EGL10 whose
 * every call returns 0, false or null, which is all WorldRenderer.onSurfaceCreated needs.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) {
                    return false;
                }
                return type == int.class ? 0 : null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
