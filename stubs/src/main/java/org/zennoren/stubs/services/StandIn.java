// Stands in for one outside service: registers its handlers on the stand-in server (found with ServiceLoader).
package org.zennoren.stubs.services;

public interface StandIn {
    void register(StandInServer server) throws Exception;
}
