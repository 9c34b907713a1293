/*
 * Turns CPA XML into PartnerAgreements through one XStream instance, configured once per
 * marshaller. It refuses every type except the listed CPA classes, strings, primitives, null and
 * two collection classes. The partnerAgreement elements fill the root's list directly, and retry
 * parameters are read as named elements whose name attribute is the key and whose text is the
 * value.
 */
package org.vellevel.ebms.cpa.serialization;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.extended.NamedMapConverter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.HashMap;

import org.vellevel.ebms.cpa.PartnerAgreement;
import org.vellevel.ebms.cpa.PartnerAgreements;
import org.vellevel.ebms.cpa.pmode.BusinessInfo;
import org.vellevel.ebms.cpa.pmode.Party;
import org.vellevel.ebms.cpa.pmode.Protocol;
import org.vellevel.ebms.cpa.pmode.ReceptionAwareness;
import org.vellevel.ebms.cpa.pmode.RetryParameter;
import org.vellevel.ebms.cpa.pmode.SendReceipt;
import org.vellevel.ebms.cpa.pmode.Security;
import org.vellevel.ebms.cpa.pmode.Security509;
import org.vellevel.ebms.cpa.pmode.Service;
import org.vellevel.ebms.cpa.pmode.Signature;
import org.vellevel.ebms.cpa.pmode.UsernameToken;

/**
 * Reads CPA XML (a partnerAgreements element holding partnerAgreement elements) into
 * {@link PartnerAgreements}. Only the CPA's own types, strings, primitives and the collections
 * it uses may be deserialized.
 */
public class PartnerAgreementsMarshaller {

    private final XStream xStream = createXStream();

    public PartnerAgreements unmarshall(String xml) {
        // If the root is some other allowed type, this cast throws ClassCastException.
        return (PartnerAgreements) xStream.fromXML(xml);
    }

    private static XStream createXStream() {
        Class<?>[] cpaTypes = {PartnerAgreements.class, PartnerAgreement.class, BusinessInfo.class, Service.class,
                ReceptionAwareness.class, RetryParameter.class, SendReceipt.ReplyPatternType.class, Security.class,
                Security509.class, Signature.class, UsernameToken.class, Protocol.class, Party.class};
        XStream st = new XStream();
        // NONE clears every permission XStream already had, so only the permissions added after it
        // apply.
        st.addPermission(NoTypePermission.NONE);
        st.addPermission(NullPermission.NULL);
        st.addPermission(PrimitiveTypePermission.PRIMITIVES);
        // The enum types RetryParameter and ReplyPatternType are in this list, so their values can
        // be read as well.
        st.allowTypes(cpaTypes);
        // ArrayList holds the agreement list and HashMap holds the retry parameter map.
        st.allowTypes(new Class[]{String.class, ArrayList.class, HashMap.class});
        st.alias("partnerAgreements", PartnerAgreements.class);
        st.alias("partnerAgreement", PartnerAgreement.class);
        // There is no wrapper element: each partnerAgreement child of the root is added straight
        // to the list.
        st.addImplicitCollection(PartnerAgreements.class, "partnerAgreements", "partnerAgreement", PartnerAgreement.class);
        // <retryParameters><parameter name="maxretries">3</parameter></retryParameters>
        st.registerLocalConverter(ReceptionAwareness.class, "retryParameters", new NamedMapConverter(st.getMapper(),
                "parameter", "name", RetryParameter.class, null, String.class, true, false, st.getConverterLookup()));
        return st;
    }
}
