package kd.bos.instance;

/**
 * Stand-in for the platform's instance settings, read from system properties: appIds (comma
 * separated, none by default), appSplit (false), configAppName (comma separated, empty),
 * clusterName ("cluster") and instanceId ("instance").
 */
public class Instance {

    public static String[] getAppIds() {
        String appIds = System.getProperty("appIds", "");
        return appIds.isEmpty() ? new String[0] : appIds.split(",");
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static String[] getConfigAppName() {
        return System.getProperty("configAppName", "").split(",");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "cluster");
    }

    public static String getInstanceId() {
        return System.getProperty("instanceId", "instance");
    }
}
