/*
 * Holds five text settings for a discount and its bonus rules, and converts them between plain
 * text and Base64 text through SystemBase64Utils. encode and decode each return a new instance and
 * leave this one unchanged. A null field other than secondDiscountSystem makes either method throw
 * NullPointerException.
 */
package su.obvaza.loyalty.service.impl.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Builder
@Data
public class EncodedDiscount {
    private String discountSystem;
    private String secondDiscountSystem;
    private String bonusEarnSystem;
    private String bonusLimitSystem;
    private String bonusPeriodicSystem;

    /**
     * Leaves secondDiscountSystem null; decode builds its result through this constructor.
     */
    public EncodedDiscount(String discountSystem, String bonusEarnSystem,
        String bonusLimitSystem, String bonusPeriodicSystem) {
        this.discountSystem = discountSystem;
        this.bonusEarnSystem = bonusEarnSystem;
        this.bonusLimitSystem = bonusLimitSystem;
        this.bonusPeriodicSystem = bonusPeriodicSystem;
    }


    /**
     * Each string is turned into bytes with the platform default charset before encoding.
     */
    public EncodedDiscount encode() {
        EncodedDiscountBuilder builder = EncodedDiscount.builder()
            .discountSystem(
                SystemBase64Utils.encodeSystem(discountSystem.getBytes()))
            .bonusEarnSystem(
                SystemBase64Utils.encodeSystem(bonusEarnSystem.getBytes()))
            .bonusLimitSystem(
                SystemBase64Utils.encodeSystem(bonusLimitSystem.getBytes()))
            .bonusPeriodicSystem(
                SystemBase64Utils.encodeSystem(bonusPeriodicSystem.getBytes()));
        // A null or empty second value stays null in the encoded copy instead of becoming an
        // encoded empty string.
        if (StringUtils.isNotEmpty(secondDiscountSystem)) {
            builder.secondDiscountSystem(
                SystemBase64Utils.encodeSystem(secondDiscountSystem.getBytes()));
        }
        return builder.build();
    }

    /**
     * Only four fields are decoded, so the returned copy never carries secondDiscountSystem, even
     * when this instance has one.
     */
    public EncodedDiscount decode() {
        return new EncodedDiscount(
            SystemBase64Utils.decodeSystem(discountSystem.getBytes()),
            SystemBase64Utils.decodeSystem(bonusEarnSystem.getBytes()),
            SystemBase64Utils.decodeSystem(bonusLimitSystem.getBytes()),
            SystemBase64Utils.decodeSystem(bonusPeriodicSystem.getBytes()));
    }

}
