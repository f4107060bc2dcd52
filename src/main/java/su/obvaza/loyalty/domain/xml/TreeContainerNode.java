package su.obvaza.loyalty.domain.xml;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A tree node with child nodes, kept in the order they were added.
 */
@Getter
public class TreeContainerNode extends TreeNode {

    /**
     * The getter returns this list itself, so callers can change the children directly.
     */
    private final List<TreeNode> nodes = new ArrayList<>();

    public TreeContainerNode(String name, String caption, String tag) {
        super(name, caption, tag);
    }

    /**
     * Appends the child; its parent link is set by the caller.
     */
    public void addNode(TreeNode node) {
        // Neither null nor a node that is already here is rejected, so the same node can be added
        // twice.
        nodes.add(node);
    }
}
