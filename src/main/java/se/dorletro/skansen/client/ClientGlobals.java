/*
 * Holds the server address, the method path names and the result markers that the JSON clients
 * share. It also keeps one static language folder that getUrl puts into every service URL.
 */
package se.dorletro.skansen.client;

public class ClientGlobals
{
	public static final String HOST_URL = "http://www.skansen.se/";
	private static String languageFolder;
	public static final String SERVICE_HOST_URL = "http://www.skansen.se/";
	public static final String SERVICE_URL = "/skansen-app/";
	public static final String METHOD_INFO = "app-information";
	public static final String METHOD_LOCATION = "app-location";
	public static final String METHOD_CALENDAR = "calendar";
	public static final String METHOD_ROUTE = "route";
	public static final String METHOD_EVENT = "event/";

	public static final String STATE_NO_CONNECTION = "no_connection";
	public static final String STATE_SERVER_ERROR = "server_error";

	public static void setLanguageFolder(String lang)
	{
		languageFolder = lang;
	}

	public static String getLanguageFolder()
	{
		return languageFolder;
	}

	public static String getUrl(String methodName)
	{
		return HOST_URL + languageFolder + SERVICE_URL + methodName;
	}
}
