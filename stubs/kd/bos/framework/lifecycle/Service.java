package kd.bos.framework.lifecycle;

/**
 * Stand-in for the platform's lifecycle service: a host starts and stops each service through it.
 */
public interface Service {

    String getName();

    boolean isStarted();

    void start();

    void stop();
}
