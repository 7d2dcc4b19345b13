/*
 * Global mutable sizing defaults: text 18, label 16, and 75 by 75.
 */
package ws.pomelo.utils;

public class Config {
	public static float textSize = 18f;
	public static float labelSize = 16f;
	public static int height = 75;
	public static int width = 75;
}
