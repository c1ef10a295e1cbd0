/*
 * Abstract subtype of WFE_IOutput that adds no members of its own.
 */
package com.dorviza.wf.editor2.model;

public abstract class WFE_TOutput extends WFE_IOutput{

}
