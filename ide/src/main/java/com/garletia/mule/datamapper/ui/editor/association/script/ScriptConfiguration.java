package com.garletia.mule.datamapper.ui.editor.association.script;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.mule.tooling.utils.eventbus.EventBus;

import com.garletia.mule.datamapper.ui.editor.association.script.analyzer.CTLAnalyzer;
import com.garletia.mule.datamapper.ui.editor.association.script.analyzer.MELAnalyzer;
import com.garletia.mule.datamapper.ui.editor.association.script.analyzer.ScriptAnalyzer;
import com.garletia.mule.datamapper.ui.editor.association.script.analyzer.ScriptCompletion;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.ScriptType;

/**
 * Configures a script viewer: content assist proposes the fields and functions that the CTL or
 * MEL analyzer of the selected association finds at the caret.
 */
public class ScriptConfiguration extends SourceViewerConfiguration {

	private final ProjectionAnnotationModel annotationModel;
	private IDataMapperFlow flow;
	private IMetadataAssociation association;

	public ScriptConfiguration(EventBus bus, ProjectionAnnotationModel annotationModel) {
		this.annotationModel = annotationModel;
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow openedFlow) {
				flow = openedFlow;
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {
			@Override
			public void onAssociationSelected(IMetadataAssociation metadataAssociation) {
				association = metadataAssociation;
			}

			@Override
			public void onAssociationUnselected(IMetadataAssociation metadataAssociation) {
				association = null;
			}
		});
	}

	/**
	 * The analyzer for the script language of the selected association; null with none selected.
	 */
	protected ScriptAnalyzer createAnalyzer() {
		if (association == null) {
			return null;
		}
		if (association.getScript() != null && association.getScript().getType() == ScriptType.CTL) {
			return new CTLAnalyzer(association, flow);
		}
		return new MELAnalyzer(association, flow);
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		assistant.setContentAssistProcessor(new ScriptAssistProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		assistant.setAutoActivationDelay(300);
		return assistant;
	}

	private class ScriptAssistProcessor implements IContentAssistProcessor {

		@Override
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
			ScriptAnalyzer analyzer = createAnalyzer();
			if (analyzer == null) {
				return new ICompletionProposal[0];
			}
			String text = viewer.getDocument().get().substring(0, offset);
			int start = offset;
			while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
				start--;
			}
			String prefix = text.substring(start);
			List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
			for (ScriptCompletion completion : analyzer.analyze(text)) {
				if (completion.getScript().startsWith(prefix)) {
					result.add(new CompletionProposal(completion.getScript(), start, prefix.length(),
							completion.getScript().length(), null, completion.getLabel(), null, completion.getDocumentation()));
				}
			}
			return result.toArray(new ICompletionProposal[result.size()]);
		}

		@Override
		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
			return null;
		}

		@Override
		public char[] getCompletionProposalAutoActivationCharacters() {
			return new char[] { '.' };
		}

		@Override
		public char[] getContextInformationAutoActivationCharacters() {
			return null;
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		@Override
		public IContextInformationValidator getContextInformationValidator() {
			return null;
		}
	}
}
