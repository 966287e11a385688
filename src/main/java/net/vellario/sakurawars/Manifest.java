package net.vellario.sakurawars;

public final class Manifest
{
	/**
	 * Holds the C2D_MESSAGE permission name, which embeds the package name
	 * net.vellario.sakurawars.
	 */
	public static final class permission
	{
		// 구글 인앱 푸시
        public static final String C2D_MESSAGE = "net.vellario.sakurawars.permission.C2D_MESSAGE";
	}
}
