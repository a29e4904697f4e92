/*
 * Shared table of fixed values for the game: mode, difficulty and state codes, preference file
 * names, keys and defaults, sound IDs, draw depths, and timing and size constants. Sizes,
 * distances and speeds written as N * 65536 use the 16.16 fixed-point form that GameObject uses
 * for positions, so 48 * 65536 means 48 whole units. Nothing here holds state: every field of an
 * interface is implicitly public, static and final, so all of these values are compile-time
 * constants.
 */
package com.zalretra.antigen;

/**
 * This interface specifies various constants that define the game.
 */
public interface GameConstants {
    
    // Game mode constants.
    public static final int GAME_MODE_SURVIVOR = 0;
    /**
     * Mode codes and the difficulty codes below are plain ints starting at 0, so a new mode or
     * difficulty needs an unused number.
     */
    public static final int GAME_MODE_STORY = 1;

    // Difficulty levels.
    public static final int DIFFICULTY_EASY = 0;
    public static final int DIFFICULTY_NORMAL = 1;
    public static final int DIFFICULTY_HARD = 2;
    /**
     * The numbers rise with the names, from easy at 0 to extreme at 3.
     */
    public static final int DIFFICULTY_EXTREME = 3;

    public static final String DEFAULT_SUBMIT_USERNAME = "Player";
    public static final int ONLINE_CLIENT_VERSION = 1;

    // The web service URL we use when submitting scores.
    public static final String LEADERBOARD_SERVER_URL = "http://leaderboard.example/antigen";

    // Standard sizes and the like.
    public static final int GAME_WIDTH = 480;
    public static final int GAME_HEIGHT = 320;

    // Shared preference file names and keys.
    public static final String SHARED_PREFERENCES_ACHIEVEMENTS = "SPAchievements";
    /**
     * These are file names for shared preferences, so changing one makes the game read a different
     * and empty file.
     */
    public static final String SHARED_PREFERENCES_SUBMIT_SCORE = "SPSubmitScore";
    public static final String PREF_SUBMIT_USERNAME = "SubmitUsername";
    /**
     * The start screen uses its own font file, while GAME_FONT and MENU_FONT below both name the
     * same file.
     */
    public static final String START_SCREEN_FONT = "lcdmn.ttf";
    
    // Keys/IDs for achievements.
    public static final String PREF_ACHIEVEMENT_100K_POINTS = "100KPoints";
    /**
     * The string value is the stored key itself, so renaming a value would make anything saved
     * under the old string unreachable, while renaming the constant changes nothing stored.
     */
    public static final String PREF_ACHIEVEMENT_100M_POINTS = "100MPoints";
    public static final String PREF_ACHIEVEMENT_10M_POINTS = "10MPoints";
    public static final String PREF_ACHIEVEMENT_1M_POINTS = "1MPoints";
    public static final String PREF_ACHIEVEMENT_100_ANTIGENS = "100Antigens";
    public static final String PREF_ACHIEVEMENT_1K_ANTIGENS = "1KAntigens";
    public static final String PREF_ACHIEVEMENT_500_ANTIGENS = "500Antigens";
    public static final String PREF_ACHIEVEMENT_50_ANTIGENS = "50Antigens";
    public static final String PREF_ACHIEVEMENT_DIZZY = "Dizzy";
    public static final String PREF_ACHIEVEMENT_HIGH_GRAVITY = "HighGravity";
    public static final String PREF_ACHIEVEMENT_NEARLY_FROZEN = "NearlyFrozen";
    public static final String PREF_ACHIEVEMENT_SPEEDING_BULLET = "SpeedingBullet";
    public static final String PREF_ACHIEVEMENT_SUPER_POWER = "SuperPower";
    public static final String PREF_ACHIEVEMENT_PERFECT_STORY = "PerfectStory";
    public static final String PREF_ACHIEVEMENT_PERFECT_LEVEL_1 = "PerfectLevel1";
    public static final String PREF_ACHIEVEMENT_PERFECT_LEVEL_2 = "PerfectLevel2";
    public static final String PREF_ACHIEVEMENT_PERFECT_LEVEL_3 = "PerfectLevel3";
    public static final String PREF_ACHIEVEMENT_PERFECT_LEVEL_4 = "PerfectLevel4";
    public static final String PREF_ACHIEVEMENT_PERFECT_LEVEL_5 = "PerfectLevel5";
    public static final String PREF_ACHIEVEMENT_EASY_VICTORY = "EasyVictory";
    public static final String PREF_ACHIEVEMENT_NORMAL_VICTORY = "NormalVictory";
    public static final String PREF_ACHIEVEMENT_HARD_VICTORY = "HardVictory";
    public static final String PREF_ACHIEVEMENT_EXTREME_VICTORY = "ExtremeVictory";
    
    // Default settings and setting values.
    public static final boolean PREF_DEFAULT_SPLASH_ENABLED = true;
    public static final boolean PREF_DEFAULT_SHOW_FPS = false;
    public static final boolean PREF_DEFAULT_SHOW_HOW_TO_PLAY = true;
    /**
     * The default of 2 matches PREF_TEXTURE_RES_HIGH, the highest of the three resolution codes,
     * which run from 0 to 2.
     */
    public static final int PREF_DEFAULT_TEXTURE_QUALITY = 2;
    public static final int PREF_TEXTURE_RES_HIGH = 2;
    public static final int PREF_TEXTURE_RES_MEDIUM = 1;
    public static final int PREF_TEXTURE_RES_LOW = 0;
    /**
     * The default of 1 matches PREF_TEXTURE_FILTERING_LINEAR, out of four filtering codes from 0
     * to 3.
     */
    public static final int PREF_DEFAULT_TEXTURE_FILTERING = 1;
    public static final int PREF_TEXTURE_FILTERING_NONE = 0;
    public static final int PREF_TEXTURE_FILTERING_LINEAR = 1;
    public static final int PREF_TEXTURE_FILTERING_BILINEAR = 2;
    public static final int PREF_TEXTURE_FILTERING_TRILINEAR = 3;
    public static final boolean PREF_DEFAULT_MUSIC_ENABLED = true;
    public static final int PREF_DEFAULT_MUSIC_VOLUME_ITEM = 1;
    public static final boolean PREF_DEFAULT_SOUNDS_ENABLED = true;
    public static final boolean PREF_DEFAULT_VIBRATION_ENABLED = true;
    
    // Movement control systems.
    public static final int PREF_MOVE_VIRTUAL_JOYSTICK = 0;
    public static final int PREF_MOVE_ANYWHERE_JOYSTICK = 1;
    public static final int PREF_MOVE_TILT = 2;
    public static final int PREF_MOVE_TRACKBALL = 3;
    /**
     * The default of 2 matches PREF_MOVE_TILT, out of four movement codes from 0 to 3.
     */
    public static final int PREF_DEFAULT_MOVE_SYSTEM = 2;

    // Whether Zeemote is used by default.
    public static final boolean PREF_DEFAULT_USE_ZEEMOTE = false;

    // Gameplay related constants.
    public static final int DEFAULT_SCORE = 0;
    public static final int DEFAULT_SPEED = 1;
    public static final int DEFAULT_LEVEL = 1;
    public static final int LEVELS = 1;
    /**
     * The survivor level number 0 sits below DEFAULT_LEVEL, which is 1, so it can't be confused
     * with a story level counted from 1.
     */
    public static final int SURVIVOR_MODE_LEVEL = 0;
    public static final int BOSS_LEVEL = 19;
    public static final int EXTREME_PLAYABLE_ROTATION = 45;
    public static final int STANDARD_PLAYABLE_ROTATION = 90;
    
    // Item and face counts.
    public static final int MOLECULES_MIN = 1;
    public static final int MOLECULES_MAX = 3;
    public static final int POWERUPS = 3;
    public static final int ANTIGEN_FACES = 2;
    
    // Sound IDs.
    public static final int SOUND_PLAYER_ROTATE = 1;
    public static final int SOUND_PLAYER_MOVE = 2;

    // Connection sounds.
    public static final int SOUND_CONNECT = 3;
    /**
     * Sound IDs cover 1 through 24 with each number used once, but they are not declared in
     * numeric order, so the next free ID is 25.
     */
    public static final int SOUND_DISCONNECT = 4;

    // Enemies.
    public static final int SOUND_ENEMY_SPAWN = 5;
    public static final int SOUND_DAMAGE_ENEMY = 6;
    public static final int SOUND_DAMAGE_PLAYER = 7;
    public static final int SOUND_ENEMY_HURT_1 = 8;
    public static final int SOUND_ENEMY_HURT_2 = 9;
    public static final int SOUND_ENEMY_EXPLOSION = 10;

    // Molecules/vitamins.
    public static final int SOUND_MOLECULE_PICKUP = 11;

    // Scoring.
    public static final int SOUND_SCORE_SESSION_FINISHED_NORMAL = 15;
    public static final int SOUND_SCORE_SESSION_FINISHED_MEDIUM = 16;
    public static final int SOUND_SCORE_SESSION_FINISHED_BIG = 17;
    
    // Score multiplier increase sounds.
    public static final int SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_1 = 12;
    public static final int SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_2 = 13;
    public static final int SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_3 = 14;
    
    // Player health.
    public static final int SOUND_LOW_HEALTH_1 = 18;
    public static final int SOUND_LOW_HEALTH_2 = 19;
    public static final int SOUND_DEATH = 20;
    
    // Leveling up.
    public static final int SOUND_LEVEL_UP = 21;

    // Power-ups and props.
    public static final int SOUND_ITEM_PICKUP = 22;
    public static final int SOUND_PROP = 23;
    
    // Typing.
    public static final int SOUND_TYPING = 24;
    
    // Miscellaneous game constants.
    public static final int SOUNDPOOL_STREAMS = 10;
    public static final String GAME_FONT = "comicbd.ttf";
    public static final String MENU_FONT = "comicbd.ttf";

    // Draw depths and shadow settings.
    public static int SHADOW_Z = -39321;
    /**
     * The depths in rising order: BACKGROUND, SHADOW, ENEMY, ITEM, MOLECULE, PLAYER,
     * PARTICLE, then HUD at 0.
     */
    public static int BACKGROUND_Z = -45875;
    /**
     * These depths lack the final keyword but are still constants, because interface fields are
     * implicitly final.
     */
    public static int MOLECULE_Z = -19660;
    public static int ENEMY_Z = -32768;
    public static int ITEM_Z = -26214;
    public static int PLAYER_Z = -13107;
    public static int PARTICLE_Z = -6553;
    public static int HUD_Z = 0;
    /**
     * 16384 is a quarter of 65536, so in 16.16 form it stands for 0.25.
     */
    public static int SHADOW_ALPHA = 16384;
    /**
     * Six whole units in 16.16 form: 6 * 65536 = 393216.
     */
    public static int SHADOW_OFFSET = 6 * 65536;

    // Game states.
    public static final byte STATE_READY = 1;
    public static final byte STATE_LOADING = 2;
    public static final byte STATE_STARTING = 3;
    public static final byte STATE_RUNNING = 4;
    public static final byte STATE_PAUSED = 5;
    public static final byte STATE_LEVEL_RESULT = 6;
    public static final byte STATE_NEXT_ROUND = 7;
    public static final byte STATE_CONTINUE = 8;
    public static final byte STATE_ACHIEVEMENTS = 9;
    public static final byte STATE_GAME_OVER = 10;
    public static final byte STATE_ENDING_SEQUENCE = 11;
    public static final byte STATE_STORY = 12;
    public static final byte STATE_CONTINUE_PROMPT = 13;
    
    public static final int SCORE_SESSION_TIME = 3000;
    
    /**
     * 320 * 65536 = 20971520, which still fits in an int; a 16.16 int holds at most about 32767
     * whole units, so larger speeds or sizes would overflow.
     */
    public static final int PLAYER_MAX_SPEED = 320 * 65536;
    public static final int PLAYER_ACCELERATION_RATE = 10;
    public static final int PLAYER_ROTATE_SPEED = 360;
    public static final int PLAYER_SIZE = 48 * 65536;
    /**
     * 48 * 65536 / 2 = 1572864, which is exactly 24 units, because the product is even.
     */
    public static final int HALF_PLAYER_SIZE = PLAYER_SIZE / 2;
    
    public static final int MAX_JOYSTICK_DISTANCE = 50;
    
    public static final int AUTOSPIN_ROTATE_SPEED = 720;
    /**
     * 80 units, written in the same 16.16 form as the sizes.
     */
    public static final int AUTOSPIN_DISTANCE_THRESHOLD = 80 * 65536;
    
    public static final long AI_UPDATE_DELAY = 125;
    /**
     * The two AI values agree: 8 updates at a delay of 125 add up to 1000.
     */
    public static final int AI_FPS = 8;
    
    public static final int ENEMY_SIZE = 48 * 65536;
    public static final int HALF_ENEMY_SIZE = ENEMY_SIZE / 2;
    
    /**
     * At 39 units, the lock distance falls between CONNECTOR_THRESHOLD at 32 units and
     * CONNECTOR_SCARED_THRESHOLD at 64 units.
     */
    public static final int CONNECT_LOCK_DISTANCE = 39 * 65536;

    public static final int CONNECTOR_THRESHOLD = 32 * 65536;
    public static final int CONNECTOR_SCARED_THRESHOLD = 64 * 65536;
    public static final int CONNECTOR_CENTER_OFFSET = 12 * 65536;
    
    public static final int DAMAGE_AREA_WIDTH = 16 * 65536;
    
    public static final int DEFAULT_MOVEMENT_RATE = 90;
    public static final int MOVEMENT_RATE_INCREASE_AMOUNT = 20;
    public static final float SLOW_ENEMIES_FACTOR = 0.25f;
    public static final float SPEED_BOOST_FACTOR = 0.25f;
    public static final float INCREASED_STRENGTH_FACTOR = 1.0f;
    public static final float PLAYER_LOW_HEALTH_FACTOR = 0.25f;
    
    public static final int LEVEL_START_TIME = 2000;
    
    public static final float LEVEL_DAMAGE_INTENSITY_START = 0.0625f;
    public static final int LEVEL_DAMAGE_TIME = 750;
    
    public static final int MOLECULE_LIFETIME = 9000;
    /**
     * The warn time of 2500 is shorter than the lifetime of 9000.
     */
    public static final int MOLECULE_WARN_TIME = 2500;
    public static final int MOLECULE_GRAVITY_SQROOT_MAX_SPEED = 15;
    public static final int MOLECULE_DISTANCE = 55;
    
    public static final int POWER_UP_TIME = 18000;
    public static final int SHOW_SCORE_TIME = 1000;
    public static final int SHOW_SCORE_PRE_MOVE_TIME = 500;
    
    public static final int LEVEL_UP_DISPLAY_TIME = 2000;
    
    public static final int LEVEL_MESSAGE_TYPE_CRITICAL_ZONE = 0;
    public static final int LEVEL_MESSAGE_TYPE_POWER_UP = 1;
    
    public static final int INPUT_QUEUE_SIZE = 30;
    
    // This is used to determine the number of frames per second that we
    // should attempt to hit with the main loop.
    public static final int MAX_FPS = 70;
    
    /**
     * 1000 / 70 is about 14.3, and the delay is that value rounded down to 14.
     */
    public static final long TICK_DELAY = 14;
    
    public static final int VIRTUAL_JOYSTICK_OUTSIDE_UNSCALED = 100;
    public static final int VIRTUAL_JOYSTICK_BASE_SIZE_UNSCALED = 110;
    public static final int VIRTUAL_JOYSTICK_TOP_SIZE_UNSCALED = 55;
    /**
     * Integer division: 110 / 2 = 55, which is exact.
     */
    public static final int VIRTUAL_JOYSTICK_HALF_BASE_SIZE_UNSCALED = VIRTUAL_JOYSTICK_BASE_SIZE_UNSCALED / 2;
    /**
     * Integer division: 55 / 2 = 27, so the half size drops the remaining half unit.
     */
    public static final int VIRTUAL_JOYSTICK_HALF_TOP_SIZE_UNSCALED = VIRTUAL_JOYSTICK_TOP_SIZE_UNSCALED / 2;
    public static final int VIRTUAL_JOYSTICK_X_OFFSET_UNSCALED = 30;
    public static final int VIRTUAL_JOYSTICK_Y_OFFSET_UNSCALED = 30;
    
    public static final int ROTATE_BUTTONS_RADIUS_UNSCALED = 30;
    public static final int ROTATE_BUTTONS_SIDE_OFFSET_UNSCALED = 10;
    
    public static final int VITAMIN_BASE_POINT_VALUE = 50;
}
