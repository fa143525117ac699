/*
 * Offers XPath completions for a text field by reading the text left of the cursor backwards,
 * splitting it into path steps, and walking those steps through a metadata tree to reach the node
 * whose children are proposed. The walk starts at the node given to setRootNode or, when none is
 * set, at the matching top-level node from the context provider. The evaluators map, filled once
 * in the static block, decides how each step moves: the literal '..' goes to the parent, and any
 * other step goes to the evaluator under the default key. getNamespaceBindings uses the same step
 * walk to collect namespace-to-prefix pairs for a whole expression.
 */
package com.garletia.mule.datamapper.ui.editor.treeeditor;

import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.TreeNode;

public class XPathContentProposalProvider implements IContentProposalProvider {
	private static final String XPATH_EXPRESSION_PARENT = "..";
	private static final String XPATH_EXPRESSION_DEFAULT = "__default";
	/**
	 * isOperator checks these in this order. The word operators carry a leading space, so a name
	 * such as 'color' does not end in ' or'.
	 */
	private static List<String> operators = Arrays.asList("=", ">", "<", " or", " and", " mod", "+", "-", "|", "*");

	private static Map<String, IXPathExpressionEvaluator> evaluators = new HashMap<>();

	private IXPathContextProvider rootXPathProvider;

	/**
	 * Looks up the evaluator by the exact step text and falls back to the default one, so only a
	 * bare '..' gets parent handling.
	 */
	private static MetadataTreeNode evaluate(MetadataTreeNode currentNode, String expression) {
		IXPathExpressionEvaluator evaluator = evaluators.get(expression);
		if (evaluator == null) {
			evaluator = evaluators.get(XPATH_EXPRESSION_DEFAULT);
		}
		return evaluator.evaluateExpression(currentNode, expression);
	}

	/**
	 * Optional starting node for the walk; while it is null, the first step is looked up by name
	 * among the provider's root nodes.
	 */
	private MetadataTreeNode rootNode = null;

	static {
		evaluators.put(XPATH_EXPRESSION_PARENT, new XPathParentExpressionEvaluator());
		evaluators.put(XPATH_EXPRESSION_DEFAULT, new XPathChildExpressionEvaluator());
	}

	public XPathContentProposalProvider(IXPathContextProvider rootXPathProvider) {
		this.rootXPathProvider = rootXPathProvider;
	}

	@Override
	public IContentProposal[] getProposals(String contents, int position) {
		// Only the text left of the cursor is parsed. The text right of it is kept as postFix and
		// appended unchanged after each proposed name.
		String expression = contents.substring(0, position);
		String postFix = contents.substring(position, contents.length());

		List<IContentProposal> proposals = createChildrenProposals(expression, postFix);
		return proposals.toArray(new IContentProposal[proposals.size()]);
	}

	/**
	 * expressions collects steps nearest-first, so after the walk index 0 holds the partial name
	 * being typed. startExpressionIndex marks where that name begins, so the text before it
	 * survives in each proposal. Example with no root node set, 'a/b/c': the scan yields [c, b, a]
	 * and start index 4; 'a' is found among the root nodes, 'b' is evaluated under it, and b's
	 * children starting with 'c' are offered as 'a/b/' plus the name.
	 */
	private List<IContentProposal> createChildrenProposals(String expression, String postFix) {
		MetadataTreeNode rootNode = getRootNode();
		String typedPrefix = expression;
		int startExpressionIndex = 0;
		String currentExpression = "";
		// Holds pending ']' and operators. While it is non-empty, characters belong to a predicate
		// or an earlier operand, and they are skipped until a '[' pops it.
		Stack<String> stack = new Stack<>();
		List<String> expressions = new ArrayList<>();
		boolean isRelativePath = true;
		for (int i = typedPrefix.length() - 1; i >= 0; i--) {
			Character element = typedPrefix.charAt(i);
			if (element == ']') {
				stack.push(element.toString());
			} else if (element == '[') {
				// An unmatched '[' means the cursor sits inside a predicate, so the text after it
				// is the partial name. If an absolute step was already seen, the scan ends here.
				if (stack.isEmpty()) {
					if (expressions.isEmpty()) {
						String trimedExpression = currentExpression.trim();
						expressions.add(trimedExpression);
						startExpressionIndex += i + 1;
					}
					if (!isRelativePath) {
						break;
					} else {
						currentExpression = "";
					}
				} else {
					currentExpression = "";
					stack.pop();
				}
			} else if (stack.isEmpty()) {
				// not inside of [ ]

				String operator = isOperator(typedPrefix, i);
				if (element == ' ') {
					currentExpression = "";

					String trimedExpression = currentExpression.trim();
					if (!trimedExpression.isEmpty()) {
						expressions.add(trimedExpression);
					}
				} else if (element == '/') {
					// Only the separator nearest the cursor sets where the partial name starts.
					if (expressions.isEmpty()) {
						startExpressionIndex += i + 1;
					}
					String trimedExpression = currentExpression.trim();
					expressions.add(trimedExpression);
					currentExpression = "";
					isRelativePath = false;
				} else if (operator != null && currentExpression.isEmpty()) {
					if (expressions.isEmpty()) {
						// The step being typed starts after the operator and the spaces after it.
						startExpressionIndex += typedPrefix.length() - typedPrefix.substring(i + 1).stripLeading().length();
					}
					String trimedExpression = currentExpression.trim();
					expressions.add(trimedExpression);
					currentExpression = "";
					stack.push(operator);
					if (!isRelativePath) {
						break;
					}
				} else {
					currentExpression = element + currentExpression;
					// Without a root node the path counts as relative again; with one set it does
					// not, so the next '[' or operator ends the scan.
					isRelativePath = (getRootNode() == null);
				}
			}
		}
		expressions.add(currentExpression);
		// Steps are removed from the end, so they are applied from left to right, each starting
		// from the previous result.
		while (expressions.size() > 1) {
			rootNode = (rootNode == null ? searchRootNode(expressions.remove(expressions.size() - 1))
					: evaluate(rootNode, expressions.remove(expressions.size() - 1)));
		}
		currentExpression = expressions.remove(expressions.size() - 1);
		// With no node reached, the candidates are the provider's top-level nodes.
		TreeNode[] children = (rootNode == null ? rootXPathProvider.getRootNode() : rootNode.getChildren());

		List<IContentProposal> proposals = new ArrayList<>();
		if (children == null) {
			return proposals;
		}
		for (int i = 0; i < children.length; i++) {
			MetadataTreeNode typedNode = (MetadataTreeNode) children[i];
			XPath xpath = typedNode.getXpath();
			String lastPathElementName = xpath.getLastPathElementName();
			// The match is case-sensitive, and an empty partial name accepts every child.
			// Attributes also match when the typed text includes the '@'.
			boolean acceptField = lastPathElementName.startsWith(currentExpression);
			if (xpath.isAttribute() && ("@" + lastPathElementName).startsWith(currentExpression)) {
				acceptField = true;
			}

			if (acceptField) {
				StringBuffer proposalContent = new StringBuffer();
				if (startExpressionIndex > 0) {
					proposalContent.append(expression.substring(0, startExpressionIndex));
				}
				if (xpath.isAttribute()) {
					proposalContent.append('@');
				}
				proposalContent.append(lastPathElementName);
				// The proposal cursor lands just after the inserted name, before postFix.
				int position = proposalContent.length();
				proposalContent.append(postFix);
				proposals.add(new ContentProposal(proposalContent.toString(), lastPathElementName, null, position));
			}
		}

		return proposals;
	}

	
	/**
	 * Splits the xpath at brackets, slashes and operators, then walks the steps from rootNode. A
	 * step that resolves to null leaves the walk at the previous node. The result is 'uri=prefix'
	 * pairs joined by commas in HashMap order, and a later step overwrites an earlier prefix for
	 * the same URI.
	 */
	public String getNamespaceBindings(MetadataTreeNode rootNode, String xpath) {

		Map<String, String> bindings = new HashMap<>();
		String currentExpression = "";
		List<String> expressions = new ArrayList<>();
		for (int i = xpath.length() - 1; i >= 0; i--) {
			Character element = xpath.charAt(i);

			String operator = isOperator(xpath, i);

			if (element == '[' || element == ']' || element == '/' || operator != null) {
				if (!currentExpression.isEmpty()) {
					expressions.add(currentExpression);
				}
				currentExpression = "";
			} else {
				currentExpression = element + currentExpression;
			}

			if (operator != null) {
				// Skips the operator's remaining characters, so ' and' is consumed as one
				// separator.
				i -= operator.length() - 1;
			}
		}
		expressions.add(currentExpression);

		MetadataTreeNode parentNode = rootNode;
		while (expressions.size() >= 1) {
			String expression = expressions.remove(expressions.size() - 1);
			MetadataTreeNode metadataTreeNode = evaluate(parentNode, expression);
			if (metadataTreeNode != null) {
				parentNode = metadataTreeNode;
				if (metadataTreeNode.getXpath().getName() != null) {
					String namespaceURI = parentNode.getXpath().getName().getNamespaceURI();
					bindings.put(namespaceURI, parentNode.getXpath().getPrefix());
				}
			}
		}

		String nameSpaceBinding = "";
		for (Map.Entry<String, String> binding : bindings.entrySet()) {
			if (!nameSpaceBinding.isEmpty()) {
				nameSpaceBinding += ",";
			}
			nameSpaceBinding += binding.getKey() + "=" + binding.getValue();
		}
		return nameSpaceBinding;
	}

	/**
	 * Returns the first operator in list order that ends exactly at index i, compared in lower
	 * case so that ' AND' matches ' and'. Returns null when none does.
	 */
	public static String isOperator(String expression, int i) {
		for (String operator : operators) {
			if (expression.substring(0, i + 1).toLowerCase().endsWith(operator)) {
				return operator;
			}
		}
		return null;
	}
	/**
	 * Matches on the last path element name. If several root nodes match, the last one wins; if
	 * none does, the result is null.
	 */
	public MetadataTreeNode searchRootNode(String element) {
		MetadataTreeNode currentNode = null;
		for (MetadataTreeNode metadataTreeNode : rootXPathProvider.getRootNode()) {
			if (metadataTreeNode.getXpath().getLastPathElementName().equals(element)) {
				currentNode = metadataTreeNode;
			}
		}
		return currentNode;
	}

	public void setRootNode(MetadataTreeNode rootNode) {
		this.rootNode = rootNode;
	}

	public MetadataTreeNode getRootNode() {
		return rootNode;
	}

}
