package kd.bos.mservice.catalog.view;

/**
 * @description: 通过服务定义获得的服务方法
 */
public class DefinedMMethodInfo extends MMethodInfo {
}
