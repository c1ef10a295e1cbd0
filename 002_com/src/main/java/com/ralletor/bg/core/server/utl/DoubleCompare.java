package com.ralletor.bg.core.server.utl;

/**
 * Default comparator for Double. Implements Compare.
 */
public class DoubleCompare implements Compare
{

	/**
	 * Can be used to check if the left hand double is smaller that the right
	 * hand one
	 * 
	 * @param left
	 *            left value
	 * @param right
	 *            right value
	 * @return returns true if the left double is smaller than the right
	 *         double
	 */
	@Override
	public boolean lessThan(Object left, Object right)
	{
		// An operand that is NaN makes both methods return false. Unboxing a null throws
		// NullPointerException.
		return (Double) left < (Double) right;
	}

	/**
	 * Can be used to check if the left hand double is smaller than or equal to
	 * the right hand one
	 * 
	 * @param left
	 *            left value
	 * @param right
	 *            right value
	 * @return returns true if the left double is smaller than or equal to the
	 *         right double
	 */
	@Override
	public boolean lessThanOrEqual(Object left, Object right)
	{
		// A non-Double argument throws ClassCastException from the cast.
		return (Double) left <= (Double) right;
	}
}
