package su.obvaza.loyalty.domain.template;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Шаблон подарка: все поля - строки с макросами ${..}, разбираются после заполнения.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GiftTemplate {
    /**
     * All fields are macro strings, even flags and counts; parse them only after the macros are
     * filled in.
     */
    private String canCancel;
    private String catalogCode;
    private String minCount;
    private String count;
    private String asGoods;
}
