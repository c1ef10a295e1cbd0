/*
 * Class with no members; a feedback holding any instance of it requires attention.
 */
package com.dorviza.wf.editor2.model;

public class WFE_TTodo {

}
