/*
 * JAX-RS sample where only get carries @GET and @Path, so notMapped stays undefined.
 */
package kd.bos.mservice.test.sample.jaxrs;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("/users")
public class UserApiResource {

    @GET
    @Path("/{id}")
    public String get(String id) {
        return id;
    }

    public String notMapped() {
        return "";
    }
}
