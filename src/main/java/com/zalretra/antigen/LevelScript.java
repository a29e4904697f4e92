/*
 * Contract for a level: texture asset names, particle colours and a location name, plus callbacks
 * taking the World and LevelData for level start, enemies killed or missed, score increments and
 * score-session ends; LevelData.release calls release.
 */
package com.zalretra.antigen;

import com.zalretra.antigen.gameobjects.Enemy;

public interface LevelScript {
	String[] getAntigenTextureAssets();
	String[] getAntigenFaceTextureAssets();
	String getLevelBackTextureAsset();
	String getLevelFrontTextureAsset();
	String getBossTextureAsset();
	int[][] getEnemyParticleColors();
	int[] getBossParticleColors();
	String getLocationName();
	void onLevelStart(World world, LevelData data);
	void onEnemyKilled(Enemy enemy, World world, LevelData data);
	void onEnemyMissed(Enemy enemy, World world, LevelData data);
	void onScoreIncremented(World world, int scoreSessionId, int scoreIncrement, int totalScore, LevelData data);
	void onScoreSessionEnded(World world, int scoreSessionId, int antigenDestroyed, int totalScore, int scoreSessionTimeout, LevelData data);
	void release();
}
