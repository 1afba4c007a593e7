// Stand-in for the PlayHaven SDK's settings; ad services are not rebuilt here.
package com.playhaven.src.common;

public class PHConfig
{
	public static String token;
	public static String secret;
}
