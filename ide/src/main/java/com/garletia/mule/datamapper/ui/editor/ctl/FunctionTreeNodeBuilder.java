package com.garletia.mule.datamapper.ui.editor.ctl;

import com.garletia.mule.datamapper.ui.widget.LabelTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.TreeNode;
import org.aldetec.ctl.data.TLType;
import org.aldetec.ctl.extensions.TLFunctionDescriptor;
import org.aldetec.ctl.extensions.TLFunctionPluginRepository;

/**
 * The builder of CTL function tree.
 *
 */
public class FunctionTreeNodeBuilder {

    /** The functions by library. */
    private final Map<String, List<TLFunctionDescriptor>> functionsByLibrary = new HashMap<>();

    /**
     * Instantiates a new function tree node builder.
     */
    public FunctionTreeNodeBuilder() {
        // Reads the function repository once, so functions registered after construction are not
        // shown by this builder.
        init();
    }

    /**
     * Initializes the builder.
     */
    private void init() {
        Map<String, List<TLFunctionDescriptor>> allFunctions = TLFunctionPluginRepository.getAllFunctions();
        Set<Map.Entry<String, List<TLFunctionDescriptor>>> functionGroups = allFunctions.entrySet();

        // group functions by library so each library gets its own node in the tree
        for (Map.Entry<String, List<TLFunctionDescriptor>> functionGroup : functionGroups) {

            List<TLFunctionDescriptor> value = functionGroup.getValue();
            for (TLFunctionDescriptor functionDescriptor : value) {
                // Regrouping uses the library name rather than the repository key, so functions
                // that share a library name are merged into one list.
                String libraryName = functionDescriptor.getLibrary().getName();

                if (!this.getFunctionsByLibrary().containsKey(libraryName)) {
                    this.getFunctionsByLibrary().put(libraryName, new ArrayList<TLFunctionDescriptor>());
                }

                this.getFunctionsByLibrary().get(libraryName).add(functionDescriptor);
            }
        }
    }

    /**
     * Builds the ctl function tree node.
     *
     * @return the tree node[]
     */
    public TreeNode[] buildCTLFunctionTreeNode() {
        // Builds one top-level node per library with a leaf for each function that is not
        // deprecated. A library whose functions are all deprecated still shows up as an empty
        // node. The order follows the HashMap, so it is not stable.
        List<TreeNode> nodes = new ArrayList<>();

        Map<String, List<TLFunctionDescriptor>> allFunctions = this.getFunctionsByLibrary();
        Set<Map.Entry<String, List<TLFunctionDescriptor>>> functionGroups = allFunctions.entrySet();

        // group by library as we have done before
        for (Map.Entry<String, List<TLFunctionDescriptor>> functionGroup : functionGroups) {

            // the library name as an interior node
            LabelTreeNode groupNode = new LabelTreeNode(functionGroup.getKey(), functionGroup.getKey(), null);
            List<TreeNode> functions = new ArrayList<>();

            nodes.add(groupNode);

            List<TLFunctionDescriptor> value = functionGroup.getValue();
            for (TLFunctionDescriptor functionDescriptor : value) {
                // don't add deprecated functions
                if (!functionDescriptor.isDeprecated()) {
                    // Label format example: a function f taking string and integer and returning
                    // boolean becomes "f(string,integer) : boolean". With no parameters it becomes
                    // "f() : boolean".
                    String name = functionDescriptor.getName() + "(";

                    TLType[] formalParameters = functionDescriptor.getFormalParameters();
                    String parameters = "";

                    for (TLType tlType : formalParameters) {
                        // A comma goes in only before the second and later types. The check is on
                        // the text, so a type whose name is empty would drop a separator.
                        if (!parameters.isEmpty()) {
                            parameters += ",";
                        }
                        parameters += tlType.name();
                    }

                    name += parameters + ") : " + functionDescriptor.getReturnType().name();
                    LabelTreeNode functionNode = new LabelTreeNode(functionDescriptor, name, null);

                    functions.add(functionNode);
                    functionNode.setParent(groupNode);
                }
            }

            // Children are set once after the loop, while each leaf has already been linked to its
            // parent.
            groupNode.setChildren(functions.toArray(new TreeNode[functions.size()]));
        }

        return nodes.toArray(new TreeNode[nodes.size()]);
    }

    /**
     * Returns the functions by library.
     *
     * @return the functions by library
     */
    public Map<String, List<TLFunctionDescriptor>> getFunctionsByLibrary() {
        return functionsByLibrary;
    }
}
