/*
 * Lets the scaler set and read X and Y scale, force a relayout and read an accelerator.
 */
package com.dorviza.wf.editor2.animator;

public
interface WFE_IScalable
{
	public void setScaleX(double scaleX);

	public void setScaleY(double scaleY);

	public double getScaleX();
	
	public double getScaleY();

	public void revalidateImmediately();

	public double getAccelerator();
}
