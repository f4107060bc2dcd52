package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Счётчик акции, ожидающий выгрузки на сервер счётчиков (Retrofit: поля - имена JSON).
 */
@Document(collection = "counterToUnload")
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CounterToUnload {
    /** Идентификатор счётчика ({@link Counter#getId()}). */
    @Id
    private String id;
    /**
     * Field names must match the JSON names of the counter server, so renaming one breaks the
     * exchange.
     */
    private String counterName;
}
