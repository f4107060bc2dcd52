package su.obvaza.loyalty.service.misc.xml.constructor.dao.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import su.obvaza.loyalty.domain.xml.TreeContainerNode;
import su.obvaza.loyalty.domain.xml.TreeRootNode;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.TreeException;

/**
 * Reads a tree description from XML:
 * <pre>
 * &lt;tree&gt;
 *     &lt;check&gt;
 *         &lt;node name="check" caption="Чек"&gt;
 *             &lt;node name="sumb" caption="Сумма чека"/&gt;
 *         &lt;/node&gt;
 *     &lt;/check&gt;
 * &lt;/tree&gt;
 * </pre>
 * Each child element of the root is a branch (document, check, position, card, coupon) whose name
 * becomes the tag of every node inside it. The file is read once, in the constructor.
 */
public class ConstructorTreeFileDAO implements ConstructorTreeDAO {

    private static final String NODE = "node";
    private static final String NAME = "name";
    private static final String CAPTION = "caption";

    private final TreeRootNode tree;

    public ConstructorTreeFileDAO(Supplier<InputStream> source) throws TreeException {
        // try-with-resources closes the stream even when parsing fails; a null stream is reported
        // as a missing description.
        try (InputStream stream = source.get()) {
            if (stream == null) {
                throw new TreeException("Не найдено описание дерева");
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejects any DOCTYPE, so the file cannot declare entities or pull in external ones.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(stream);
            tree = new TreeRootNode();
            // Only element children of the root are branches; text and comments between them are
            // skipped.
            for (Element branch : children(document.getDocumentElement(), null)) {
                // The branch's tag name becomes the tag of all nodes inside it, e.g. every node
                // under check gets tag "check".
                readNodes(branch, tree, branch.getTagName());
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new TreeException("Ошибка чтения описания дерева", e);
        }
    }

    @Override
    public TreeRootNode getTree() {
        return tree;
    }

    private static void readNodes(Element element, TreeContainerNode parent, String tag) {
        for (Element child : children(element, NODE)) {
            // getAttribute gives an empty string, not null, when name or caption is absent.
            TreeContainerNode node = new TreeContainerNode(child.getAttribute(NAME), child.getAttribute(CAPTION), tag);
            node.setParent(parent);
            parent.addNode(node);
            readNodes(child, node, tag);
        }
    }

    /**
     * Child elements with the given name, or all child elements when the name is null.
     */
    private static List<Element> children(Element element, String name) {
        List<Element> result = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Compares getNodeName, the plain tag name; namespaces are not considered.
            if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(child.getNodeName()))) {
                result.add((Element) child);
            }
        }
        return result;
    }
}
