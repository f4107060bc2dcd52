/*
 * Builds a Russian-language audit message describing how a delivery was created or edited.
 * buildActionMessage is the entry point. When an old delivery is given, it compares the two field
 * by field and appends one sentence per difference, relying on the static change detectors for
 * adapter, variables and contents and on the static formatters that render those parts. Without an
 * old delivery it lists every field of the new one. Any missing value is rendered as the
 * placeholder "не задано", and no state is kept between calls.
 */
package su.obvaza.loyalty.service.impl.delivery;

import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;

import su.obvaza.delivery.domain.spec.VOEntity;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;

@Slf4j
public class DeliveryLoggingHelperServiceImpl extends BaseDeliveryLoggingHelperServiceImpl implements DeliveryLoggingHelperService {

    /**
     * Compares only adapter ids, so an adapter whose name changed but whose id stayed the same is
     * not reported. A null delivery or a null adapter yields a null id, so two null adapters count
     * as unchanged.
     */
    private static boolean isAdapterChanged(VODelivery oldDelivery, VODelivery newDelivery) {
        Long oldId = (oldDelivery != null && oldDelivery.getAdapter() != null) ? oldDelivery.getAdapter().getId() : null;
        Long newId = (newDelivery != null && newDelivery.getAdapter() != null) ? newDelivery.getAdapter().getId() : null;

        return !Objects.equals(oldId, newId);
    }

    private static boolean isAdapterVariablesChanged(VODelivery oldDelivery, VODelivery newDelivery) {

        // Exactly one null delivery counts as a change. Both null falls through to the next check
        // and counts as unchanged, which also guarantees that both are non-null below.
        if ((oldDelivery != null && newDelivery == null) || (oldDelivery == null && newDelivery != null)) {
            return true;
        }
        if (oldDelivery == null) {
            return false;
        }

        // CollectionUtils.isEmpty treats null and an empty list alike, so a null list and an empty
        // list never register as a change.
        boolean oldVarsEmpty = CollectionUtils.isEmpty(oldDelivery.getDeliveryActualVariables());
        boolean newVarsEmpty = CollectionUtils.isEmpty(newDelivery.getDeliveryActualVariables());

        if ((oldVarsEmpty && !newVarsEmpty) || (!oldVarsEmpty && newVarsEmpty)) {
            return true;
        }
        if (oldVarsEmpty) {
            return false;
        }

        // isEqualCollection ignores order but counts duplicates. For example, old [a, b] against
        // new [b, a] is unchanged, while old [a, a] against new [a] is changed. Elements are
        // compared with their own equals.
        return !CollectionUtils.isEqualCollection(oldDelivery.getDeliveryActualVariables(), newDelivery.getDeliveryActualVariables());
    }

    /**
     * Follows the same null, then emptiness, then order-insensitive multiset comparison as
     * isAdapterVariablesChanged, but applied to the contents list.
     */
    private static boolean isContentsChanged(VODelivery oldDelivery, VODelivery newDelivery) {

        if ((oldDelivery != null && newDelivery == null) || (oldDelivery == null && newDelivery != null)) {
            return true;
        }
        if (oldDelivery == null) {
            return false;
        }

        boolean oldContentsEmpty = CollectionUtils.isEmpty(oldDelivery.getContents());
        boolean newContentsEmpty = CollectionUtils.isEmpty(newDelivery.getContents());

        if ((oldContentsEmpty && !newContentsEmpty) || (!oldContentsEmpty && newContentsEmpty)) {
            return true;
        }

        if (oldContentsEmpty) {
            return false;
        }

        return !CollectionUtils.isEqualCollection(oldDelivery.getContents(), newDelivery.getContents());
    }

    /**
     * Returns a fixed notice instead of a message when newObj is null, so callers always receive a
     * non-null string. Both arguments are cast to VODelivery, so passing another VOEntity type
     * throws ClassCastException.
     */
    @Override
    public String buildActionMessage(VOEntity oldObj, VOEntity newObj) {
        if (newObj == null) {
            String res = "Object for audit is null";
            log.debug("{}", res);
            return res;
        }

        VODelivery oldDelivery = (VODelivery) oldObj;
        VODelivery newDelivery = (VODelivery) newObj;

        StringBuilder messageBuilder = new StringBuilder();

        // A non-null old object selects the edit branch, and a null old object selects the
        // creation branch.
        if (oldDelivery != null) { // обновление рассылки
            messageBuilder.append("Рассылка отредактирована. ");
            messageBuilder.append(String.format("Идентификатор \"%s\". ", newDelivery.getId() != null ? newDelivery.getId() : "не задано"));

            // The comparison uses getName, while the message prints getDeliveryName for both the
            // old and new values.
            if (!Objects.equals(oldDelivery.getName(), newDelivery.getName())) {
                messageBuilder.append(String.format("Прежнее название: \"%s\". Новое название \"%s\". ",
                        (oldDelivery.getDeliveryName() != null ? oldDelivery.getDeliveryName() : "не задано"),
                        (newDelivery.getDeliveryName() != null ? newDelivery.getDeliveryName() : "не задано")));
            }

            // The type sentence is appended on every edit, whether or not the type changed, and it
            // always shows the old delivery's type.
            messageBuilder.append(String.format("Тип рассылки \"%s\". ",
                    (oldDelivery.getDeliveryType() != null && oldDelivery.getDeliveryType().getName() != null ? oldDelivery.getDeliveryType().getName() : "не задано")));

            // A change of state is reported with the new delivery's name. The short value of each
            // state is printed, or the placeholder when the state or its short value is null.
            if (!Objects.equals(oldDelivery.getDeliveryState(), newDelivery.getDeliveryState())) {
                messageBuilder.append(String.format("Рассылка \"%s\" переведена из статуса \"%s\" в статус \"%s\". ",
                        newDelivery.getDeliveryName(),
                        (((oldDelivery.getDeliveryState() != null) && (oldDelivery.getDeliveryState().getShortValue() != null)) ? oldDelivery.getDeliveryState().getShortValue() : "не задано"),
                        (((newDelivery.getDeliveryState() != null) && (newDelivery.getDeliveryState().getShortValue() != null)) ? newDelivery.getDeliveryState().getShortValue() : "не задано")));
            }

            // Both dates are formatted as day, month and four-digit year separated by dots, and
            // the formatter is rebuilt on each call. A null date prints the placeholder.
            if (!Objects.equals(oldDelivery.getBeginDate(), newDelivery.getBeginDate())) {
                messageBuilder.append(String.format("Изменилась дата начала рассылки: Было \"%s\" Стало \"%s\". ",
                        (oldDelivery.getBeginDate() != null ? oldDelivery.getBeginDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "не задано"),
                        (newDelivery.getBeginDate() != null ? newDelivery.getBeginDate().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "не задано")));
            }

            if (!Objects.equals(oldDelivery.getCronExpression(), newDelivery.getCronExpression())) {
                messageBuilder.append(String.format("Изменилось расписание проверки данных клиентов: Было \"%s\" Стало \"%s\". ",
                        (oldDelivery.getCronExpression() != null ? oldDelivery.getCronExpression() : "не задано"),
                        (newDelivery.getCronExpression() != null ? newDelivery.getCronExpression() : "не задано")));

            }

            // getDeliveryAdapter is safe to call on both deliveries here because neither is null
            // inside this branch.
            if (isAdapterChanged(oldDelivery, newDelivery)) {
                messageBuilder.append(String.format("Изменился  адаптер рассылки: Было: %s. Стало %s.", getDeliveryAdapter(oldDelivery), getDeliveryAdapter(newDelivery)));
            }

            // Clearing a non-empty list gets a short "all deleted" sentence instead of a
            // before-and-after dump. Every other difference, including an empty list becoming
            // filled, goes through the detector.
            if (CollectionUtils.isNotEmpty(oldDelivery.getDeliveryActualVariables()) && CollectionUtils.isEmpty(newDelivery.getDeliveryActualVariables())) {
                messageBuilder.append("Все переменные были удалены. ");
            } else if (isAdapterVariablesChanged(oldDelivery, newDelivery)) {
                messageBuilder.append(String.format("Изменились переменные рассылки: Было: %s. Стало %s.", getDeliveryVariables(oldDelivery), getDeliveryVariables(newDelivery)));
            }


            // Uses the same special case for fully removed contents as for variables, and
            // otherwise falls back to a full before-and-after listing.
            if (CollectionUtils.isNotEmpty(oldDelivery.getContents()) && CollectionUtils.isEmpty(newDelivery.getContents())) {
                messageBuilder.append("Все контенты были удалены. ");
            } else if (isContentsChanged(oldDelivery, newDelivery)) {
                messageBuilder.append(String.format("Изменились контенты рассылки: Было: %s. Стало %s.", getDeliveryContents(oldDelivery), getDeliveryContents(newDelivery)));
            }

        } else { // создание новой рассылки
            // The creation message lists every field unconditionally, substituting the placeholder
            // for each missing value so the message keeps the same sentence layout.
            messageBuilder.append(String.format("Создана новая рассылка. Идентификатор \"%s\". ", newDelivery.getId() != null ? newDelivery.getId() : "не задано"));
            messageBuilder.append(String.format("Название \"%s\". ", newDelivery.getDeliveryName() != null ? newDelivery.getDeliveryName() : "не задано"));
            messageBuilder.append(String.format("Тип рассылки \"%s\". ", newDelivery.getDeliveryType() != null && newDelivery.getDeliveryType().getName() != null ? newDelivery.getDeliveryType().getName() : "не задано"));
            messageBuilder.append(String.format("Со статусом \"%s\". ", (newDelivery.getDeliveryState() != null && newDelivery.getDeliveryState().getShortValue() != null ? newDelivery.getDeliveryState().getShortValue() : "не задано")));
            messageBuilder.append(String.format("Адаптер рассылки: \"%s\". ", getDeliveryAdapter(newDelivery)));
            messageBuilder.append(String.format("Переменные: \"%s\". ", getDeliveryVariables(newDelivery)));
            messageBuilder.append(String.format("Контенты: \"%s\". ", getDeliveryContents(newDelivery)));
        }

        return messageBuilder.toString();
    }

    /**
     * The delivery must be non-null. An empty or null list renders as the placeholder. Otherwise
     * each variable is rendered by id and value, null entries become the placeholder, and all
     * items are joined with ", ".
     */
    private static String getDeliveryVariables(VODelivery delivery) {
        return CollectionUtils.isEmpty(delivery.getDeliveryActualVariables()) ?
                "не задано" :
                delivery.getDeliveryActualVariables()
                        .stream()
                        .map(variable -> variable != null ?
                                String.format("идентификатор \"%s\", значение \"%s\"",
                                        (variable.getId() != null ? variable.getId() : "не задано"),
                                        (variable.getValue() != null ? variable.getValue() : "не задано")) : "не задано")
                        .collect(Collectors.joining(", "));
    }

    /**
     * Mirrors getDeliveryVariables but reads each content's text instead of a value.
     */
    private static String getDeliveryContents(VODelivery delivery) {
        return CollectionUtils.isEmpty(delivery.getContents()) ?
                "не задано" :
                delivery.getContents()
                        .stream()
                        .map(variable -> variable != null ?
                                String.format("идентификатор \"%s\", значение \"%s\"",
                                        (variable.getId() != null ? variable.getId() : "не задано"),
                                        (variable.getText() != null ? variable.getText() : "не задано")) : "не задано")
                        .collect(Collectors.joining(", "));
    }

    /**
     * The delivery must be non-null. The id and name are printed from the adapter object itself,
     * so the rendered text can differ even when isAdapterChanged reports no change.
     */
    private static String getDeliveryAdapter(VODelivery delivery) {
        return delivery.getAdapter() == null ? "не задано" : String.format("идентификатор \"%s\", название \"%s\"",
                (delivery.getAdapter().getId() != null ? delivery.getAdapter().getId() : "не задано"),
                (delivery.getAdapter().getName() != null ? delivery.getAdapter().getName() : "не задано"));
    }
}
