/*
 * Unchecked error that carries the English text as its message; every constructor also records the
 * Russian text through LoggerLoyaltyExceptionService, whether or not the exception is ever thrown.
 */
package su.obvaza.loyalty.service.exeptions;

public class LoyaltyException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public LoyaltyException(String messageEn, String messageRu) {
		super(messageEn);
		LoggerLoyaltyExceptionService.get().writeExeception(messageRu);
	}
	
	public LoyaltyException(String messageEn, String messageRu, Throwable cause) {
		super(messageEn, cause);
		LoggerLoyaltyExceptionService.get().writeExeception(messageRu);
	}

}
