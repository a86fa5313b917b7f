/*
 * Spring MVC sample mapped to /items/find. Its four parameters each name a @RequestParam
 * differently: by value, by none, left bare, and by name.
 */
package kd.bos.mservice.test.sample.springmvc;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/items")
public class ItemController {

    @GetMapping("/find")
    public String find(@RequestParam(value = "itemId", required = false) String id, String other,
            @RequestParam(required = false) String page, @RequestParam(name = "q") String query) {
        return id + other + page + query;
    }
}
