/*
 * Service and action of a CPA, read only through getters.
 */
package org.vellevel.ebms.cpa.pmode;

public class BusinessInfo {

    private Service service;
    private String action;

    public Service getService() {
        return service;
    }

    public String getAction() {
        return action;
    }
}
