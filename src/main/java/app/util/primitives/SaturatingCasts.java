/*
 * Narrows a long to an int, clamping out-of-range values to the nearest int bound.
 */
package app.util.primitives;

public final class SaturatingCasts
{

	public static int saturatedCast(long value)
	{
		if (value > Integer.MAX_VALUE)
		{
			return Integer.MAX_VALUE;
		}
		if (value < Integer.MIN_VALUE)
		{
			return Integer.MIN_VALUE;
		}
		return (int) value;
	}
}
