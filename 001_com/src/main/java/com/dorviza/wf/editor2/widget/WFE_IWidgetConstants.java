/*
 * Shared integer indices for the scene's layers, numbered 0 to 7, with LAYER_COUNT giving how many
 * there are, plus fixed pixel sizes for channel and sticky note widgets.
 */
package com.dorviza.wf.editor2.widget;

import java.awt.Dimension;

public interface WFE_IWidgetConstants
{
	public static final int LAYER_ANCHORS= 0;
	public static final int LAYER_EDGES= 1;
	public static final int LAYER_SELECTION= 2;
	public static final int LAYER_PINS= 3;
	public static final int LAYER_NODES= 4;
	public static final int LAYER_OPERATIONS= 5;
	public static final int LAYER_FEEDBACK= 6;
	public static final int LAYER_INTERACTION= 7;
	public static final int LAYER_COUNT= 8;

	/**
	 * The 29-pixel width also sets the feedback widget's left offset and hit-test tail, and the 29
	 * by 20 size places the badge's warning icon.
	 */
	public static final Dimension SIZE_CHANNEL_WIDGET= new Dimension(29, 20);
	public static final Dimension SIZE_STICKY_NOTE_WIDGET= new Dimension(192, 142);
}
