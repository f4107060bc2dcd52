package su.obvaza.loyalty.service.xml.parser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.python.core.PyException;
import org.python.core.PySyntaxError;

import lombok.extern.slf4j.Slf4j;
import su.obvaza.loyalty.domain.template.ConditionTypeLM;
import su.obvaza.loyalty.domain.xml.TreeNode;
import su.obvaza.loyalty.domain.xml.TreeRootNode;
import su.obvaza.loyalty.service.impl.parser.AstParser;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.ConstructorTreeProcessor;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.TreeException;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.impl.ConstructorTreeDAO;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.impl.ConstructorTreeFileDAO;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.impl.ConstructorTreeProcessorImpl;

/**
 * The tree of objects, fields and functions of the chosen descriptions together with the parser
 * of expressions, to tell which of them an expression uses.
 */
@Slf4j
public class SyntaxTree {

    /**
     * Branch of the fields of the check as a document; they give the CHECK type as well.
     */
    private static final String DOCUMENT_TAG = "document";

    private final ConstructorTreeProcessor processor;
    private final TreeRootNode tree;
    private final AstParser astParser;

    private SyntaxTree(ConstructorTreeProcessor processor, TreeRootNode tree, AstParser astParser) {
        this.processor = processor;
        this.tree = tree;
        this.astParser = astParser;
    }

    /**
     * Reads the descriptions and starts the parser; a missing description or a parser that does
     * not start is an IllegalStateException.
     */
    public static SyntaxTree createFromResources(SyntaxResources... resources) {
        try {
            List<ConstructorTreeDAO> trees = new ArrayList<>();
            for (SyntaxResources resource : resources) {
                // Each resource is read right here; a missing stream fails with TreeException,
                // which is rethrown below.
                trees.add(new ConstructorTreeFileDAO(resource.getStream()));
            }
            ConstructorTreeProcessor processor = new ConstructorTreeProcessorImpl(trees);
            // The merged tree is built once and kept; AstParser's constructor is what can raise
            // URISyntaxException.
            return new SyntaxTree(processor, processor.getTree(), new AstParser());
        } catch (TreeException | URISyntaxException e) {
            throw new IllegalStateException("Ошибка создания синтаксического дерева", e);
        }
    }

    /**
     * Types of the tree nodes the expression uses, in the order CARD, COUPON, POSITION, CHECK; a
     * field of the document counts as CHECK. Empty when the expression does not parse.
     */
    public Optional<List<ConditionTypeLM>> defineAllUsedTypes(String expression) {
        Optional<List<TreeNode>> chains = parse(expression);
        if (!chains.isPresent()) {
            return Optional.empty();
        }
        // EnumSet drops duplicates and iterates in enum declaration order, which gives the order
        // of the result.
        Set<ConditionTypeLM> types = EnumSet.noneOf(ConditionTypeLM.class);
        for (TreeNode chain : chains.get()) {
            for (TreeNode node : processor.searchTreeNode(tree, chain)) {
                for (ConditionTypeLM type : ConditionTypeLM.values()) {
                    // Type names are lowercased and compared with branch tags, e.g. CARD with tag
                    // "card".
                    if (processor.filterByTag(node, type.name().toLowerCase(Locale.ROOT))
                            || (type == ConditionTypeLM.CHECK && processor.filterByTag(node, DOCUMENT_TAG))) {
                        types.add(type);
                    }
                }
            }
        }
        // Present but empty when the expression parses but uses no node of the tree.
        return Optional.of(new ArrayList<>(types));
    }

    /**
     * Whether the expression uses a tree node with this name (ignoring case) at any level of a
     * chain, e.g. printmode in check['printmode']. False when the expression does not parse.
     */
    public boolean isExistNodeByName(String expression, String nodeName) {
        for (TreeNode chain : parse(expression).orElse(new ArrayList<>())) {
            // Walks up the chain, so a name at any level counts, not only the last field.
            for (TreeNode node = chain; node != null; node = node.getParent()) {
                // The node must also exist in the tree under the same full name, so a chain that
                // only shares the name does not count.
                if (nodeName.equalsIgnoreCase(node.getName()) && !processor.searchTreeNode(tree, node).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * PySyntaxError is caught before its superclass PyException; syntax errors log a warning,
     * other failures an error with the stack trace, and both return empty.
     */
    private Optional<List<TreeNode>> parse(String expression) {
        try {
            return Optional.of(astParser.parse(expression));
        } catch (PySyntaxError e) {
            log.warn("Syntax error in expression {}: {}", expression, astParser.parseSyntaxException(e).getMessage());
        } catch (PyException e) {
            log.error("Expression {} was not parsed", expression, e);
        }
        return Optional.empty();
    }
}
