package kd.bos.mservice;

import kd.bos.exception.ErrorCode;

/**
 * 分布式服务框架的错误码
 */
public class MServiceErrorCode {

    /**
     * 发布的服务未定义appIds，参数为服务名称
     */
    public static final ErrorCode serviceNotDefineAppID = new ErrorCode("serviceNotDefineAppID", "%s has not defined appIds");
}
