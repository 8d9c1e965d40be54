/*
 * Holds one sound's name, id and position plus a loaded flag. The flag starts false and callers
 * flip it through setSoundLoaded; name and id are fixed at construction, while position can be
 * changed.
 */
package com.bravimex.webapp.trolldefense;

public class WebSoundEffect 
{
	private int soundId;
	private String soundName;
	private boolean soundLoaded;
	private int soundPosition;
	
	public WebSoundEffect(String name, int id, int position)
	{
		soundLoaded = false;
		soundName = name;
		soundId = id;
		soundPosition = position;
	}
	
	public boolean getSoundLoaded()
	{
		return this.soundLoaded;
	}
	
	public void setSoundLoaded(boolean loaded)
	{
		this.soundLoaded = loaded;
	}
	
	public void setSoundPosition(int position)
	{
		this.soundPosition = position;
	}
	
	public String getSoundName()
	{
		return this.soundName;
	}
	
	public int getSoundId()
	{
		return this.soundId;
	}
	
	public int getSoundPosition()
	{
		return this.soundPosition;
	}
}
