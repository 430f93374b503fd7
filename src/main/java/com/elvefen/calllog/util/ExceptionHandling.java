/*
 * Reports caught exceptions by printing their stack trace to standard error.
 */
package com.elvefen.calllog.util;

public class ExceptionHandling {

	public static void handleException(Exception ex)
	{
		ex.printStackTrace();
	}
}
