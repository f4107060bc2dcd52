package su.obvaza.loyalty.domain.xml;

import lombok.Getter;
import lombok.Setter;

/**
 * A node of the constructor tree: an object, a field or a function of the condition language.
 * The tag is the branch of the description the node comes from (document, check, position, card,
 * coupon); nodes built from a parsed expression have an empty tag.
 */
@Getter
@Setter
public abstract class TreeNode {

    private String name;
    private String caption;
    private String tag;
    /**
     * Not set by the constructor; stays null until setParent is called, also for the root.
     */
    private TreeNode parent;

    protected TreeNode(String name, String caption, String tag) {
        this.name = name;
        this.caption = caption;
        this.tag = tag;
    }
}
