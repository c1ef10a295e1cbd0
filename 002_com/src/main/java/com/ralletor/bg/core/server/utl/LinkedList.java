/*
 * Singly linked node holding one element and the rest of the list.
 */
package com.ralletor.bg.core.server.utl;

class LinkedList<E>
{
	E iObject;
	LinkedList<E> iList;

	LinkedList(E object, LinkedList<E> list)
	{
		this.iObject = object;
		this.iList = list;
	}
}
