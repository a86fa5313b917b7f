/*
 * A mutable bean holding the name, type and description of one method parameter in the catalog
 * view; for PriceService, CatalogTest reads the name "itemId".
 */
package kd.bos.mservice.catalog.view;

/**
 * @description: 服务目录中展示的方法参数信息
 */
public class MParamterInfo {
    private String name;
    private String type;
    private String desc;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
