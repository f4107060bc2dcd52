/*
 * Receipt to render: identifier, total sum and its positions. Unknown JSON properties are ignored
 * on reading, and positions stay null when absent from the input.
 */
package su.obvaza.loyalty.domain.vpos;

import java.math.BigDecimal;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Чек для отрисовки (конвертируется в CashDocumentDto).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Check {
    private String identifier;
    private BigDecimal sum;
    private List<Position> positions;
}
