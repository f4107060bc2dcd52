/*
 * Loyalty exception for failed REST calls; each constructor passes both texts up, so creating one
 * also records the Russian message.
 */
package su.obvaza.loyalty.service.exeptions;

public class RestMethodCallException extends LoyaltyException {

	public RestMethodCallException(String messageEn, String messageRu) {
		super(messageEn, messageRu);
	}
	
	public RestMethodCallException(String messageEn, String messageRu, Throwable cause) {
		super(messageEn, messageRu, cause);
	}
}
