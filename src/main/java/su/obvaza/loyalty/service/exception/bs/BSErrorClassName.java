/*
 * Maps each of four card and account error kinds to a class-name string read through getName;
 * these strings lack the BS prefix of the exception classes.
 */
package su.obvaza.loyalty.service.exception.bs;

public enum BSErrorClassName {

    CARD_ALREADY_EXISTS_EXCEPTION("CardAlreadyExistsException"),
    CARD_NOT_FOUND_EXCEPTION("CardNotFoundException"),
    ACCOUNT_NOT_FOUND_EXCEPTION("AccountNotFoundException"),
    ACCOUNT_ALREADY_EXISTS_EXCEPTION("AccountAlreadyExistsException");

    /**
     * Assigned only by the constructor, so getName returns it unchanged.
     */
    private String name;

    BSErrorClassName(String errorClassName){
        this.name = errorClassName;
    }

    public String getName(){
        return name;

    }
}
