package app.util.check;

import java.util.Objects;

public final class Preconditions
{

	/**
	 * Ensures that an object reference passed as a parameter to the calling method is not null.
	 *
	 * @param reference an object reference
	 * @return the non-null reference that was validated
	 * @throws NullPointerException if {@code reference} is null
	 */
	public static <T> T checkNotNull(T reference)
	{
		// Returns the argument so it can be checked inline. A null throws NullPointerException
		// with no message.
		return Objects.requireNonNull(reference);
	}
}
