/*
 * Returns a map holding exactly one fixed entry, keyed "InvokeService", built by
 * MServiceDefineMeta.of from literal class names, the rpc and http and javaobj arrays, and a "*"
 * array.
 */
package kd.bos.mservice.define.innerdefault;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;

public class MServiceInnerDefaultDefine implements MServiceDefineSPI {

	@Override
	public String type() {
		return "default";
	}

	@Override
	public Map<String, MServiceDefineMeta> loadMetaDefine() {
		Map<String, MServiceDefineMeta> serviceDefineMap = new HashMap<>();
		String serviceName = "InvokeService";
		MServiceDefineMeta mServiceDefineMeta = MServiceDefineMeta.of(serviceName, "bos", "kd.bos.service.InvokeService",
				"kd.bos.service.invoke.InvokeServiceImpl", new String[] { "rpc", "http" },
				new String[] { "javaobj" }, new String[] { "*" }, "");
		// The map is new and empty here, so putIfAbsent always inserts and the result has this
		// single entry.
		serviceDefineMap.putIfAbsent(serviceName, mServiceDefineMeta);
		return serviceDefineMap;
	}
}
