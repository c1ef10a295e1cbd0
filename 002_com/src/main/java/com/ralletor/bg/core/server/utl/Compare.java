package com.ralletor.bg.core.server.utl;

/**
 * User defined interface to allow comparison of any two objects.
 */
public interface Compare
{
	/**
	 * Can be used to check if the left hand object is smaller that the right
	 * hand one
	 * 
	 * @param left
	 *            left value
	 * @param right
	 *            right value
	 * @return returns true if the left object is smaller than the right object
	 */
	public boolean lessThan(Object left, Object right);

	/**
	 * Can be used to check if the left hand object is smaller than or equal to
	 * the right hand one
	 * 
	 * @param left
	 *            left value
	 * @param right
	 *            right value
	 * @return returns true if the left object is smaller than or equal to the
	 *         right object
	 */
	public boolean lessThanOrEqual(Object left, Object right);
}
