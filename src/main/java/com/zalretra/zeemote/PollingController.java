package com.zalretra.zeemote;

/**
 * Polled snapshot of the game controller: ZeemoteManager writes it as the device reports changes,
 * and the game thread reads it every tick. The stick runs from -getMaxX() to getMaxX() and
 * -getMaxY() to getMaxY(), x to the right and y downwards as on screen. A direction counts as
 * pressed while the stick is pushed past half its maximum that way.
 */
public class PollingController {

    private final int buttonCount;
    private final int maxX;
    private final int maxY;

    private volatile boolean connected;
    private volatile int x;
    private volatile int y;
    // bit i is set while button i is held
    private volatile int buttons;

    PollingController(int buttonCount, int maxX, int maxY) {
        this.buttonCount = buttonCount;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getButtonCount() {
        return buttonCount;
    }

    public boolean getButtonPressed(int i) {
        return (buttons & (1 << i)) != 0;
    }

    public boolean getUpPressed() {
        return y < -maxY / 2;
    }

    public boolean getRightPressed() {
        return x > maxX / 2;
    }

    public boolean getDownPressed() {
        return y > maxY / 2;
    }

    public boolean getLeftPressed() {
        return x < -maxX / 2;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    void setStick(int x, int y) {
        this.x = x;
        this.y = y;
    }

    synchronized void setButton(int i, boolean pressed) {
        if (pressed) {
            buttons |= 1 << i;
        } else {
            buttons &= ~(1 << i);
        }
    }
}
