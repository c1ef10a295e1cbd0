package com.ralletor.bg.core.server.utl;

/**
 * Default comparator for Integer. Implements Compare.
 */
public class IntegerCompare implements Compare
{

	/**
	 * Can be used to check if the left hand integer is smaller that the right
	 * hand one
	 * 
	 * @param left
	 *            left value
	 * @param right
	 *            right value
	 * @return returns true if the left integer is smaller than the right
	 *         integer
	 */
	@Override
	public boolean lessThan(Object left, Object right)
	{
		// A non-Integer argument throws ClassCastException, and a null argument throws
		// NullPointerException.
		return ((Integer) left).intValue() < ((Integer) right).intValue();
	}

	/**
	 * Can be used to check if the left hand integer is smaller than or equal to
	 * the right hand one
	 * 
	 * @param left
	 *            left value
	 * @param right
	 *            right value
	 * @return returns true if the left integer is smaller than or equal to the
	 *         right integer
	 */
	@Override
	public boolean lessThanOrEqual(Object left, Object right)
	{
		return ((Integer) left).intValue() <= ((Integer) right).intValue();
	}
}
