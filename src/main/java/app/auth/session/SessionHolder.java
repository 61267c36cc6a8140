package app.auth.session;

public final class SessionHolder<T>
{
	private final T session;

	public SessionHolder(T session)
	{
		this.session = session;
	}

	public T getSession()
	{
		return session;
	}
}
