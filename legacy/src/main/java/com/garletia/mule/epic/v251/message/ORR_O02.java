package com.garletia.mule.epic.v251.message;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import com.garletia.mule.epic.v251.group.ORR_O02_RESPONSE;
import com.garletia.mule.epic.v251.segment.ERR;
import com.garletia.mule.epic.v251.segment.MSA;
import com.garletia.mule.epic.v251.segment.MSH;

/**
<p>Represents an HL7 ORR_O02 message (General Order Response). </p>This message has the following structure: <pre>
                   ORR_O02 : General Order Response
   MSH              : Message Header
   MSA              : Message Acknowledgment
   [ERR]            : Error
   [RESPONSE]       : Response
</pre>
 * @version 2.5.1
 * Above segments and groups are shown in the context of the parent message while child/component segments (fields) are not.
 */

@SuppressWarnings("unused")
public class ORR_O02 extends AbstractMessage  {

	/**
	 * Creates a new ORR_O02 message with DefaultModelClassFactory.
	 */
    public ORR_O02() { 
       this(new DefaultModelClassFactory());
    }

	/**
	 * Creates a new ORR_O02 message with custom ModelClassFactory.
	 */
    public ORR_O02(ModelClassFactory factory) {
       super(factory);
       init(factory);
    }

	private void init(ModelClassFactory factory) {
		try {
			// MSH and MSA are required and do not repeat. ERR and RESPONSE are optional single
			// entries, so none of them has rep accessors. The order of the add calls sets the
			// expected order when parsing and encoding.
			this.add(MSH.class, true, false);
			this.add(MSA.class, true, false);
			this.add(ERR.class, false, false);
			this.add(ORR_O02_RESPONSE.class, false, false);
		} catch(HL7Exception e) {
			// The error is logged and not rethrown, so the constructor still returns.
			log.error("Unexpected error creating ORR_O02 - this is probably a bug in the source code generator.", e);
		}
	}

	
	/** 
	 * Returns the HL7 version of this message, 2.5.1
	 */
	public String getVersion() {
		return "2.5.1";
	}


    // ============================== ACCESSORS ===============================

	/** 
	 * Returns
	 * MSH (Message Header) - creates it if necessary
	 */
	public MSH getMSH() { 
		MSH ret = null;
		ret = (MSH)this.getTyped("MSH", MSH.class);
		return ret;
	}
	

	/** 
	 * Returns
	 * MSA (Message Acknowledgment) - creates it if necessary
	 */
	public MSA getMSA() { 
		MSA ret = null;
		ret = (MSA)this.getTyped("MSA", MSA.class);
		return ret;
	}
	

	/** 
	 * Returns
	 * ERR (Error) - creates it if necessary
	 */
	public ERR getERR() { 
		ERR ret = null;
		ret = (ERR)this.getTyped("ERR", ERR.class);
		return ret;
	}
	

	/**
	 * Returns
	 * ORR_O02_RESPONSE (a Group object) - creates a new one if required.
	 */
	public ORR_O02_RESPONSE getRESPONSE() { 
		ORR_O02_RESPONSE ret = null;
	    // This creates the optional RESPONSE group if it is absent. Calling the getter can
	    // therefore add a group to the message.
	    ret = (ORR_O02_RESPONSE)this.getTyped("RESPONSE", ORR_O02_RESPONSE.class);			
		return ret;
	}


	
}
