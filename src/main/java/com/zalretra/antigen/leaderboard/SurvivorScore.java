/*
 * Holds one survivor-mode leaderboard entry (a name, a difficulty and a score) that can be passed
 * on either by Java serialization or as an Android Parcel. CREATOR rebuilds an entry through the
 * private Parcel constructor, which hands off to readFromParcel. Both writeToParcel overloads end
 * in the flagless one, so the reader and the writer must keep the same field order.
 */
package com.zalretra.antigen.leaderboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SurvivorScore implements Serializable, Parcelable
{
	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<SurvivorScore> CREATOR = new Parcelable.Creator<SurvivorScore>()
	{
		@Override
		public SurvivorScore createFromParcel(Parcel in)
		{
			return new SurvivorScore(in);
		}
		
		@Override
		public SurvivorScore[] newArray(int size)
		{
			return new SurvivorScore[size];
		}
	};
	
    private String name;
    private int difficulty;
    private int score;

    public SurvivorScore(String name, int difficulty, int score)
    {
        this.name = name;
        this.difficulty = difficulty;
        this.score = score;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getDifficulty()
    {
        return difficulty;
    }

    public void setDifficulty(int difficulty)
    {
        this.difficulty = difficulty;
    }

    public int getScore()
    {
        return score;
    }

    public void setScore(int score)
    {
        this.score = score;
    }

	/**
	 * Used by CREATOR; the fields hold their defaults until readFromParcel fills them.
	 */
	private SurvivorScore(Parcel in)
	{
		readFromParcel(in);
	}
	
	/**
	 * The flags argument is ignored, so every write produces the same three-field layout.
	 */
	@Override
	public void writeToParcel(Parcel out, int arg1)
	{
		writeToParcel(out);
	}

	public void writeToParcel(Parcel out)
	{
		out.writeString(name);
		out.writeInt(difficulty);
		out.writeInt(score);
	}

	/**
	 * Reads name, difficulty and score in the order writeToParcel writes them; reordering only one
	 * side shifts every later field onto the wrong value.
	 */
	public void readFromParcel(Parcel in)
	{
		name = in.readString();
		difficulty = in.readInt();
		score = in.readInt();
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
}
