package su.obvaza.loyalty.service.impl.rest.api.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sales document sent to the receipt renderer; the field names are the JSON names.
 */
@Data
@NoArgsConstructor
public class CashDocumentDto {
    /**
     * Primitive ints: an unset number is sent as 0 rather than null.
     */
    private int docNum;
    private String timeBeg;
    private String timeEnd;
    private BigDecimal docSum;
    private int docType;
    private String identifier;
    private List<InventPositionDto> inventPositions;
}
