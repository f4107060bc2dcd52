/*
 * Holds the description of the last unload and an error flag; haveErrors is false after the
 * no-argument constructor.
 */
package su.obvaza.loyalty.domain.utils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Состояние последней выгрузки системы лояльности.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UnloadStatus {
    private String description;
    private boolean haveErrors;
}
