package kd.bos.instance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's cluster settings: the system property cloudAppidMapping, e.g.
 * "ims=scs,gl=fi", maps each app id to its cloud; empty by default.
 */
public class Cluster {

    public static Map<String, String> getCloudAppidMapping() {
        Map<String, String> cloudAppidMap = new LinkedHashMap<>();
        for (String pair : System.getProperty("cloudAppidMapping", "").split(",")) {
            String[] appIdAndCloud = pair.split("=");
            if (appIdAndCloud.length == 2) {
                cloudAppidMap.put(appIdAndCloud[0], appIdAndCloud[1]);
            }
        }
        return cloudAppidMap;
    }
}
