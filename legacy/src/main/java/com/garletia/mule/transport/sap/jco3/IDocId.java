/*
 * Value object for an IDoc identifier of up to four dash-separated parts: basic type, extended
 * type, system release and application release. The string constructor splits an id into these
 * fields and keeps an empty part between two dashes as null. getIDocId joins the fields back and
 * writes an empty slot only when a later part is present. toString and getBaseIDocType report the
 * extended type when one is set, otherwise the basic type.
 */
package com.garletia.mule.transport.sap.jco3;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class IDocId implements Serializable {

    private static final long serialVersionUID = 8735109876940928542L;

    private static final String TOKEN = "-";

    private String iDocType;

    private String iDocExtendedType;

    private String systemRelease;

    private String applicationRelease;

    /**
     * Leaves all four fields null for filling through the setters.
     */
    public IDocId() {

    }

    /**
     * @param iDocId can contain <LI><code>IDocType</code> or</LI> <LI><code>IDocType-ExtendedType</code> or</LI>
     *            <LI><code>IDocType-ExtendedType-SystemRelease</code> or</LI>
     *            <LI><code>IDocType-ExtendedType-SystemRelease-ApplicationRelease</code></LI>
     */
    public IDocId(String iDocId) {
        // A null or blank id leaves every field null instead of failing.
        parseIDocId(iDocId);
    }

    private void parseIDocId(String id) {
        if (StringUtils.isNotBlank(id)) {
            // For non-null input the array always has four slots, with null for each part that is
            // absent.
            String[] elements = splitIDocElements(id);
            setIDocType(elements.length > 0 ? elements[0] : null);
            setIDocExtendedType(elements.length > 1 ? elements[1] : null);
            setSystemRelease(elements.length > 2 ? elements[2] : null);
            setApplicationRelease(elements.length > 3 ? elements[3] : null);
        }
    }

    /**
     * Unlike StringUtils.split() method this method considers empty string between two tokens too.
     */
    private String[] splitIDocElements(String str) {
        // Null input yields an empty array; any other input gets exactly four slots.
        String[] elements = new String[0];
        if (str != null) {
            elements = new String[4];
            int i = 0;
            int startIndex = 0;
            int tokenIndex;
            do {
                tokenIndex = str.indexOf(TOKEN, startIndex);
                // Checked on each pass before storing. The id must not start or end with a dash,
                // and at most four parts may be stored. For example, with "A-B-C-D-E" the parts A
                // to D fill slots 0 to 3, then i reaches 4 and Validate throws
                // IllegalArgumentException.
                Validate.isTrue(hasExpectedFormat(str, i), String
                        .format("Invalid iDoc ID '%s'. Valid IDs are of the form 'IDOC_TYPE' or 'IDOC_TYPE-EXTENDED_TYPE-SYSTEM_RELEASE-APPLICATION_RELEASE'", str));
                // No dash remains, so the rest of the string is the last part.
                if (tokenIndex < 0) {
                    elements[i++] = str.substring(startIndex);
                    break;
                } else if (startIndex == tokenIndex) {
                    // Adjacent dashes give an empty part, stored as null. For example, "T--700"
                    // yields type T, extended type null and system release 700.
                    elements[i++] = null;
                } else {
                    elements[i++] = str.substring(startIndex, tokenIndex);
                }
                startIndex = tokenIndex + 1;
            } while (tokenIndex >= 0);
            for (int j = i; j < elements.length; j++) {
                elements[j] = null;
            }
        }
        return elements;
    }

    private boolean hasExpectedFormat(String iDocId, int i) {
        return !(iDocId.startsWith("-") || iDocId.endsWith("-")) && i <= 3;
    }

    /**
     * Blank parts count as absent. With type T, blank extended type and system release 700, the
     * result is "T--700", which round-trips through the constructor. Trailing blank parts are
     * dropped, and a blank type gives null.
     */
    public String getIDocId() {
        if (StringUtils.isNotBlank(getIDocType())) {
            StringBuilder sbId = new StringBuilder();
            sbId.append(getIDocType());
            if (isExtendedType() || hasSystemRelease() || hasApplicationRelease()) {
                sbId.append(TOKEN).append(isExtendedType() ? getIDocExtendedType() : StringUtils.EMPTY);
            }
            if (hasSystemRelease() || hasApplicationRelease()) {
                sbId.append(TOKEN).append(hasSystemRelease() ? getSystemRelease() : StringUtils.EMPTY);
            }
            if (hasApplicationRelease()) {
                sbId.append(TOKEN).append(getApplicationRelease());
            }
            return sbId.toString();
        }

        return null;
    }

    public String getIDocType() {
        return iDocType;
    }

    public void setIDocType(String iDocType) {
        this.iDocType = iDocType;
    }

    public String getIDocExtendedType() {
        return iDocExtendedType;
    }

    public void setIDocExtendedType(String iDocExtendedType) {
        this.iDocExtendedType = iDocExtendedType;
    }

    @Override
    public String toString() {
        return getBaseIDocType();
    }

    /**
     * For example, id "T-EXT" gives "EXT" and id "T" gives "T".
     */
    public String getBaseIDocType() {
        return isExtendedType() ? getIDocExtendedType() : getIDocType();
    }

    public boolean isExtendedType() {
        return StringUtils.isNotBlank(getIDocExtendedType());
    }

    private boolean hasSystemRelease() {
        return StringUtils.isNotBlank(getSystemRelease());
    }

    private boolean hasApplicationRelease() {
        return StringUtils.isNotBlank(getApplicationRelease());
    }

    public String getSystemRelease() {
        return systemRelease;
    }

    public void setSystemRelease(String systemRelease) {
        this.systemRelease = systemRelease;
    }

    public String getApplicationRelease() {
        return applicationRelease;
    }

    public void setApplicationRelease(String applicationRelease) {
        this.applicationRelease = applicationRelease;
    }

    public String dump() {
        // Prints all four raw fields, nulls included, unlike toString.
        return "[IDoc Type: " + getIDocType() + ", IDoc Extended Type: " + getIDocExtendedType() + ", System Release: " + getSystemRelease()
                + ", Application Release: " + getApplicationRelease() + "]";
    }
}
