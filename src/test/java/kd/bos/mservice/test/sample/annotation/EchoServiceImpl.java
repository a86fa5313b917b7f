/*
 * Annotated sample service: @KService names it EchoService for app1 over rpc, and @KServiceParam
 * renames its first parameter.
 */
package kd.bos.mservice.test.sample.annotation;

import kd.bos.mservice.annotation.KService;
import kd.bos.mservice.annotation.KServiceMethod;
import kd.bos.mservice.annotation.KServiceParam;

@KService(name = "EchoService", appIds = "app1", transprotocalType = "rpc")
public class EchoServiceImpl implements EchoService {

    @KServiceMethod(name = "echo")
    public String echo(@KServiceParam(paramName = "text") String msg, int times) {
        return msg;
    }
}
