package com.zalretra.xyzutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalretra.standin.GpuStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A serialized model map is read back and drawn on the GPU stand-in, with and without VBOs. */
@RunWith(RobolectricTestRunner.class)
public class ModelImportTest {
    /**
     * 1.0 in GL ES 16.16 fixed point; with it the vertices form a unit right triangle in the z = 0
     * plane.
     */
    private static final int ONE = 0x10000;

    /** The stand-in GL with every call recorded as {method name, args...}. */
    private static GL10 recordingGL(String extensions, List<Object[]> calls) {
        GL10 gl = GpuStandIn.newGL(extensions);
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), gl.getClass().getInterfaces(),
                (proxy, method, args) -> {
                    // The method name goes first, so an argument's index in the entry is its
                    // parameter index plus one. For example, glVertexPointer(size, type, stride,
                    // pointer) puts the buffer at index 4.
                    Object[] call = new Object[args == null ? 1 : args.length + 1];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    return method.invoke(gl, args);
                });
    }

    private static List<Object[]> named(List<Object[]> calls, String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] c : calls) {
            if (c[0].equals(name)) {
                found.add(c);
            }
        }
        return found;
    }

    private static int[] ints(Object buffer) {
        // duplicate reads from the current position to the limit without moving the recorded
        // buffer's own position.
        IntBuffer b = ((IntBuffer) buffer).duplicate();
        int[] a = new int[b.remaining()];
        b.get(a);
        return a;
    }

    @Test
    public void importedModelIsDrawnWithAndWithoutVBOs() throws Exception {
        ModelData3D model = new ModelData3D();
        model.vertices = new int[] {0, 0, 0, ONE, 0, 0, 0, ONE, 0};
        model.indices = new short[] {0, 1, 2};
        model.tex = new int[] {0, 0, ONE, 0, 0, ONE};
        model.normals = new int[] {0, 0, ONE, 0, 0, ONE, 0, 0, ONE};
        model.vertexCount = 3;
        ModelData3D lightMap = new ModelData3D();
        lightMap.tex = new int[] {ONE, ONE, 0, ONE, ONE, 0};
        HashMap<String, ModelData3D> saved = new HashMap<>();
        saved.put("cell", model);
        saved.put("cell_lightmap", lightMap);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(saved);
        }

        // Bytes that are not a serialized object stream give null, not an exception.
        assertNull(S3DImporter.importS3D(new ByteArrayInputStream("not a model".getBytes("UTF-8"))));
        HashMap<String, ModelData3D> map = S3DImporter.importS3D(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(saved.keySet(), map.keySet());
        ModelData3D read = map.get("cell");
        assertArrayEquals(model.vertices, read.vertices);
        assertArrayEquals(model.indices, read.indices);
        assertArrayEquals(model.tex, read.tex);
        assertArrayEquals(model.normals, read.normals);
        assertArrayEquals(lightMap.tex, map.get("cell_lightmap").tex);

        // Without VBOs: the draw passes the model's data in nio buffers.
        List<Object[]> calls = new ArrayList<>();
        // With only this extension listed, the buffer must fall back to client-side arrays, as
        // usingVBOs confirms below.
        GL10 gl = recordingGL("GL_OES_byte_coordinates", calls);
        ModelDataBuffer buffer = new ModelDataBuffer(read, gl);
        buffer.setLightMap(map.get("cell_lightmap"));
        buffer.reInit(gl);
        buffer.draw(gl);
        assertFalse(buffer.usingVBOs);
        assertArrayEquals(model.vertices, ints(named(calls, "glVertexPointer").get(0)[4]));
        assertArrayEquals(model.tex, ints(named(calls, "glTexCoordPointer").get(0)[4]));
        // glNormalPointer has no size parameter, so its buffer sits at index 3, not 4.
        assertArrayEquals(model.normals, ints(named(calls, "glNormalPointer").get(0)[3]));
        assertArrayEquals(lightMap.tex, ints(buffer.lightMapBuffer));
        Object[] drawn = named(calls, "glDrawElements").get(0);
        // Entries 1 to 3 are mode, count and type: 3 unsigned-short indices drawn as triangles.
        assertEquals(Arrays.asList(GL10.GL_TRIANGLES, 3, GL10.GL_UNSIGNED_SHORT), Arrays.asList(drawn).subList(1, 4));
        ShortBuffer indices = ((ShortBuffer) drawn[4]).duplicate();
        // The index buffer holds exactly the three indices, the last being 2.
        assertEquals(3, indices.remaining());
        assertEquals(2, indices.get(2));

        // With VBOs: the data goes into buffer objects once, and the draw refers to them.
        calls.clear();
        gl = recordingGL(GpuStandIn.EXTENSIONS, calls);
        ModelDataBuffer vbo = new ModelDataBuffer(read, gl);
        vbo.setLightMap(map.get("cell_lightmap"));
        vbo.reInit(gl);
        assertTrue(vbo.usingVBOs);
        List<Object[]> data = named(calls, "glBufferData");
        // There are five uploads: vertex data first, sized in bytes (9 ints × 4 = 36), and the
        // light map's coordinates last. In the entry, index 2 is the size and index 3 is the data.
        assertEquals(5, data.size());
        assertEquals(model.vertices.length * 4, data.get(0)[2]);
        assertArrayEquals(model.vertices, ints(data.get(0)[3]));
        assertArrayEquals(lightMap.tex, ints(data.get(4)[3]));
        // Cleared so only the draw's calls are examined; the uploads above must not repeat during
        // it.
        calls.clear();
        vbo.draw(gl);
        List<String> binds = new ArrayList<>();
        for (Object[] c : named(calls, "glBindBuffer")) {
            // Each bind is kept as "target:id", so a target and buffer pair can be found with
            // contains.
            binds.add(c[1] + ":" + c[2]);
        }
        assertTrue(binds.contains(GL11.GL_ARRAY_BUFFER + ":" + vbo.lightmapVBOId));
        assertTrue(binds.contains(GL11.GL_ELEMENT_ARRAY_BUFFER + ":" + vbo.indexVBOId));
        // Two texture coordinate pointers are set: one for the model's coordinates and one for the
        // light map's.
        assertEquals(2, named(calls, "glTexCoordPointer").size());
        // With an element buffer bound, the last argument is the offset 0 into it instead of a
        // ShortBuffer.
        assertEquals(Arrays.asList("glDrawElements", GL10.GL_TRIANGLES, 3, GL10.GL_UNSIGNED_SHORT, 0),
                Arrays.asList(named(calls, "glDrawElements").get(0)));
    }
}
