/*
 * An interface for looking up stock by item id.
 */
package kd.demo.shop.service;

public interface StockService {

    int stock(String itemId);
}
