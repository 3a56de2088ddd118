/**
 * Opens URLs through the platform (-1 means true, 0 false or failure) and reads application
 * properties.
 */
class PlatformHelper {
	public static int openPlatformUrl(String url) {
		try {
			return FW.instance.platformRequest(url) ? -1 : 0;
		} catch (Exception ex) {
			return 0;
		}
	}

	public static String getProperty(String name) {
		return FW.instance.getAppProperty(name);
	}
}
