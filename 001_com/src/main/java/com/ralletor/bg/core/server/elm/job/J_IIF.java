/*
 * Column indexes 0, 1 and 2, each selecting the matching header name in sJobCols.
 */
package com.ralletor.bg.core.server.elm.job;

public class J_IIF {

	public static int sJobColOrderId = 0;
	public static int sJobColName = 1;
	public static int sJobColProjectId = 2;
	public static String[] sJobCols = { "OrderId", "Name", "ProjectId" };

}
