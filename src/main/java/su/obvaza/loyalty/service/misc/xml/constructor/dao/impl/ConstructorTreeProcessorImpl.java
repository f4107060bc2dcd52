package su.obvaza.loyalty.service.misc.xml.constructor.dao.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import su.obvaza.loyalty.domain.xml.TreeContainerNode;
import su.obvaza.loyalty.domain.xml.TreeNode;
import su.obvaza.loyalty.domain.xml.TreeRootNode;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.ConstructorTreeProcessor;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.TreeException;

/**
 * Merges the trees of several descriptions into one and searches it. Full names are the names
 * from the top-level node down to the node joined with dots (check.sumb, cf.hasInventOptions);
 * nameless nodes (the roots) are skipped.
 */
public class ConstructorTreeProcessorImpl implements ConstructorTreeProcessor {

    private final List<ConstructorTreeDAO> trees;

    public ConstructorTreeProcessorImpl(List<ConstructorTreeDAO> trees) {
        this.trees = trees;
    }

    /**
     * A new tree holding copies of all descriptions, so the descriptions themselves are never
     * changed. Nodes with the same name and tag are merged into one.
     */
    @Override
    public TreeRootNode getTree() throws TreeException {
        TreeRootNode root = new TreeRootNode();
        for (ConstructorTreeDAO dao : trees) {
            // A null entry fails the whole merge rather than giving a partial tree.
            if (dao == null) {
                throw new TreeException("Описание дерева не загружено");
            }
            // Only the children of each description's root are merged, so all descriptions end up
            // under one new root.
            for (TreeNode node : dao.getTree().getNodes()) {
                merge(root, node);
            }
        }
        return root;
    }

    @Override
    public TreeRootNode getTree(List<String> requirements) throws TreeException {
        TreeRootNode root = getTree();
        applyRequirements(root, requirements);
        return root;
    }

    /**
     * Leaves only the nodes whose tag is one of the requirements; an empty list keeps everything.
     */
    @Override
    public void applyRequirements(TreeNode node, List<String> requirements) {
        if (requirements == null || requirements.isEmpty() || !(node instanceof TreeContainerNode)) {
            return;
        }
        // Removal goes through the iterator, so children can be dropped while the live list is
        // walked.
        Iterator<TreeNode> it = ((TreeContainerNode) node).getNodes().iterator();
        while (it.hasNext()) {
            TreeNode child = it.next();
            // A kept node is filtered further down; a removed node takes its whole subtree with
            // it.
            if (requirements.stream().anyMatch(tag -> filterByTag(child, tag))) {
                applyRequirements(child, requirements);
            } else {
                it.remove();
            }
        }
    }

    /**
     * All nodes of the tree with this name, ignoring case; empty when there is no tree.
     */
    @Override
    public List<TreeNode> searchTreeNode(TreeRootNode tree, String nodeName) {
        List<TreeNode> found = new ArrayList<>();
        if (tree != null) {
            // The root is tested too; matching ignores case, e.g. "SUMB" finds sumb.
            collect(tree, node -> node.getName().equalsIgnoreCase(nodeName), found);
        }
        return found;
    }

    /**
     * All nodes of the tree with the same full name as the node, ignoring case.
     */
    @Override
    public List<TreeNode> searchTreeNode(TreeRootNode tree, TreeNode node) {
        String fullName = getFullNameOfNode(node);
        List<TreeNode> found = new ArrayList<>();
        // Narrows by short name first, then by full name, so sumb under check is not confused with
        // sumb under another parent.
        for (TreeNode candidate : searchTreeNode(tree, node.getName())) {
            if (getFullNameOfNode(candidate).equalsIgnoreCase(fullName)) {
                found.add(candidate);
            }
        }
        return found;
    }

    @Override
    public String getFullNameOfNode(TreeNode node) {
        StringBuilder fullName = new StringBuilder();
        for (TreeNode current = node; current != null; current = current.getParent()) {
            if (current.getName() == null || current.getName().isEmpty()) {
                continue;
            }
            if (fullName.length() > 0) {
                // Built from the leaf upward, so each name is prepended: first sumb, then
                // check.sumb.
                fullName.insert(0, '.');
            }
            fullName.insert(0, current.getName());
        }
        return fullName.toString();
    }

    @Override
    public Boolean filterByTag(TreeNode node, String tag) {
        // Ignores case; a null tag, or a node whose tag is null, never matches.
        return tag != null && tag.equalsIgnoreCase(node.getTag());
    }

    private static void merge(TreeContainerNode parent, TreeNode node) {
        TreeContainerNode target = null;
        for (TreeNode existing : parent.getNodes()) {
            // Matched by name and tag, so the same name in two branches stays two separate nodes.
            if (existing instanceof TreeContainerNode && existing.getName().equals(node.getName())
                    && Objects.equals(existing.getTag(), node.getTag())) {
                target = (TreeContainerNode) existing;
                break;
            }
        }
        if (target == null) {
            // The copy keeps the caption of the first description that has the node; later ones do
            // not change it.
            target = new TreeContainerNode(node.getName(), node.getCaption(), node.getTag());
            target.setParent(parent);
            parent.addNode(target);
        }
        // A node that is not a container still becomes an empty container in the merged tree.
        if (node instanceof TreeContainerNode) {
            for (TreeNode child : ((TreeContainerNode) node).getNodes()) {
                merge(target, child);
            }
        }
    }

    private static void collect(TreeNode node, Predicate<TreeNode> filter, List<TreeNode> found) {
        if (filter.test(node)) {
            found.add(node);
        }
        if (node instanceof TreeContainerNode) {
            for (TreeNode child : ((TreeContainerNode) node).getNodes()) {
                collect(child, filter, found);
            }
        }
    }
}
