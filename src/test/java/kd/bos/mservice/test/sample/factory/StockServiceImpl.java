/*
 * Factory sample: the public stock is defined, the private audit is not.
 */
package kd.bos.mservice.test.sample.factory;

public class StockServiceImpl implements StockService {

    @Override
    public int stock(String itemId) {
        return audit();
    }

    private int audit() {
        return 1;
    }
}
