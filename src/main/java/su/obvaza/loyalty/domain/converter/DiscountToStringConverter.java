/*
 * Writes a DiscountSystem tree as block-style YAML text. convert builds new DumperOptions and a
 * new Yaml instance on every call and plugs in SchemeRepresenter. SchemeRepresenter changes three
 * things in SnakeYAML's bean output: the model classes get no class tag, properties come in field
 * declaration order, and empty values are left out. Because of this, values that
 * LoyaltyToDiscountConverter leaves null or empty produce no key at all.
 */
package su.obvaza.loyalty.domain.converter;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountAction;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountCounter;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountGift;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountGroup;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountKitItem;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountResult;
import su.obvaza.loyaltylib.domain.java.discountsystem.DiscountSystem;

/**
 * Запись дисконтной схемы в yaml (SnakeYAML, блочный стиль). Классы модели пишутся как обычные
 * отображения без тегов, поля - в порядке объявления; пустые поля (null и пустые списки) опускаются.
 */
public final class DiscountToStringConverter {

    private DiscountToStringConverter() {
    }

    public static String convert(DiscountSystem discountSystem) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Cyrillic names and messages are written as they are, not as escape sequences.
        options.setAllowUnicode(true);
        // With the widest possible line, SnakeYAML does not fold long condition expressions onto
        // several lines.
        options.setWidth(Integer.MAX_VALUE);
        // Yaml не потокобезопасен, поэтому создается на каждый вызов.
        return new Yaml(new SchemeRepresenter(options), options).dump(discountSystem);
    }

    private static class SchemeRepresenter extends Representer {

        SchemeRepresenter(DumperOptions options) {
            super(options);
            for (Class<?> type : new Class<?>[] {DiscountSystem.class, DiscountGroup.class, DiscountAction.class,
                    DiscountResult.class, DiscountKitItem.class, DiscountGift.class, DiscountCounter.class}) {
                // Tag.MAP makes these beans come out as plain mappings; without it SnakeYAML would
                // put a class tag on each bean.
                addClassTag(type, Tag.MAP);
            }
        }

        @Override
        protected NodeTuple representJavaBeanProperty(Object bean, Property property, Object value, Tag customTag) {
            // A null return makes SnakeYAML skip the property. For example, a DiscountResult with
            // an empty gifts list gets no gifts key.
            if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                return null;
            }
            return super.representJavaBeanProperty(bean, property, value, customTag);
        }

        @Override
        protected Set<Property> getProperties(Class<?> type) {
            Set<Property> properties = super.getProperties(type);
            Set<Property> ordered = new LinkedHashSet<>();
            // The loop over the type's own declared fields sets the order: each property is added
            // when the field with its name comes up.
            for (Field field : type.getDeclaredFields()) {
                properties.stream().filter(p -> p.getName().equals(field.getName())).forEach(ordered::add);
            }
            // Adds the properties that match no declared field of this type, such as inherited
            // ones, after the others; the LinkedHashSet keeps the ones already placed where they
            // are.
            ordered.addAll(properties);
            return ordered;
        }
    }
}
