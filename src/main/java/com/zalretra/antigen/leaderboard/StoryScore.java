/*
 * Holds one story-mode leaderboard entry as parsed from the server's JSON. It is Serializable so
 * whole lists can travel in a Bundle through putSerializable, and Parcelable so one submitted
 * score can travel through putParcelable. CREATOR rebuilds an instance through the private Parcel
 * constructor, which reads the fields back in the order writeToParcel wrote them.
 */
package com.zalretra.antigen.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class StoryScore implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int difficulty;
    private int livesUsed;
    private int score;

    public StoryScore(String name, int difficulty, int livesUsed, int score) {
        this.name = name;
        this.difficulty = difficulty;
        this.livesUsed = livesUsed;
        this.score = score;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getLivesUsed() {
        return livesUsed;
    }

    public void setLivesUsed(int livesUsed) {
        this.livesUsed = livesUsed;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Zero because the parcel holds only a string and ints, with no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Used only by CREATOR; it leaves all field values to readFromParcel.
     */
    private StoryScore(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The flags are ignored, so every write produces the same layout that readFromParcel expects.
     */
    public void writeToParcel(Parcel out, int flags) {
        writeToParcel(out);
    }

    /**
     * The field order must match readFromParcel exactly: name, difficulty, livesUsed, score.
     */
    public void writeToParcel(Parcel out) {
        out.writeString(name);
        out.writeInt(difficulty);
        out.writeInt(livesUsed);
        out.writeInt(score);
    }

    /**
     * Android finds this static field by name when it unparcels a StoryScore, for example from
     * RESULT_STORY_SCORE.
     */
    public static final Parcelable.Creator<StoryScore> CREATOR
    = new Parcelable.Creator<StoryScore>() {
        public StoryScore createFromParcel(Parcel in) {
            return new StoryScore(in);
        }

        public StoryScore[] newArray(int size) {
            return new StoryScore[size];
        }
    };
    
    /**
     * Overwrites all four fields of an existing instance; one read out of order would shift every
     * later value into the wrong field.
     */
    public void readFromParcel(Parcel in) {
        name = in.readString();
        difficulty = in.readInt();
        livesUsed = in.readInt();
        score = in.readInt();
    }
}
