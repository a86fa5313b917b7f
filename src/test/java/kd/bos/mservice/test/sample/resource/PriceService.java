/*
 * Plain class with no annotation or interface, listed under several definer types.
 */
package kd.bos.mservice.test.sample.resource;

public class PriceService {

    public double price(String itemId) {
        return 1;
    }
}
