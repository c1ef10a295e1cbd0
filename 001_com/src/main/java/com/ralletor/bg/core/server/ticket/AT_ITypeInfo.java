/*
 * Type descriptor whose only member reports a name.
 */
package com.ralletor.bg.core.server.ticket;

public interface AT_ITypeInfo {

	String getName();

}
