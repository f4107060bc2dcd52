package su.obvaza.loyalty.domain.xml;

/**
 * The nameless root of a constructor tree; its children are the top-level objects and functions.
 */
public class TreeRootNode extends TreeContainerNode {

    public TreeRootNode() {
        // All three fields are empty strings, not null.
        super("", "", "");
    }
}
