/*
 * Generic page of results: content holds the items of this page, number and size give the page
 * position and size, and the totals count over all pages.
 */
package su.obvaza.loyalty.domain.cards;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Страница результатов поиска (формат страницы Spring Data).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntitySearchResult<T> {
    private List<T> content;
    private long totalElements;
    private int totalPages;
    private int number;
    private int size;
}
