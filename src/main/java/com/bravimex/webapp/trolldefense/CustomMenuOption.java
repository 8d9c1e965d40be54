/*
 * Plain holder for one menu entry: a title, a numeric id and a function name, each set and read
 * through its accessors with no checks.
 */
package com.bravimex.webapp.trolldefense;

public class CustomMenuOption 
{
	private String title;
	private int id;
	private String function;
	
	public String getTitle()
	{
		return this.title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public String getFunction()
	{
		return this.function;
	}
	
	public void setFunction(String function)
	{
		this.function = function;
	}
}
