/*
 * Holds a packet marker string, the same value as TcpPack.PACK_SIGN.
 */
package com.dorvotra.powerapp.net;

public class TCP_DEFINE {
	public static String PACK_SIGN = "[[@#$%]]";
}
