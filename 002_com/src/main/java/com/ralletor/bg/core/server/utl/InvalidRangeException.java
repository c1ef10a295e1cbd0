package com.ralletor.bg.core.server.utl;

/**
 * This exception is thrown when a range expression checking has failed.
 */
public class InvalidRangeException extends Exception
{
	/**
	 * Stored as passed, possibly null. No detail message is set, so getMessage returns null.
	 */
	private String iRange;

	/**
	 * Defualt constructor
	 * 
	 * @param pRange
	 *            the range expression that made it fail
	 */
	public InvalidRangeException(String pRange)
	{
		iRange = pRange;
	}

	/**
	 * Return the range expression that caused the exception
	 * 
	 * @return the range expression
	 */
	public String getRange()
	{
		return iRange;
	}
}
