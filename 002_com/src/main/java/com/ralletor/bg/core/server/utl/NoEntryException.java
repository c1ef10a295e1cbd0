package com.ralletor.bg.core.server.utl;

// Class: NoEntryException
// Exception thrown when an element does not exist in a cache; it carries
// the bucket index where the element would be stored
class NoEntryException extends Exception
{
	/**
	 * The bucket index, from 0 to iArrSize-1, derived from the key's hashCode.
	 */
	int iIndex;

	NoEntryException(int iIdx)
	{
		iIndex = iIdx;
	}
}
