package com.example.essentialsplus.data;

/** The value of one source of wealth, such as the bank or the looting bag. */
public class SourceValue
{
	public final String name;
	/** A WealthCategory ordinal. */
	public final int category;
	public final long value;

	public SourceValue(String name, int category, long value)
	{
		this.name = name;
		this.category = category;
		this.value = value;
	}
}
