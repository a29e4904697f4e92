/*
 * Stand-in for the GPU and for GLSurfaceView's GL thread (the GPU is not rebuilt): a GL object that
 * answers version, extension and name queries and ignores drawing, and a host loop that creates a
 * view's surface and calls its renderer frame after frame, as the device's GL thread would.
 */
package com.zalretra.standin;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.robolectric.Shadows;

public final class GpuStandIn {
    public static final String EXTENSIONS = "GL_ARB_vertex_buffer_object GL_SGIS_generate_mipmap GL_ARB_texture_env_combine";

    private final GL10 gl;
    private volatile boolean running = true;
    private Thread thread;

    private GpuStandIn(GL10 gl) {
        this.gl = gl;
    }

    /** A GL 1.1 with the given extension string; glGen* hand out fresh names, the rest answers 0/false/null. */
    public static GL10 newGL(final String extensions) {
        final AtomicInteger names = new AtomicInteger(1);
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class },
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("glGetString")) {
                        switch ((Integer) args[0]) {
                            case GL10.GL_VERSION: return "OpenGL ES-CM 1.1 Stand-in";
                            case GL10.GL_EXTENSIONS: return extensions;
                            case GL10.GL_VENDOR: return "Stand-in";
                            default: return "Stand-in renderer";
                        }
                    }
                    if (name.startsWith("glGen") && args.length == 3 && args[1] instanceof int[]) {
                        int[] out = (int[]) args[1];
                        for (int i = 0; i < (Integer) args[0]; i++) {
                            out[(Integer) args[2] + i] = names.getAndIncrement();
                        }
                        return null;
                    }
                    if (name.equals("toString")) {
                        return "GpuStandIn.GL";
                    }
                    if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (name.equals("equals")) {
                        return proxy == args[0];
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    return null;
                });
    }

    /**
     * Creates the view's surface (width x height) and starts calling its renderer on a thread of its
     * own: onSurfaceCreated, onSurfaceChanged, then onDrawFrame until stop().
     */
    public static GpuStandIn start(GLSurfaceView view, final int width, final int height) throws Exception {
        final GpuStandIn host = new GpuStandIn(newGL(EXTENSIONS));
        SurfaceHolder holder = Shadows.shadowOf(view).getFakeSurfaceHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        final GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
        host.thread = new Thread("GpuStandIn") {
            public void run() {
                renderer.onSurfaceCreated(host.gl, null);
                renderer.onSurfaceChanged(host.gl, width, height);
                while (host.running) {
                    renderer.onDrawFrame(host.gl);
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        host.thread.setDaemon(true);
        host.thread.start();
        return host;
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join(5000);
    }
}
