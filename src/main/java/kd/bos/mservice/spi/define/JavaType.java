/*
 * Wraps a type name as a string; getType builds an instance from whatever name it is given.
 */
package kd.bos.mservice.spi.define;

/**
 * 参数的Java类型，以类型名称表示，如 java.util.List<java.lang.String>
 */
public class JavaType {

    private String name;

    /**
     * Performs no validation, so a null or malformed name is stored as given.
     */
    public static JavaType getType(String typeName) {
        JavaType javaType = new JavaType();
        javaType.setName(typeName);
        return javaType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
