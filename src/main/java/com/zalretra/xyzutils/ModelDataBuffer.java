package com.zalretra.xyzutils;

import android.util.Log;

import com.zalretra.antigen.renderers.BaseRenderer;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Container for model data to keep similar data but as a buffer, for use when
 * rendering. Also has convenient methods to create and manipulate buffers and VBOs.
 * 
 * 
 */
public class ModelDataBuffer {
	private static final String TAG = "ModelDataBuffer";
	
	// The original model data this buffer relates to.
	public ModelData3D modelData; 
	
	// ModelData converted to nio buffer data
	public IntBuffer vertexBuffer;
	public ShortBuffer indexBuffer;
	public IntBuffer texBuffer;
	public IntBuffer normalBuffer;
	
	public boolean usingVBOs = false;
	
	public int vertexVBOId;
	public int indexVBOId;
	public int texVBOId;
	public int lightmapVBOId;
	public int normalVBOId;
	
	public boolean hasLightMap = false;
	public ModelData3D lightMapModelData;
	public IntBuffer lightMapBuffer;
	
	public int vertexCount;
	
	/**
	 * Constructor for ModelDataBuffer. Decides whether VBOs are used for the
	 * specified gl context; if not, the nio buffers are created right away.
	 * VBOs are created by reInit.
	 * @param modelData The model data to be managed.
	 * @param gl Gl context (mostly for the VBO support).
	 */
	public ModelDataBuffer(ModelData3D modelData, GL10 gl) {
		this.modelData = modelData;
		// VBOs need both the GL11 interface and the extension. Otherwise the data is kept in
		// direct nio buffers, built once here, and the VBO fields stay unused.
		if ((gl instanceof GL11) && GLHelper.checkExtension(gl, "vertex_buffer_object")) {
			usingVBOs = true;
		} else {
			usingVBOs = false;
			vertexBuffer = BufferUtil.createDirectIntBuffer(modelData.vertices);
			indexBuffer = BufferUtil.createDirectShortBuffer(modelData.indices);
			texBuffer = BufferUtil.createDirectIntBuffer(modelData.tex);
			if (modelData.normals != null) {
				normalBuffer = BufferUtil.createDirectIntBuffer(modelData.normals);
			}
		}
		
		// This is passed to glDrawElements as the number of indices to draw, so it must not exceed
		// indices.length.
		vertexCount = modelData.vertexCount;
	}
	
	/**
	 * Use the specified ModelData as a light map ModelData.
	 * @param lightMapModelData The ModelData to use as the light map.
	 */
	public void setLightMap(ModelData3D lightMapModelData) {
		hasLightMap = true;
		this.lightMapModelData = lightMapModelData;
		
		// In VBO mode, light-map coordinates reach the GPU only in reInit, so call this before
		// reInit.
		if (usingVBOs == false) {
			lightMapBuffer = BufferUtil.createDirectIntBuffer(lightMapModelData.tex);
		}
	}
	
	/**
	 * Create the VBOs and copy the model data into them, if VBOs are used.
	 * @param gl GL context to be used for VBO management.
	 */
	public void reInit(GL10 gl) {
		// Buffer ids belong to the current GL context, so this must run again whenever the context
		// is recreated.
		if (usingVBOs == true) {
			int vertexBufferSize;
			int texBufferSize;
			int normalBufferSize = 0;
			int indexBufferSize;
			int lightMapBufferSize;
			
			Log.d(TAG, "Using GL11 VBOs");
			// Create VBO BufferId for current mesh
			// and copy data into VBOs
			GL11 gl11 = (GL11) gl;
			int vboIds[];
			// An id is reserved for the light map even when none is set, so the id count depends
			// only on whether normals exist.
			if (modelData.normals != null) {
				vboIds = new int[5];
				gl11.glGenBuffers(5, vboIds, 0);
				vertexVBOId = vboIds[0];
				texVBOId = vboIds[1];
				normalVBOId = vboIds[2];
				indexVBOId = vboIds[3];
				lightmapVBOId = vboIds[4];
			} else {
				vboIds = new int[4];
				gl11.glGenBuffers(4, vboIds, 0);
				vertexVBOId = vboIds[0];
				texVBOId = vboIds[1];				
				indexVBOId = vboIds[2];
				lightmapVBOId = vboIds[3];
			}

			// Vertex Points (3 Dimensional X, Y, Z)
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVBOId);
			// Each fixed-point int takes 4 bytes, so 300 values need 1200 bytes.
			vertexBufferSize = modelData.vertices.length * 4;
			gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vertexBufferSize,
				BufferUtil.createDirectIntBuffer(modelData.vertices), GL11.GL_STATIC_DRAW);

			// Texture Coordinates (2 dimensions S, T)
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVBOId);
			texBufferSize = modelData.tex.length * 4;
			gl11.glBufferData(GL11.GL_ARRAY_BUFFER, texBufferSize,
				BufferUtil.createDirectIntBuffer(modelData.tex), GL11.GL_STATIC_DRAW);
			
			// Normals (3 dimensions)
			if (modelData.normals != null) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalVBOId);
				normalBufferSize = modelData.normals.length * 4;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, normalBufferSize,
					BufferUtil.createDirectIntBuffer(modelData.normals), GL11.GL_STATIC_DRAW);
			}
			
			// Triangle indices
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVBOId);
			// Indices are shorts, at 2 bytes each.
			indexBufferSize = modelData.indices.length * 2;
			gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferSize,
				BufferUtil.createDirectShortBuffer(modelData.indices), GL11.GL_STATIC_DRAW);
			
			// LightMap
			if (hasLightMap) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, lightmapVBOId);
				lightMapBufferSize = lightMapModelData.tex.length * 4;
				gl11.glBufferData(GL11.GL_ARRAY_BUFFER, lightMapBufferSize,
					BufferUtil.createDirectIntBuffer(lightMapModelData.tex), GL11.GL_STATIC_DRAW);
			}
	
			BaseRenderer.checkErrors(gl11);
	
			// Unbinding makes later pointer calls that pass client-side nio buffers read those
			// buffers instead of offsets into these VBOs.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			// Light-map bytes are not counted in this total.
			int totalMemoryAllocated = vertexBufferSize + texBufferSize + normalBufferSize + indexBufferSize;
			Log.d(TAG, totalMemoryAllocated + " bytes put as VBOs to VRAM");
		}
	}
	
	/**
	 * Draw the represented model to the renderer specified. This method
	 * is called from the GLSurfaceView.Renderer based implementations.
	 * @param gl GL context to be used for drawing.
	 */
	public void draw(GL10 gl) {
		if (usingVBOs == true) {
			GL11 gl11 = (GL11) gl;
			
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexVBOId);
			// With a buffer bound, the last argument is a byte offset into it, not a memory
			// address.
			gl11.glVertexPointer(3, GL11.GL_FIXED, 0, 0);
		
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, texVBOId);
			gl11.glTexCoordPointer(2, GL11.GL_FIXED, 0, 0);
		
			if (modelData.normals != null) {
			    gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, normalVBOId);
			    gl11.glNormalPointer(GL11.GL_FIXED, 0, 0);
			}
			
			if (hasLightMap) {
				// Unit 0 is set to combine and modulate, and unit 1 takes its coordinates from the
				// light-map VBO.
				gl11.glActiveTexture(GL11.GL_TEXTURE0);
				gl11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
				gl11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL11.GL_MODULATE);
				gl11.glClientActiveTexture(GL11.GL_TEXTURE1);
				gl11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				gl11.glActiveTexture(GL11.GL_TEXTURE1);
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, lightmapVBOId);
				gl11.glTexCoordPointer(2, GL11.GL_FIXED, 0, 0);
			}

			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexVBOId);
			
			gl11.glDrawElements(GL11.GL_TRIANGLES, vertexCount, GL11.GL_UNSIGNED_SHORT, 0);

			// Leave unit 0 active for both server and client state so the next model's tex coords
			// go to unit 0.
			if (hasLightMap) {
				gl11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
				gl11.glActiveTexture(GL11.GL_TEXTURE0);
				gl11.glClientActiveTexture(GL11.GL_TEXTURE0);
			}

			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		} else {
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
			if (modelData.normals != null) {
			    gl.glNormalPointer(GL10.GL_FIXED, 0, normalBuffer);
			}
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
			
			if (hasLightMap) {
				// The same texture setup as with VBOs, with the light-map buffer for unit 1.
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL11.GL_COMBINE);
				gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL11.GL_COMBINE_RGB, GL10.GL_MODULATE);
				gl.glClientActiveTexture(GL10.GL_TEXTURE1);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glActiveTexture(GL10.GL_TEXTURE1);
				gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, lightMapBuffer);
			}
			
			gl.glDrawElements(GL10.GL_TRIANGLES, vertexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
			
			if (hasLightMap) {
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glActiveTexture(GL10.GL_TEXTURE0);
				gl.glClientActiveTexture(GL10.GL_TEXTURE0);
			}
		}
	}

	/**
	 * Release the model data and associated buffers for garbage collection / cleanup.
	 */
	public void release() {
		modelData = null;
		vertexBuffer = null;
		indexBuffer = null;
		texBuffer = null;
		lightMapBuffer = null;
		normalBuffer = null;
	}
}
