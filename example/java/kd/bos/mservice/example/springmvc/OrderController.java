/*
 * A Spring MVC controller answering GET /order/find with "order " followed by the orderId query
 * value.
 */
package kd.bos.mservice.example.springmvc;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring MVC方式定义的服务
 */
@RestController
@RequestMapping("/order")
public class OrderController {

    /**
     * orderId is optional, so a request without it returns "order null".
     */
    @GetMapping("/find")
    public String find(@RequestParam(value = "orderId", required = false) String id) {
        return "order " + id;
    }
}
