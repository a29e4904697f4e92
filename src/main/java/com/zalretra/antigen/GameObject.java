package com.zalretra.antigen;

import android.util.FloatMath;

/**
 * The base class for all game objects in the world. Positions are stored as
 * 16.16 fixed-point values.
 */
public abstract class GameObject {
    
    public static int nextId = 0;
    
    public int id;
    public int x;
    public int y;
    
    public boolean isActive;
    public boolean isInitialized;
    
    // Converts the fixed-point coordinates to floats, measures the distance
    // and returns it in fixed point again.
    protected int distanceTo(int tx, int ty) {
        // This is 1/65536. Each coordinate becomes a float before subtracting, so no int
        // subtraction can overflow. Example: from (3, 4) to (0, 0) in whole units returns 5 *
        // 65536 = 327680.
        float mult = 1.5258789e-05F;

        float dx = x * mult - tx * mult;
        float dy = y * mult - ty * mult;

        return (int) (FloatMath.sqrt(dx*dx+dy*dy) * 65536);
    }
    
    public abstract void update(World world);
    public abstract void restartSound();
    public abstract void release();
}
