/*
 * Node of a doubly linked list, holding one element plus links to the previous and next nodes.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.io.Serializable;

class Link<E> implements Serializable {

    protected E element;
    protected Link< E > next;
    protected Link< E > prev;


	Link( E element, Link< E > prev, Link< E > next ) {

    	this.element = element;
        this.next = next;
        this.prev = prev;
	}
}
