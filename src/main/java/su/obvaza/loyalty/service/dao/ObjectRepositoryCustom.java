/*
 * Empty interface typed by entity and Serializable id, which ObjectRepositoryImpl implements.
 */
package su.obvaza.loyalty.service.dao;

import java.io.Serializable;

public interface ObjectRepositoryCustom<T, I extends Serializable> {
}
