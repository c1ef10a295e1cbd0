package com.ralletor.bg.core.server.templatenames;

/**
 * The various types of templates are managed by handlers. The generic types are
 * equal to the old mechanism of @macros@ but all application specific types may
 * be simply implemented here. The default types are:
 * 
 * - Number Identical to the old @int@ - Name Identical to the old @txt@ - Time
 * Identical to the old @date@ - URL Identical to the old @link@ - AutoNumber
 * Identical to the old @autoindex@ - Intern Identical to the old @intern@,
 * similar to "Table"
 */

public interface T_ITypeHandler {

	/**
	 * Parameters will be presented as attributes of the related T_TName
	 * 
	 * @param key -
	 *            identifier of the placeholder to be handled
	 * @param val -
	 *            value to be processed by the handler
	 * @return the resulting String to be inserted instead of the placeholder.
	 * @throws Exception
	 */
	String Handle(String key, T_TName templ,Object val) throws Exception;

}
