package su.obvaza.loyalty.service.misc.xml.constructor.dao.impl;

import su.obvaza.loyalty.domain.xml.TreeRootNode;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.TreeException;

/**
 * One description of the constructor tree.
 */
public interface ConstructorTreeDAO {

    /**
     * May return the same instance on each call; ConstructorTreeProcessorImpl copies it rather
     * than changing it.
     */
    TreeRootNode getTree() throws TreeException;
}
