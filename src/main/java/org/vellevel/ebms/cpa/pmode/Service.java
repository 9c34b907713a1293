/*
 * Service name and type of a CPA's business info, read only through getters.
 */
package org.vellevel.ebms.cpa.pmode;

public class Service {

    private String service;
    private String type;

    public String getService() {
        return service;
    }

    public String getType() {
        return type;
    }
}
