/*
 * A plain class whose price returns a fixed 9.9 for any item id.
 */
package kd.bos.mservice.example.resource;

/**
 * 由 META-INF/services/MServiceDefine.xml 定义的服务
 */
public class PriceService {

    public double price(String itemId) {
        return 9.9;
    }
}
