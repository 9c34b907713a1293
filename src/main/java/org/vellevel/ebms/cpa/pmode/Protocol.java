package org.vellevel.ebms.cpa.pmode;

public class Protocol {

    /**
     * The partner MSH's URL.
     */
    private String address;

    public String getAddress() {
        return address;
    }
}
