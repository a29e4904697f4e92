package com.zalretra.antigen;

/**
 * Parameters which define how the game behaves depending on the game's current 'difficulty'. 
 */
public class DifficultyConfiguration {
	
	/**
	 * The difficulty level a new game starts at. Every preset in DifficultyManager sets 1.
	 * DifficultyManager fills these fields once and hands out the same instance on every call, so
	 * writing to a field changes that preset for all later callers.
	 */
	public int defaultDifficultyLevel;
	
	// The number of kills required to advance a player's level
	public int levelUpKillsStart;
	
	// The base number of kills required to advance a player's level
	public int levelUpKillsBase;

	// The kill requirement to advance a player is increased (randomly) by up to this amount
	public int levelUpKillsAdditionalMax;
	
	// The number of levels at which to perform a more drastic difficulty increase
	public int difficultyJumpStep;
	
	// Maximum hp player starts with
	public int playerDefaultMaxHp;
	
	// Increase to player's max hp per level
	public int levelUpHpIncrement;
	
	// Increase to player's max hp every 'difficultyJumpStep' levels
	public int levelUpJumpHpIncrement;
	
	// At level 1, this is base difficulty level of the spawned enemy.
	public int enemyDifficultyPointsBase;
	
	// Linear per-level increment of enemy difficulty points
	public int enemyDifficultyPointsLinearIncrement;
	
	// Logarithmic per-level increment of enemy difficulty points
	public int enemyDifficultyPointsLogIncrement;
	
	// The maximum number of enemies at level 1
	public int defaultMaxSpawnedEnemies;
	
	// The maximum number of enemies that can exist at once
	public int maxSpawnedEnemies;
	
	// Min time between enemy spawns
	public int minEnemySpawnTime;
	
	// Max time between enemy spawns
	public int maxEnemySpawnTime;
	
	// Max speed an enemy can spawn at
	public int enemyMaxSpeed;
	
	// Min vitamin spawn time
	public int minVitaminSpawnTime;
	
	// Max vitamin spawn time
	public int maxVitaminSpawnTime;
	
	// Min power up spawn time
	public int minPowerupSpawnTime;
	
	// Max power up spawn time
	public int maxPowerupSpawnTime;
}
