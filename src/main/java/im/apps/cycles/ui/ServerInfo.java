package im.apps.cycles.ui;

/**
 * What the page is told about the server on its first update.
 */
public class ServerInfo
{
	public static class Testing
	{
		public static ServerInfo withName(String name)
		{
			return new ServerInfo(name);
		}
	}

	/**
	 * Testing.withName builds the same object; only the name is carried.
	 */
	public static ServerInfo create(String name)
	{
		return new ServerInfo(name);
	}

	public final String name;

	private ServerInfo(String name)
	{
		this.name = name;
	}
}
