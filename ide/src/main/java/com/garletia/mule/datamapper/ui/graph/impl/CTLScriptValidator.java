/*
 * Checks a mapping's CTL script by compiling it against the record metadata of its component. Each
 * compile error is reported as a validation message tied to the mapping. When the line where the
 * error begins writes an output field, that field is looked up in the mapping's output and
 * attached as the message's target.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.CTLScript;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScript;
import com.garletia.mule.datamapper.ui.graph.IValidateAware;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.ctl.ErrorLocation;
import org.aldetec.ctl.ErrorMessage;
import org.aldetec.ctl.TLCompiler;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.mule.tooling.core.model.IMuleProject;

public class CTLScriptValidator implements IValidateAware {

    private final CTLScript script;
    private final IMetadataAssociation mapping;
    /**
     * Captures the field name after the output record prefix, for example "total" from
     * "$out.0.total".
     */
    private static final Pattern OUTPUT_FIELD_PATTERN = Pattern.compile("\\$out.0.([a-zA-Z0-9_]*)");

    public CTLScriptValidator(CTLScript script, IMetadataAssociation mapping) {
        this.script = script;
        this.mapping = mapping;

    }

    @Override
    public List<ValidationMessage> validate(IMuleProject muleProject) {
        List<ValidationMessage> result = new ArrayList<ValidationMessage>();
        TransformationGraph engineGraph = script.getEtlComponent().getGraph().getTransformationGraphForCompiler();
        List<DataRecordMetadata> inMetadata = script.getEtlComponent().getInMetadata();
        List<DataRecordMetadata> outMetadata = script.getEtlComponent().getOutMetadata();
        // The compiler is given the component's graph and its input and output record metadata, in
        // the order the component lists them.
        TLCompiler compiler = new TLCompiler(engineGraph, inMetadata.toArray(new DataRecordMetadata[inMetadata.size()]),
                outMetadata.toArray(new DataRecordMetadata[outMetadata.size()]));
        List<ErrorMessage> validate = compiler.validate(script.getCode());
        for (ErrorMessage errorMessage : validate) {
            // Messages below the error level are dropped and never reported.
            if (errorMessage.getErrorLevel() == ErrorMessage.ErrorLevel.ERROR) {
                ValidationMessage message = new ValidationMessage(mapping, errorMessage.getErrorLevel(), errorMessage.getHint(),
                        errorMessage.getErrorMessage(), errorMessage.getLocalLocation());
                ErrorLocation localLocation = errorMessage.getLocalLocation();
                String targetFieldId = getTargetFieldId(script, localLocation.getBeginLine());
                if (targetFieldId != null) {
                    message.setTargetField(TreeMetadataUtils.getField(mapping.getOutput(), targetFieldId));
                }
                result.add(message);
            }

        }
        return result;
    }

    public static String getTargetFieldId(IScript script, int lineNumber) {
        String mapping = script.getCode();

        // The limit of -1 keeps trailing empty lines, so the array has one entry per line of the
        // script and 1-based compiler line numbers index it directly.
        String[] lines = mapping.split("\\r?\\n", -1);
        if (lineNumber > lines.length) {
            return null;
        }
        String line = lines[lineNumber - 1];
        Matcher usedFieldsMatcher = OUTPUT_FIELD_PATTERN.matcher(line);
        if (usedFieldsMatcher.find()) {
            return usedFieldsMatcher.group(1);
        }
        return null;
    }

}
