/*
 * Builds a Russian-language audit text describing an adapter's creation or edit.
 * buildActionMessage casts the previous and new VOEntity to VOAdapter. With no previous object it
 * lists every field of the new adapter. Otherwise it appends one sentence per changed field: name,
 * activity flag, template and actual variables. Private static helpers decide whether the template
 * or variables changed and render each field, substituting the placeholder "не задано" for nulls.
 * No state is kept between calls.
 */
package su.obvaza.loyalty.service.impl.delivery;

import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.delivery.domain.spec.VOEntity;
import su.obvaza.delivery.domain.vo.gateway.VOAdapter;

public class AdapterLoggingHelperServiceImpl extends BaseDeliveryLoggingHelperServiceImpl implements AdapterLoggingHelperService {
    private static final Logger log = LoggerFactory.getLogger(AdapterLoggingHelperServiceImpl.class);

    /**
     * Only template ids are compared, so a template renamed under the same id counts as unchanged.
     * A null adapter and a null template both give a null id. For example, old with no template
     * and new with a template whose id is null gives false.
     */
    private static boolean isTemplateAdapterChanged(VOAdapter oldAdapter, VOAdapter newAdapter) {

        Long oldId = oldAdapter != null && oldAdapter.getTemplateAdapter() != null ? oldAdapter.getTemplateAdapter().getId() : null;
        Long newId = newAdapter != null && newAdapter.getTemplateAdapter() != null ? newAdapter.getTemplateAdapter().getId() : null;

        return !Objects.equals(oldId, newId);
    }

    /**
     * Returns true when exactly one adapter is null and false when both are. Null and empty
     * variable lists count alike. When both lists are non-empty they are compared as multisets:
     * order is ignored, duplicate counts matter, and elements are matched by their equals.
     */
    private static boolean isAdapterVariablesChanged(VOAdapter oldAdapter, VOAdapter newAdapter) {

        if ((oldAdapter != null && newAdapter == null) || (oldAdapter == null && newAdapter != null)) {
            return true;
        }
        if (oldAdapter == null) {
            return false;
        }

        boolean oldVarsEmpty = CollectionUtils.isEmpty(oldAdapter.getActualVariables());
        boolean newVarsEmpty = CollectionUtils.isEmpty(newAdapter.getActualVariables());

        if ((oldVarsEmpty && !newVarsEmpty) || (!oldVarsEmpty && newVarsEmpty)) {
            return true;
        }
        if (oldVarsEmpty) {
            return false;
        }
        return !CollectionUtils.isEqualCollection(oldAdapter.getActualVariables(), newAdapter.getActualVariables());
    }

    @Override
    public String buildActionMessage(VOEntity oldObj, VOEntity newObj) {
        if (newObj == null) {
            String res = "Object for audit is null";
            log.debug("{}", res);
            return res;
        }

        VOAdapter oldAdapter = (VOAdapter) oldObj;
        VOAdapter newAdapter = (VOAdapter) newObj;

        StringBuilder messageBuilder = new StringBuilder();

        // A non-null old adapter means an edit; a null one means a creation.
        if (oldAdapter != null) {
            messageBuilder.append("Адаптер отредактирован. ");
            // The id is always taken from the new adapter.
            messageBuilder.append(String.format("Идентификатор Адаптера \"%s\". ", newAdapter.getId() != null ? newAdapter.getId() : "не задано"));

            if (!Objects.equals(oldAdapter.getName(), newAdapter.getName())) {
                messageBuilder.append(String.format("Прежнее название: \"%s\". Новое название \"%s\". ",
                        oldAdapter.getName() != null ? oldAdapter.getName() : "не задано",
                        newAdapter.getName() != null ? newAdapter.getName() : "не задано"));
            }

            if (!Objects.equals(oldAdapter.getActive(), newAdapter.getActive())) {
                messageBuilder.append(String.format("Изменилась активность адаптера: Было \"%s\". Стало \"%s\". ",
                        getAdapterActivity(oldAdapter), getAdapterActivity(newAdapter)));
            }

            if (isTemplateAdapterChanged(oldAdapter, newAdapter)) {
                messageBuilder.append(String.format("Изменился шаблон адаптера: Было: %s. Стало %s.",
                        getAdapterTemplate(oldAdapter), getAdapterTemplate(newAdapter)));
            }

            // The remove-all case is tested first, so its short message replaces the before/after
            // listing. Other differences fall to isAdapterVariablesChanged; for example, old empty
            // and new [x] is reported with both lists.
            if (CollectionUtils.isNotEmpty(oldAdapter.getActualVariables()) && CollectionUtils.isEmpty(newAdapter.getActualVariables())) {
                messageBuilder.append("Все переменные были удалены. ");
            } else if (isAdapterVariablesChanged(oldAdapter, newAdapter)) {
                messageBuilder.append(String.format("Изменились переменные адаптера: Было: %s. Стало %s.",
                        getAdapterVariables(oldAdapter), getAdapterVariables(newAdapter)));
            }

        } else {
            messageBuilder.append(String.format("Создан новый адаптер. Идентификатор \"%s\". ",
                    newAdapter.getId() != null ? newAdapter.getId() : "не задано"));

            messageBuilder.append(String.format("Название \"%s\". ", newAdapter.getName() != null ? newAdapter.getName() : "не задано"));

            messageBuilder.append(String.format("Активный \"%s\". ", getAdapterActivity(newAdapter)));

            messageBuilder.append(String.format("Шаблон адаптера: \"%s\". ", getAdapterTemplate(newAdapter)));

            messageBuilder.append(String.format("Переменные: \"%s\". ", getAdapterVariables(newAdapter)));

        }

        return messageBuilder.toString();
    }

    /**
     * Each variable is rendered as an id/value pair, joined with ", ". A null element renders as
     * the placeholder, and a null or empty list gives just the placeholder.
     */
    private static String getAdapterVariables(VOAdapter adapter) {
        StringBuilder stringBuilder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(adapter.getActualVariables())) {
            stringBuilder.append(
                    adapter.getActualVariables().stream().map(variable -> {
                        if (variable != null) {
                            return String.format("идентификатор \"%s\", значение \"%s\"",
                                    variable.getId() != null ? variable.getId() : "не задано",
                                    variable.getValue() != null ? variable.getValue() : "не задано");
                        }
                        return "не задано";
                    }).collect(Collectors.joining(", ")));
        } else {
            stringBuilder.append("не задано");
        }

        return stringBuilder.toString();
    }

    private static String getAdapterActivity(VOAdapter adapter) {
        // Three-way result: null gives "не задано", true gives "да" and false gives "нет".
        return adapter.getActive() == null ? "не задано" : adapter.getActive() ? "да" : "нет";
    }

    /**
     * The template is shown by id and name, with a placeholder for whichever is null. A missing
     * template gives the placeholder followed by ". ".
     */
    private static String getAdapterTemplate(VOAdapter adapter) {
        StringBuilder stringBuilder = new StringBuilder();
        if (adapter.getTemplateAdapter() != null) {
            stringBuilder.append(String.format("идентификатор \"%s\", название \"%s\"",
                    adapter.getTemplateAdapter().getId() != null ? adapter.getTemplateAdapter().getId() : "не задано",
                    adapter.getTemplateAdapter().getName() != null ? adapter.getTemplateAdapter().getName() : "не задано"));

        } else {
            stringBuilder.append("не задано. ");
        }

        return stringBuilder.toString();
    }
}
