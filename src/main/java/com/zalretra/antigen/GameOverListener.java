/*
 * A single callback with no arguments; unlike GameOverHandler, it receives no score or outcome.
 */
package com.zalretra.antigen;

public interface GameOverListener {
    void gameOver();
}
