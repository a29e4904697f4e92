/*
 * Configures the first story level: its location name, back and front textures, antigen and boss
 * textures, particle colors, and a music call made when the level starts. All event handling comes
 * from BaseLevelScript.
 */
package com.zalretra.antigen.level;

import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.World;

public class Level1LevelScript extends BaseLevelScript
{
    public Level1LevelScript(GameResources gameResources)
    {
        super(gameResources);
    }

    @Override
    public String getLocationName()
    {
        return "Pyloric Canal";
    }

    @Override
    public String getLevelBackTextureAsset()
    {
        return "levels/level1_back_tex.jpg";
    }

    @Override
    public String getLevelFrontTextureAsset()
    {
        return "levels/level1_front_tex.png";
    }

    /**
     * New arrays are built on every call, unlike the shared particle-color arrays below.
     */
    @Override
    public String[] getAntigenFaceTextureAssets()
    {
        return new String[] {"enemies/antigen_face1_tex.png", "enemies/antigen_face3_tex.png"};
    }

    @Override
    public String[] getAntigenTextureAssets()
    {
        return new String[] {"enemies/antigen1_tex.png", "enemies/antigen2_tex.png", "enemies/antigen3_tex.png", "enemies/antigen4_tex.png"};
    }

    @Override
    public String getBossTextureAsset()
    {
        return "enemies/boss1_tex.png";
    }

    @Override
    public void onLevelStart(World world, LevelData levelData)
    {
        // Calls super first so the kill streak is zeroed before playMusic(1, true, true) runs.
        super.onLevelStart(world, levelData);
        gameResources.musicPlayer.playMusic(1, true, true);
    }

    /**
     * Four color triples with each component shifted left 8 bits, e.g. 193 << 8 = 49408. The same
     * static array is returned on every call, so a caller that writes into it changes it for all
     * later calls.
     */
    private static final int[][] ENEMY_PARTICLE_COLORS = new int[][] {{(193 << 8), (39 << 8), (45 << 8)}, {(252 << 8), (238 << 8), (33 << 8)},
            {(130 << 8), (218 << 8), (249 << 8)}, {(140 << 8), (198 << 8), (63 << 8)}};

    private static final int[] BOSS_PARTICLE_COLORS = {(135 << 8), (51 << 8), (166 << 8)};

    @Override
    public int[][] getEnemyParticleColors()
    {
        return ENEMY_PARTICLE_COLORS;
    }

    @Override
    public int[] getBossParticleColors()
    {
        return BOSS_PARTICLE_COLORS;
    }
}
