/*
 * Interface whose name becomes the annotation sample's service interface.
 */
package kd.bos.mservice.test.sample.annotation;

public interface EchoService {

    String echo(String msg, int times);
}
