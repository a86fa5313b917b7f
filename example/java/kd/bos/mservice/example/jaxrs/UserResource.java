/*
 * A JAX-RS resource: GET /user/get?id=7 returns "user 7".
 */
package kd.bos.mservice.example.jaxrs;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

/**
 * JAX-RS方式定义的服务
 */
@Path("/user")
public class UserResource {

    @GET
    @Path("/get")
    public String get(@QueryParam("id") String id) {
        return "user " + id;
    }
}
