package com.ralletor.bg.core.server.utl;

/**
 * This exception is thrown when a number parsing has failed.
 */
public class InvalidNumberException extends Exception
{
	/**
	 * No detail message is passed to Exception, so getMessage returns null. The value is only
	 * available through getNumber.
	 */
	private int iNumber;

	/**
	 * Default constructor
	 * 
	 * @param number
	 *            the invalid number
	 */
	public InvalidNumberException(int number)
	{
		iNumber = number;
	}

	/**
	 * Returns the number that caused the exception
	 * 
	 * @return the integer value
	 */
	public int getNumber()
	{
		return iNumber;
	}
}
