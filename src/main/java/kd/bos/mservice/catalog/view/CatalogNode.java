/*
 * Builds a tree of package segments. addPackage splits a dotted name and walks down one child per
 * segment, creating any child that is missing and reusing one with the same segment. It then
 * records the full dotted name on the last node. Packages that share a prefix therefore share
 * nodes.
 */
package kd.bos.mservice.catalog.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: 服务目录路径节点类
 */
public class CatalogNode {
    private String name;
    /**
     * Keyed by segment name; the LinkedHashMap keeps children in the order they were first added.
     */
    private Map<String, CatalogNode> childrensMap = new LinkedHashMap<>(2);
    private String pkg;

    public CatalogNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CatalogNode getChild(String name) {
        return this.childrensMap.get(name);
    }

    public List<CatalogNode> getChildren() {
        // A new list is built on each call, so changing it does not alter the tree.
        return new ArrayList<>(childrensMap.values());
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
    /*添加多层次的路径*/
    public void addPackage(String packages) {
        // A null or empty name adds nothing.
        if (packages != null && packages.length() != 0) {
            String[] pkgs = packages.split("\\.");
            this.addChild(0, packages, pkgs, this);
        }
    }

    /**
     * index is the next segment to descend into. Once every segment is used, the node reached gets
     * the full package. For example, "kd.a.b" ends on node b with pkg "kd.a.b", while nodes kd and
     * a keep their pkg unless that shorter package is added too.
     */
    private void addChild(int index, String packages, String[] pkgs, CatalogNode catalogNode) {
        if (index >= pkgs.length) {
            catalogNode.setPkg(packages);
        } else {
            String childName = pkgs[index];
            CatalogNode child = catalogNode.getChild(childName);
            if (child == null) {
                child = new CatalogNode(childName);
                catalogNode.addChild(child);
            }
            addChild(index + 1, packages, pkgs, child);
        }
    }

    private void addChild(CatalogNode child) {
        this.childrensMap.put(child.name, child);
    }
}
