/*
 * Implements the rectangle-select callback with an empty body, so a finished drag triggers nothing
 * here.
 */
package com.dorviza.wf.editor2.action;

import java.awt.Rectangle;

import org.netbeans.api.visual.action.RectangularSelectProvider;

public class WFE_TRectangularSelectProvider implements RectangularSelectProvider
{
    @Override
    public void performSelection(Rectangle sceneSelection)
    {}
}
