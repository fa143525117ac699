/*
 * Mule TCP connector for HL7 traffic: the constructor installs HL7Protocol as the socket framing,
 * getProtocol reports "hl7", and initialisation is refused unless the runtime is an evaluation
 * install or the license entitlement check passes. doInitialise runs that check first and only
 * then hands over to the TCP connector's own setup, so an unlicensed connector never reaches it.
 * Default inbound transformers come from the parent unchanged, and the SSL subclass inherits all
 * of this.
 */
package com.garletia.mule.transport.epic;

import com.garletia.mule.transport.epic.protocols.HL7Protocol;
import com.garletia.mule.transport.epic.transformers.EpicBridgesDefaultInboundTransformer;

import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.Transformer;
import org.mule.module.reboot.EEMuleContainerBootstrap;
import org.mule.transport.tcp.TcpConnector;

/**
 * <p>
 * Contains connector configuration, lifecycle information, default behaviour and
 * utilities methods.
 * </p>
 * <p>
 * {@link AbstractConnector}s receive and dispatch {@link MuleEvent}s, have a
 * {@link MessageDispatcher} and {@link MessageRequester} for dispatching messages
 * and are responsible for maintaining a connection to the underlying technology.
 * </p>
 */
@SuppressWarnings("unused")
public class
		EpicBridgesConnector extends TcpConnector
{
	/**
	 * Protocol name returned by getProtocol.
	 */
	public static final String HL7 = "hl7";

	public EpicBridgesConnector(MuleContext context)
	{
		super(context);
		// Set after super(context) so it replaces the parent's framing; subclasses get HL7 framing
		// without further setup.
		this.setTcpProtocol(new HL7Protocol());;
	}

	@Override
	public String getProtocol()
	{
		return HL7;
	}

	@Override
	protected void doInitialise() throws InitialisationException
	{
		// Runs before the parent's setup so a failed entitlement aborts initialisation before any
		// TCP setup runs.
		checkHL7Entitlement();
		super.doInitialise();
	}

	private final void
			checkHL7Entitlement() throws InitialisationException
	{
		boolean hl7Licensed;

		// Evaluation installs skip the license lookup entirely and are always treated as entitled.
		if (EEMuleContainerBootstrap.isEval())
		{
			logger.info("Mule EE evaluation version. Enabling " + "MuleSoft Enterprise Java Connector for HL7 usage.");
			hl7Licensed = true;
		}
		else
		{
			try
			{
				EpicBridgesLicenseCheck.checkHL7Entitlement();
				logger.info("Found MuleSoft Enterprise Java Connector for HL7 usage" + " license entitlement.");
				hl7Licensed = true;
			}
			catch (Exception e)
			{
				logger.warn("Invalid license for MuleSoft Enterprise Java Connector for HL7, "
						+ "please contact MuleSoft info@vendor.example");
				hl7Licensed = false;

				// Any exception from the check, not only license errors, is wrapped so Mule fails
				// this connector's initialisation.
				throw new InitialisationException(e, this);
			}
		}
	}
	
	@Override
	public List<Transformer> getDefaultInboundTransformers(ImmutableEndpoint endpoint) {
		// The parent's list is returned as is, and may be null.
		List<Transformer> transformers = super.getDefaultInboundTransformers(endpoint);
		
		if (transformers != null) {
			for (Transformer t : transformers) {
				if (t instanceof EpicBridgesDefaultInboundTransformer) {
					EpicBridgesDefaultInboundTransformer defaultTransformer = (EpicBridgesDefaultInboundTransformer) t;
				}
			}
		}
		
		return transformers;
	}
}
