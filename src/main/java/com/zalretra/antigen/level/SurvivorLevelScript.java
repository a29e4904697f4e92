/*
 * Configures survivor mode with its own level-0 textures, antigen and face textures, enemy
 * particle colors and music. It reuses Level 1's boss texture and all of BaseLevelScript's streak,
 * combo and score-milestone props.
 */
package com.zalretra.antigen.level;

import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.World;

public class SurvivorLevelScript extends BaseLevelScript
{
    public SurvivorLevelScript(GameResources gameResources)
    {
        super(gameResources);
    }

    @Override
    public String getLocationName()
    {
        return "";
    }

    @Override
    public String getLevelBackTextureAsset()
    {
        return "levels/level0_back_tex.jpg";
    }

    @Override
    public String getLevelFrontTextureAsset()
    {
        return "levels/level0_front_tex.png";
    }

    @Override
    public String[] getAntigenFaceTextureAssets()
    {
        return new String[] {"enemies/antigen_face1_tex.png", "enemies/antigen_face2_tex.png"};
    }

    @Override
    public String[] getAntigenTextureAssets()
    {
        return new String[] {"enemies/antigen5_tex.png", "enemies/antigen6_tex.png", "enemies/antigen7_tex.png", "enemies/antigen8_tex.png"};
    }

    @Override
    public String getBossTextureAsset()
    {
        return "enemies/boss1_tex.png";
    }

    @Override
    public void onLevelStart(World world, LevelData levelData)
    {
        // Calls super first, so the streak is zero before playMusic(6, true, true) runs.
        super.onLevelStart(world, levelData);
        gameResources.musicPlayer.playMusic(6, true, true);
    }

    /**
     * Four triples shifted left 8 bits like Level 1's, e.g. 247 << 8 = 63232; the zero component
     * stays 0. The one static array is returned on every call.
     */
    private static final int[][] ENEMY_PARTICLE_COLORS = new int[][] {{(247 << 8), (147 << 8), (30 << 8)}, {(18 << 8), (156 << 8), (204 << 8)},
            {(147 << 8), (39 << 8), (143 << 8)}, {0, (169 << 8), (157 << 8)}};

    @Override
    public int[][] getEnemyParticleColors()
    {
        return ENEMY_PARTICLE_COLORS;
    }

    /**
     * Returns null rather than a color triple, unlike Level1LevelScript.
     */
    @Override
    public int[] getBossParticleColors()
    {
        return null;
    }
}
