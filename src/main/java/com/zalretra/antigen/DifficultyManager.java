/*
 * Holds four fixed DifficultyConfiguration presets, built once in a static initializer, and
 * returns them by index. Indexes 0 to 3 follow the build order: Easy, Normal, Hard, Extreme.
 * Moving up the presets raises player max hp, enemy difficulty points and enemy counts, and
 * shortens spawn intervals. Level-up starting kills and the jump step stay the same across all
 * four. Callers get shared instances, so changing a field affects every later caller of the same
 * index.
 */
package com.zalretra.antigen;

public class DifficultyManager {
	
	/**
	 * Built once when the class initializes, before any getDifficulty call can run.
	 */
	private static final DifficultyConfiguration [] difficultyConfigs = buildConfigs();
	
	public static DifficultyConfiguration getDifficulty(int which) {
		// which must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException. No copy is
		// made.
		return difficultyConfigs[which];
	}
	
	private static DifficultyConfiguration [] buildConfigs() {
		DifficultyConfiguration [] configs = new DifficultyConfiguration[4];

		// Easy
		DifficultyConfiguration config = new DifficultyConfiguration();
		config.defaultDifficultyLevel = 1;
		config.levelUpKillsStart = 5;
		config.levelUpKillsBase = 5;
		config.levelUpKillsAdditionalMax = 2;
		config.difficultyJumpStep = 10;
		config.playerDefaultMaxHp = 160;
		// Zero in all four presets, so only the jump increment raises max hp in this
		// configuration.
		config.levelUpHpIncrement = 0;
		config.levelUpJumpHpIncrement = 52;
		config.enemyDifficultyPointsBase = 80;
		config.enemyDifficultyPointsLinearIncrement = 8;
		// Also zero in every preset; only the linear increment scales enemy points here.
		config.enemyDifficultyPointsLogIncrement = 0;
		config.defaultMaxSpawnedEnemies = 1;
		config.maxSpawnedEnemies = 4;
		config.minEnemySpawnTime = 2000;
		config.maxEnemySpawnTime = 3000;
		config.enemyMaxSpeed = 90;
		config.minVitaminSpawnTime = 40000;
		config.maxVitaminSpawnTime = 60000;
		config.minPowerupSpawnTime = 30000;
		config.maxPowerupSpawnTime = 40000;
		
		configs[0] = config;
		
		// Normal
		config = new DifficultyConfiguration();
		config.defaultDifficultyLevel = 1;
		config.levelUpKillsStart = 5;
		config.levelUpKillsBase = 7;
		config.levelUpKillsAdditionalMax = 4;
		config.difficultyJumpStep = 10;
		config.playerDefaultMaxHp = 240;
		config.levelUpHpIncrement = 0;
		config.levelUpJumpHpIncrement = 75;
		config.enemyDifficultyPointsBase = 120;
		config.enemyDifficultyPointsLinearIncrement = 12;
		config.enemyDifficultyPointsLogIncrement = 0;
		config.defaultMaxSpawnedEnemies = 2;
		config.maxSpawnedEnemies = 5;
		// Normal halves Easy's spawn window, 1000 to 1500 ms instead of 2000 to 3000.
		config.minEnemySpawnTime = 1000;
		config.maxEnemySpawnTime = 1500;
		config.enemyMaxSpeed = 110;
		config.minVitaminSpawnTime = 40000;
		config.maxVitaminSpawnTime = 60000;
		config.minPowerupSpawnTime = 30000;
		config.maxPowerupSpawnTime = 40000;
		
		configs[1] = config;
		
		// Hard
		config = new DifficultyConfiguration();
		config.defaultDifficultyLevel = 1;
		config.levelUpKillsStart = 5;
		config.levelUpKillsBase = 7;
		config.levelUpKillsAdditionalMax = 8;
		config.difficultyJumpStep = 10;
		config.playerDefaultMaxHp = 300;
		config.levelUpHpIncrement = 0;
		config.levelUpJumpHpIncrement = 90;
		config.enemyDifficultyPointsBase = 150;
		config.enemyDifficultyPointsLinearIncrement = 15;
		config.enemyDifficultyPointsLogIncrement = 0;
		config.defaultMaxSpawnedEnemies = 3;
		config.maxSpawnedEnemies = 6;
		config.minEnemySpawnTime = 750;
		config.maxEnemySpawnTime = 1500;
		config.enemyMaxSpeed = 120;		
		config.minVitaminSpawnTime = 40000;
		// Hard and Extreme stretch the upper vitamin interval to 70000 ms, up from 60000.
		config.maxVitaminSpawnTime = 70000;
		config.minPowerupSpawnTime = 30000;
		config.maxPowerupSpawnTime = 40000;
		
		configs[2] = config;
		
		// Extreme
		config = new DifficultyConfiguration();
		// Extreme differs from Hard only in hp (400, +120 per jump) and enemy points (200, +20 per
		// level). Counts, timings and speed are identical.
		config.defaultDifficultyLevel = 1;
		config.levelUpKillsStart = 5;
		config.levelUpKillsBase = 7;
		config.levelUpKillsAdditionalMax = 8;
		config.difficultyJumpStep = 10;
		config.playerDefaultMaxHp = 400;
		config.levelUpHpIncrement = 0;
		config.levelUpJumpHpIncrement = 120;
		config.enemyDifficultyPointsBase = 200;
		config.enemyDifficultyPointsLinearIncrement = 20;
		config.enemyDifficultyPointsLogIncrement = 0;
		config.defaultMaxSpawnedEnemies = 3;
		config.maxSpawnedEnemies = 6;
		config.minEnemySpawnTime = 750;
		config.maxEnemySpawnTime = 1500;
		config.enemyMaxSpeed = 120;	
		config.minVitaminSpawnTime = 40000;
		config.maxVitaminSpawnTime = 70000;
		config.minPowerupSpawnTime = 30000;
		config.maxPowerupSpawnTime = 40000;
		
		configs[3] = config;
		
		return configs;
	}
}
