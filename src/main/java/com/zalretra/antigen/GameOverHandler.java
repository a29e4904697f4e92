package com.zalretra.antigen;

public interface GameOverHandler {
    /**
     * playerDied separates a death from any other ending; score and level are the final values.
     */
    void gameOver(int score, int level, boolean playerDied);
}
