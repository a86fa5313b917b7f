package kd.bos.framework.zoowhisper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's shared configuration tree, held in memory: each node is kept by its
 * region and parent path, under its name. Persistent and plain nodes are alike here.
 */
public class ZooEventifyCenter {

    private final Map<String, Map<String, String>> nodes = new ConcurrentHashMap<>();

    public void setNodeWithPersistent(String region, String parentPath, String name, String value) {
        setNode(region, parentPath, name, value);
    }

    public void setNode(String region, String parentPath, String name, String value) {
        Map<String, String> children = nodes.computeIfAbsent(region + ":" + parentPath, k -> new LinkedHashMap<>());
        synchronized (children) {
            children.put(name, value);
        }
    }

    /**
     * Child name to value; an unknown path has no children.
     */
    public Map<String, String> getChildren(String region, String parentPath) {
        Map<String, String> children = nodes.getOrDefault(region + ":" + parentPath, new LinkedHashMap<>());
        synchronized (children) {
            return new LinkedHashMap<>(children);
        }
    }

    public List<String> getChildrenNames(String region, String parentPath) {
        return new ArrayList<>(getChildren(region, parentPath).keySet());
    }

    public String getNodeValue(String region, String parentPath, String name) {
        return getChildren(region, parentPath).get(name);
    }
}
