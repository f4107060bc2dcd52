/*
 * Declares a single boolean check of whether the server is reachable.
 */
package su.obvaza.loyalty.service;

public interface IServerAccessibilityChecker {

     boolean isAccessServer();
}
