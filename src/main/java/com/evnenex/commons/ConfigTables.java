/*
 * Constant byte and int tables exposed as interface fields, with no code of their own.
 */
package com.evnenex.commons;

public interface ConfigTables
{


    static public final byte[] codeBytes = { 19, 32, 8, 16, 3 };
    static public final int[][] tableValues = 
	{
		{-6, -7, -21, -22, -23, 21, 22, 23, -233, -202, -203, 105, 106}, {131072, 262144, 262144, 131072, 524288, 262144, 131072, 524288, 131072, 262144, 131072, 262144, 131072, 262144}
	};
	static public final byte[] signBytes = { 126, 33, 64, 35 }; 
	/**
	 * Refers to the same array object as signBytes, so both names share one set of bytes.
	 */
	static public final byte[] GML_STREAM_HEADER = signBytes;
    

}
