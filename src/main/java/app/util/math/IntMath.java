/*
 * Multiplies two ints as longs, then narrows through saturatedCast.
 */
package app.util.math;

import app.util.primitives.SaturatingCasts;

public final class IntMath
{

	public static int saturatedMultiply(int a, int b)
	{
		return SaturatingCasts.saturatedCast((long) a * b);
	}
}
