/*
 * Service info for services that are not obtained through the service factory: the instance
 * initializer clears the fromServiceFactory flag on each new instance. Transport and codec default
 * to "http" and "json", and methods are kept in an insertion-ordered list.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.List;

public class DefinedMServiceInfo extends MServiceInfo {
    private String transportType = "http";
    private String codecType = "json";
    {
        this.setFromServiceFactory(false);
    }

    private List<DefinedMMethodInfo> methods = new ArrayList<>();

    public List<DefinedMMethodInfo> getMethods() {
        return methods;
    }

    /**
     * No duplicate check is made; each call appends.
     */
    public void addMethod(DefinedMMethodInfo m) {
        methods.add(m);
    }

    public String getTransportType() {
        return transportType;
    }

    public void setTransportType(String transportType) {
        this.transportType = transportType;
    }

    public String getCodecType() {
        return codecType;
    }

    public void setCodecType(String codecType) {
        this.codecType = codecType;
    }
}
