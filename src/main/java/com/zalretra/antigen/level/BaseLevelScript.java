/*
 * Turns gameplay events into floating text props plus a sound cue, and is shared by the concrete
 * level scripts. onEnemyKilled and onEnemyMissed drive a kill-streak counter held on the script,
 * and onLevelStart resets it, while the score-milestone flags live on the World. Each handler
 * appends any Prop it builds to world.props and plays SOUND_PROP at most once per call, however
 * many props it added. release drops gameResources, so it must come after the last callback.
 */
package com.zalretra.antigen.level;

import com.zalretra.antigen.GameConstants;
import com.zalretra.antigen.GameResources;
import com.zalretra.antigen.GameUtil;
import com.zalretra.antigen.LevelData;
import com.zalretra.antigen.LevelScript;
import com.zalretra.antigen.World;
import com.zalretra.antigen.gameobjects.Enemy;
import com.zalretra.antigen.gameobjects.Prop;

public abstract class BaseLevelScript implements LevelScript
{
	protected GameResources gameResources;
    /**
     * Kills since the last miss or level start. It is compared with exact milestone values, so
     * each streak message appears once per streak and none appear after 1000.
     */
    private int sequentialKills = 0;

    public BaseLevelScript(GameResources gameResources)
    {
        this.gameResources = gameResources;
    }

    @Override
    public void onEnemyKilled(Enemy enemy, World world, LevelData levelData)
    {
        sequentialKills++;

        // positions are fixed point (16 fractional bits)
        int yPlacement = enemy.y + 3145728;
        // Text goes 48 units past enemy.y, or 48 units before it if that would exceed 320 units;
        // e.g. y = 300 units (19660800) gives 348, over the limit, so the text sits at 252 units
        // (16515072).
        if(enemy.y + 3145728 > 20971520)
        {
            yPlacement = enemy.y - 3145728;
        }
        int xPlacement = enemy.x;
        boolean playSound = false;
        // A kill under 24 units of x gets "Nice Save!" at a fixed x of 75 units, and one under 48
        // units gets "That was close!" at 100 units. Either then moves yPlacement 48 units on, and
        // the changed xPlacement carries over, so a streak message from the same kill stacks
        // beside the close-call text instead of on it.
        if(enemy.x < 1572864)
        {
            xPlacement = 4915200;
            Prop prop = new Prop(xPlacement, yPlacement, "Nice Save!".toCharArray(), gameResources);
            GameUtil.addToArray(world.props, prop);
            yPlacement += 3145728;
            playSound = true;
        }
        else
        {
            if(enemy.x < 3145728)
            {
                xPlacement = 6553600;
                Prop prop = new Prop(xPlacement, yPlacement, "That was close!".toCharArray(), gameResources);
                GameUtil.addToArray(world.props, prop);
                yPlacement += 3145728;
                playSound = true;
            }
        }

        // Uses exact equality, so the 5 message shows on the fifth kill and not again until a miss
        // resets the count. This chain is independent of the close-call chain, so one kill can add
        // two props but still plays one sound.
        if(sequentialKills == 5)
        {
            Prop prop = new Prop(xPlacement, yPlacement, "5 in a row!".toCharArray(), gameResources);
            GameUtil.addToArray(world.props, prop);
            playSound = true;
        }
        else
        {
            if(sequentialKills == 25)
            {
                Prop prop = new Prop(xPlacement, yPlacement, "25 Antigen Kill Streak!".toCharArray(), gameResources);
                GameUtil.addToArray(world.props, prop);
                playSound = true;
            }
            else
            {
                if(sequentialKills == 100)
                {
                    Prop prop = new Prop(xPlacement, yPlacement, "100 Antigen Kill Streak!!".toCharArray(), gameResources);
                    GameUtil.addToArray(world.props, prop);
                    playSound = true;
                }
                else
                {
                    if(sequentialKills == 500)
                    {
                        Prop prop = new Prop(xPlacement, yPlacement, "500 Antigen Kill Streak!!".toCharArray(), gameResources);
                        GameUtil.addToArray(world.props, prop);
                        playSound = true;
                    }
                    else
                    {
                        if(sequentialKills == 1000)
                        {
                            Prop prop = new Prop(xPlacement, yPlacement, "AMAZING 1000 Kill Streak!!".toCharArray(), gameResources);
                            GameUtil.addToArray(world.props, prop);
                            playSound = true;
                        }
                    }
                }
            }
        }

        if(playSound)
        {
            gameResources.soundManager.playSound(GameConstants.SOUND_PROP);
        }
    }

    @Override
    public void onEnemyMissed(Enemy enemy, World world, LevelData levelData)
    {
        // Any missed enemy zeroes the streak, so the next kill counts as 1.
        sequentialKills = 0;
    }

    @Override
    public void onScoreSessionEnded(World world, int baseScore, int multiplier, int x, int y, LevelData levelData)
    {
        // Same vertical offset rule as onEnemyKilled; x is used unchanged.
        int yPlacement = y + 3145728;
        if(y + 3145728 > 20971520)
        {
            yPlacement = y - 3145728;
        }

        boolean playSound = false;
        // Tiers are tested from the top with strict greater-than, so only the highest match is
        // shown. A multiplier of 60 gives the 50+ message, exactly 50 gives the 25+ one, and 10 or
        // less gives nothing; baseScore and levelData are not read.
        if(multiplier > 1000)
        {
            Prop prop = new Prop(x, yPlacement, "HOLY COW 1000+ COMBO!!!!".toCharArray(), gameResources);
            GameUtil.addToArray(world.props, prop);
            playSound = true;
        }
        else
        {
            if(multiplier > 250)
            {
                Prop prop = new Prop(x, yPlacement, "EPIC 250+ COMBO!!".toCharArray(), gameResources);
                GameUtil.addToArray(world.props, prop);
                playSound = true;
            }
            else
            {
                if(multiplier > 100)
                {
                    Prop prop = new Prop(x, yPlacement, "AMAZING 100+ COMBO!!".toCharArray(), gameResources);
                    GameUtil.addToArray(world.props, prop);
                    playSound = true;
                }
                else
                {
                    if(multiplier > 50)
                    {
                        Prop prop = new Prop(x, yPlacement, "GREAT 50+ Combo!!".toCharArray(), gameResources);
                        GameUtil.addToArray(world.props, prop);
                        playSound = true;
                    }
                    else
                    {
                        if(multiplier > 25)
                        {
                            Prop prop = new Prop(x, yPlacement, "Excellent 25+ Combo!!".toCharArray(), gameResources);
                            GameUtil.addToArray(world.props, prop);
                            playSound = true;
                        }
                        else
                        {
                            if(multiplier > 10)
                            {
                                Prop prop = new Prop(x, yPlacement, "Nice Combo!!".toCharArray(), gameResources);
                                GameUtil.addToArray(world.props, prop);
                                playSound = true;
                            }
                        }
                    }
                }
            }
        }

        if(playSound)
        {
            gameResources.soundManager.playSound(GameConstants.SOUND_PROP);
        }
    }

    @Override
    public void onScoreIncremented(World world, int totalScore, int x, int y, LevelData levelData)
    {
        boolean playSound = false;
        // Tiers are tested from the top, and when one fires it also sets every lower flag. So a
        // jump from 90,000 straight to 2,000,000 shows only the one-million message, and the 100K
        // and 500K messages never appear later. Once a tier's flag is set, every lower flag is set
        // too, so falling through adds nothing; thresholds are strict, so exactly 100000 fires
        // nothing.
        if((totalScore > 100000000) && !world.hundredMillionPropDone)
        {
            world.hundredMillionPropDone = true;
            world.tenMillionPropDone = true;
            world.fiveMillionPropDone = true;
            world.oneMillionPropDone = true;
            world.fiveHundredKPropDone = true;
            world.oneHundredKPropDone = true;

            Prop prop = new Prop(x, y, "100M Points?! HAX!!".toCharArray(), gameResources);
            GameUtil.addToArray(world.props, prop);
            playSound = true;
        }
        else
        {
            if((totalScore > 10000000) && !world.tenMillionPropDone)
            {
                world.tenMillionPropDone = true;
                world.fiveMillionPropDone = true;
                world.oneMillionPropDone = true;
                world.fiveHundredKPropDone = true;
                world.oneHundredKPropDone = true;

                Prop prop = new Prop(x, y, "OMG! 10M Points!!!!!".toCharArray(), gameResources);
                GameUtil.addToArray(world.props, prop);
                playSound = true;
            }
            else
            {
                if((totalScore > 5000000) && !world.fiveMillionPropDone)
                {
                    world.fiveMillionPropDone = true;
                    world.oneMillionPropDone = true;
                    world.fiveHundredKPropDone = true;
                    world.oneHundredKPropDone = true;

                    Prop prop = new Prop(x, y, "WOW!  5M Points!!!!".toCharArray(), gameResources);
                    GameUtil.addToArray(world.props, prop);
                    playSound = true;
                }
                else
                {
                    if((totalScore > 1000000) && !world.oneMillionPropDone)
                    {
                        world.oneMillionPropDone = true;
                        world.fiveHundredKPropDone = true;
                        world.oneHundredKPropDone = true;

                        Prop prop = new Prop(x, y, "One Million Points!!!".toCharArray(), gameResources);
                        GameUtil.addToArray(world.props, prop);
                        playSound = true;
                    }
                    else
                    {
                        if((totalScore > 500000) && !world.fiveHundredKPropDone)
                        {
                            world.fiveHundredKPropDone = true;
                            world.oneHundredKPropDone = true;

                            Prop prop = new Prop(x, y, "500K Points!!".toCharArray(), gameResources);
                            GameUtil.addToArray(world.props, prop);
                            playSound = true;
                        }
                        else
                        {
                            if((totalScore > 100000) && !world.oneHundredKPropDone)
                            {
                                world.oneHundredKPropDone = true;
                                Prop prop = new Prop(x, y, "100K Points!!".toCharArray(), gameResources);
                                GameUtil.addToArray(world.props, prop);
                                playSound = true;
                            }
                        }
                    }
                }
            }
        }
        if(playSound)
        {
            gameResources.soundManager.playSound(GameConstants.SOUND_PROP);
        }
    }

    /**
     * Subclasses override this and call super first, so the streak is zeroed before their own
     * start actions run.
     */
    @Override
    public void onLevelStart(World world, LevelData levelData)
    {
        // reset the kill streak
        sequentialKills = 0;
    }

    /**
     * After this, any handler that builds a Prop or plays a sound dereferences the null field and
     * throws NullPointerException, so call it only once no more events will arrive.
     */
    @Override
    public void release()
    {
        gameResources = null;
    }
}
