package su.obvaza.loyalty.domain;

import lombok.Data;

/**
 * Подарок результата акции: товар каталога catalogCode.
 */
@Data
public class Gift {
    /** Можно ли отказаться от подарка. */
    private boolean canCancel;
    /**
     * Integer fields stay null when unset, unlike the boolean flags, which default to false.
     */
    private Integer catalogCode;
    /** Минимальное количество товара в чеке для получения подарка. */
    private Integer minCount;
    private Integer count;
    /** Выдавать подарок как товар. */
    private boolean asGoods;
}
