/*
 * Single named value in a template variable that holds several values, with a no-args and a
 * one-argument constructor.
 */
package su.obvaza.loyalty.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Элемент множественного значения переменной шаблона.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MultiItem {
    private String name;
}
