/*
 * Loads a fixed set of game sound effects into a SoundPool and plays them at a volume taken from
 * the device's music stream. init builds a new pool only when sound is enabled and the ringer is
 * in normal mode, releasing any earlier pool first. Until init succeeds, soundPool is null and the
 * play methods do nothing. soundPoolMap turns the game's sound constants into pool sound ids.
 * Streams started by playLoopingSound are tracked in loopingStreamIds so stopLoopingSounds can
 * silence them all together.
 */
package com.zalretra.antigen;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SoundManager 
{
   private SoundPool soundPool;
   private AudioManager mgr;
   private Context context;
   /**
    * Stream ids returned by playLoopingSound that have not yet been stopped.
    */
   private HashSet<Integer> loopingStreamIds;

   /**
    * Maps each GameConstants sound id to the sound id returned by SoundPool.load; it is replaced
    * on every successful init.
    */
   private HashMap<Integer, Integer> soundPoolMap;
   private static final String TAG = "SoundPoolSoundManager";
   
   /**
    * Checked only in init, so turning it off does not release a pool that is already loaded.
    */
   private boolean enabled = true;
   
   public SoundManager(Context context) 
   {
      loopingStreamIds = new HashSet<Integer>();
      this.context = context;
      mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
   }
   
   public void reInit()
   {
      init();
   }
   
   public void init()
   {
      // If either check fails, any existing pool is kept as is, and if none was created the
      // manager stays silent.
      if(enabled && mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
      {
         Log.d(TAG, "Initializing new SoundPool");
         // Frees the old pool before a new one replaces it, so reInit does not leave two pools
         // holding loaded sounds.
         release();
         
         // Allows up to 10 simultaneous streams on the music stream.
         soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
         soundPoolMap = new HashMap<Integer, Integer>();
         
         try 
         {
            // Keys are the sound ids the game passes to playSound
            soundPoolMap.put(GameConstants.SOUND_PLAYER_ROTATE, soundPool.load(context.getAssets().openFd("sounds/player_rotate.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_PLAYER_MOVE, soundPool.load(context.getAssets().openFd("sounds/player_move.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_DAMAGE_PLAYER, soundPool.load(context.getAssets().openFd("sounds/ouch_sound.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_ENEMY_EXPLOSION, soundPool.load(context.getAssets().openFd("sounds/antigen_explosion1.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_ENEMY_SPAWN, soundPool.load(context.getAssets().openFd("sounds/antigen_spawn.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_LOW_HEALTH_1, soundPool.load(context.getAssets().openFd("sounds/low_health.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_DEATH, soundPool.load(context.getAssets().openFd("sounds/death.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_ENEMY_HURT_1, soundPool.load(context.getAssets().openFd("sounds/antigen_damage.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_CONNECT, soundPool.load(context.getAssets().openFd("sounds/connect.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_DISCONNECT, soundPool.load(context.getAssets().openFd("sounds/disconnect.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_1, soundPool.load(context.getAssets().openFd("sounds/score_mult1.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_2, soundPool.load(context.getAssets().openFd("sounds/score_mult2.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_SCORE_SESSION_MULTIPLIER_INCREASED_3, soundPool.load(context.getAssets().openFd("sounds/score_mult3.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_SCORE_SESSION_FINISHED_NORMAL, soundPool.load(context.getAssets().openFd("sounds/score_session_end.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_SCORE_SESSION_FINISHED_MEDIUM, soundPool.load(context.getAssets().openFd("sounds/score_session_end_medium.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_SCORE_SESSION_FINISHED_BIG, soundPool.load(context.getAssets().openFd("sounds/score_session_end_big.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_LEVEL_UP, soundPool.load(context.getAssets().openFd("sounds/level_up_sound.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_ITEM_PICKUP, soundPool.load(context.getAssets().openFd("sounds/item_sound.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_PROP, soundPool.load(context.getAssets().openFd("sounds/prop_sound.ogg"), 1));
            soundPoolMap.put(GameConstants.SOUND_TYPING, soundPool.load(context.getAssets().openFd("sounds/typing_sound.ogg"), 1));
            
            Log.d(TAG, "SoundPool initialized");
            
          } 
          catch (IOException e) 
          {
            // A failed asset open stops loading at that point; sounds mapped before it stay
            // playable and later ones are missing from the map.
            Log.e(TAG, e.getMessage());
          }
      }
   }
   
   public void release()
   {
      if(soundPool != null)
      {
         Log.d(TAG, "Closing SoundPool");
         soundPool.release();
         soundPool = null;
         Log.d(TAG, "SoundPool closed");
      }
   }
   
   public void playSound(int index) 
   {
      if(soundPool != null)
      {
         int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
         
         // Scales the music stream volume linearly, so a stream volume of 9 gives 9 / 15 = 0.6 on
         // both channels.
         float fVolume = (float) streamVolume / (float) 15.0;
         
         Integer i = soundPoolMap.get(index);
         // Unknown sound ids are ignored rather than passed to the pool.
         if(i != null)
            soundPool.play(soundPoolMap.get(index), fVolume, fVolume, 1, 0, 1f);
      }
   }
   
   public void playSound(int index, float speed) 
   {
      if(soundPool != null)
      {
         int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
         
         float fVolume = (float) streamVolume / (float) 15.0;
         
         Integer i = soundPoolMap.get(index);
         if(i != null)
            soundPool.play(soundPoolMap.get(index), fVolume, fVolume, 1, 0, speed);
      }
   }
   
   public int playLoopingSound(int index, int numLoops)
   {
      // A return of -1 means no pool existed; the other stream methods treat -1 as "no stream".
      int streamId = -1;
      if(soundPool != null)
      {
         int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
         
         float fVolume = (float) streamVolume / (float) 15.0;
         // numLoops is passed straight to SoundPool, where 0 plays once and -1 repeats until
         // stopped.
         streamId = soundPool.play(soundPoolMap.get(index), fVolume, fVolume, 1, numLoops, 1f);
         loopingStreamIds.add(streamId);
      }
      
      return streamId;
   }
   
   public void setStreamRate(int streamId, float rate)
   {
      // Only rates strictly between 0.5 and 1.5 are applied, so 1.5 or 0.4 is ignored and the
      // stream keeps its current rate.
      if(streamId != -1 && rate > 0.5 && rate < 1.5)
         soundPool.setRate(streamId, rate);
   }
   
   public void setStreamVolume(int streamId, float multiplier)
   {
      if(streamId != -1)
      {
         int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
         // The multiplier scales the same stream-based volume, so a multiplier of 0.5 at stream
         // volume 12 gives 0.5 * 12 / 15 = 0.4.
         float fVolume = multiplier * streamVolume / (float) 15.0;
         soundPool.setVolume(streamId, fVolume, fVolume);
      }
   }
   
   public void stopLoopingSound(int streamId)
   {
      if(soundPool != null && streamId != -1)
      {
         // Setting the loop count to 0 and the volume to zero ends further repeats and makes the
         // stream inaudible right away, without calling stop.
         soundPool.setLoop(streamId, 0);
         soundPool.setVolume(streamId, 0f, 0f);
         loopingStreamIds.remove(streamId);
      }
   }
   
   public void stopLoopingSounds()
   {
      // Iterates over a copy because stopLoopingSound removes ids from loopingStreamIds while the
      // loop runs.
      ArrayList<Integer> ids = new ArrayList<Integer>(loopingStreamIds);
      
      for(int i=0; i<ids.size(); i++)
         stopLoopingSound(ids.get(i));
      
      // Clears every tracked id even when no pool exists and stopLoopingSound did nothing.
      loopingStreamIds.clear();
   }
   
   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }
}
