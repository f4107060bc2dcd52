/*
 * Builds a Russian audit message for a campaign change, choosing an edit, creation or deletion
 * form by which of the old and new snapshots are non-null. For an edit it compares name, begin and
 * end dates, shop group labels, results, conditions and state with Objects.equals, adds a sentence
 * only for each aspect that differs, and always adds the campaign type and id. When both snapshots
 * are null the result is an empty string.
 */
package su.obvaza.loyalty.service.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignResult;

public class CampaignLoggingHelperServiceImpl extends LoggingHelperServiceImpl<Campaign>
        implements CampaignLoggingHelperService {

    @Override
    public String buildActionMessage(Campaign oldObj, Campaign newObj) {
        StringBuilder messageBuilder = new StringBuilder();
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state; the
        // pattern renders dates as zero-padded day.month.four-digit year.
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        // Both snapshots present means an edit; the branches below test new-only (creation) and
        // old-only (deletion).
        if (oldObj != null && newObj != null) {
            messageBuilder.append("Акция отредактирована. ");
            // Objects.equals treats two nulls as equal, so a change from null to a value, or back,
            // is still reported.
            if (!Objects.equals(oldObj.getName(), newObj.getName())) {
                messageBuilder.append(String.format(
                        "Прежнее название: \"%s\". Новое название \"%s\". ",
                        oldObj.getName(),
                        newObj.getName()
                ));
            }
            // The type is read from the new snapshot and added whether or not it changed; it is
            // not compared with the old one.
            messageBuilder.append(String.format("Тип акции \"%s\". ", newObj.getCampaignType().getLocalName()));
            // Each date side is checked for null separately, so the formatter only ever receives a
            // non-null Date and a missing date shows as the 'not set' placeholder.
            if (!Objects.equals(oldObj.getBegin(), newObj.getBegin())) {
                messageBuilder.append(String.format(
                        "Изменилась дата начала акции. Было %s. Стало %s. ",
                        (oldObj.getBegin() == null) ? "'не задано'" : formatter.format(oldObj.getBegin()),
                        (newObj.getBegin() == null) ? "'не задано'" : formatter.format(newObj.getBegin())
                ));
            }
            if (!Objects.equals(oldObj.getEnd(), newObj.getEnd())) {
                messageBuilder.append(String.format(
                        "Изменилась дата завершения акции. Было %s. Стало %s. ",
                        (oldObj.getEnd() == null) ? "'не задано'" : formatter.format(oldObj.getEnd()),
                        (newObj.getEnd() == null) ? "'не задано'" : formatter.format(newObj.getEnd())
                ));
            }
            // Only the fact that labels changed is recorded, not which labels were added or
            // removed.
            if (!Objects.equals(oldObj.getShopGroupLabels(), newObj.getShopGroupLabels())) {
                messageBuilder.append("Изменились метки акции. ");
            }
            // When results differ, the full new set is listed rather than a diff: two results A
            // and B give "Новые результаты: A, B.", one gives the singular form, and an empty or
            // null set reports that all results were removed.
            if (!Objects.equals(oldObj.getResults(), newObj.getResults())) {
                if (CollectionUtils.isNotEmpty(newObj.getResults())) {
                    if (newObj.getResults().size() > 1) {
                        messageBuilder.append(String.format("Новые результаты: %s. ",
                                newObj.getResults().stream().map(CampaignResult::getName)
                                        .collect(Collectors.joining(", "))));
                    } else {
                        // The list is known to hold exactly one element here, so the first element
                        // is the only result.
                        messageBuilder.append(String.format("Новый результат: %s. ",
                                newObj.getResults().stream().findFirst().get().getName()));
                    }
                } else {
                    messageBuilder.append("Удалены все результаты. ");
                }
            }
            // Conditions follow the same three-way wording as results but are rendered by their
            // description instead of a name.
            if (!Objects.equals(oldObj.getConditions(), newObj.getConditions())) {
                if (CollectionUtils.isNotEmpty(newObj.getConditions())) {
                    if (newObj.getConditions().size() > 1) {
                        messageBuilder.append(String.format("Новые условия: %s. ",
                                newObj.getConditions().stream().map(CampaignCondition::getDescription)
                                        .collect(Collectors.joining(", "))));
                    } else {
                        messageBuilder.append(String.format("Новое условие: %s. ",
                                newObj.getCondition(0).getDescription()));
                    }
                } else {
                    messageBuilder.append("Удалены все условия. ");
                }
            }
            // The sentence names the campaign by its new name and shows both states in their short
            // form.
            if (!Objects.equals(oldObj.getState(), newObj.getState())) {
                messageBuilder.append(String.format(
                        "Акция \"%s\" переведена из статуса \"%s\" в статус \"%s\".",
                        newObj.getName(),
                        oldObj.getState().getShortValue(),
                        newObj.getState().getShortValue()));
            }
            messageBuilder.append(String.format("Идентификатор акции \"%s\".", newObj.getId()));
        } else if (newObj != null) {
            messageBuilder.append(String.format("Создана новая акция с названием \"%s\". ", newObj.getName()));
            messageBuilder.append(String.format("Тип акции\"%s\". ", newObj.getCampaignType().getLocalName()));
            // No sentence is added for an empty or null result set, unlike the edit branch, which
            // reports removal.
            if (CollectionUtils.isNotEmpty(newObj.getResults())) {
                if (newObj.getResults().size() > 1) {
                    messageBuilder.append(String.format("С результатами: %s. ",
                            newObj.getResults().stream().map(CampaignResult::getName).collect(Collectors.joining(", "))));
                } else {
                    messageBuilder.append(String.format("С результатом: %s. ",
                            newObj.getResults().stream().findFirst().get().getName()));
                }
            }
            messageBuilder.append(String.format("Со статусом \"%s\". ", newObj.getState().getShortValue()));
            messageBuilder.append(String.format("Идентификатор акции \"%s\".", newObj.getId()));
        } else if (oldObj != null) {
            String name = oldObj.getName();
            String type = oldObj.getCampaignType().getLocalName();
            String id = oldObj.getId();
            String auditMessage = String.format("Удаление акции с названием \"%s\" и типом \"%s\". Идентификатор \"%s\".", name, type, id);

            messageBuilder.append(auditMessage);
        }
        return messageBuilder.toString();
    }
}
