package com.zalretra.antigen;

public interface GameOverHandler {
    /**
     * success is true for every survivor game and for a story game that was beaten; score and
     * livesUsed are the final values.
     */
    void gameOver(int score, int livesUsed, boolean success);
}
