/*
 * Implements StockService, returning a fixed stock of 1 for every item id.
 */
package kd.demo.shop.service;

/**
 * 由 ServiceFactory.serviceMap 定义的服务
 */
public class StockServiceImpl implements StockService {

    @Override
    public int stock(String itemId) {
        return 1;
    }
}
