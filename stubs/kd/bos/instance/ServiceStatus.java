package kd.bos.instance;

/**
 * Stand-in for the platform's service status: only records that rpc service publication has
 * finished.
 */
public class ServiceStatus {

    private static volatile boolean rpcServiceStarted;

    public static void finishRpcServiceStarting() {
        rpcServiceStarted = true;
    }
}
