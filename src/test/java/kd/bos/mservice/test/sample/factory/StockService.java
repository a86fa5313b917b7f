/*
 * Interface that the factory sample implements; it becomes the definition's service interface.
 */
package kd.bos.mservice.test.sample.factory;

public interface StockService {

    int stock(String itemId);
}
