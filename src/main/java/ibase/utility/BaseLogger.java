package ibase.utility;

public class BaseLogger {
	/**
	 * Prints the level, the place and the message; levels run from "0" (errors) to "3" (details).
	 */
	public static void log(String level, UserInfoBean userInfo, String where, String message) {
		System.out.println("[" + level + "]" + (where == null ? "" : " " + where) + " " + message);
	}
}
