/*
 * Contract for loading a tree of TreeNode objects, optionally filtered by requirement strings, and
 * for searching it by name or by node, giving a node's full name and filtering by tag. Loading
 * declares TreeException.
 */
package su.obvaza.loyalty.service.misc.xml.constructor.dao;

import java.util.List;

import su.obvaza.loyalty.domain.xml.TreeNode;
import su.obvaza.loyalty.domain.xml.TreeRootNode;

public interface ConstructorTreeProcessor {

    TreeRootNode getTree() throws TreeException;

    TreeRootNode getTree(List<String> requirements) throws TreeException;

    void applyRequirements(TreeNode node, List<String> requirements);

    List<TreeNode> searchTreeNode(TreeRootNode tree, String nodeName);

    List<TreeNode> searchTreeNode(TreeRootNode tree, TreeNode node);

    String getFullNameOfNode(TreeNode node);

    Boolean filterByTag(TreeNode node, String tag);
}
