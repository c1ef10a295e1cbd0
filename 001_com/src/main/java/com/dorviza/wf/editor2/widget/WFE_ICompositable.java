package com.dorviza.wf.editor2.widget;

import java.awt.Composite;

/**
 * Interface that allows widgets to receive a custom swing compositing rule.
 */
interface WFE_ICompositable
{

    /**
     * If a non-null parameter is passed, a swing composition rule will be applied when rendering the widget.
     * @param inComposite The composite rule to use.
     */
    public void setComposite(Composite inComposite);

}
