/*
 * Classifies a campaign condition into card, coupon, position and check categories. It parses the
 * condition's expression with AstParser and looks up each referenced name in an object tree built
 * from the discount and condition-function XML resources. searchConditionType asks about each
 * category in turn; card and coupon also accept the condition's declared type directly, while
 * position and check rely only on the expression. Each category check that reaches isType rebuilds
 * the tree processor and parses the expression again. If the parser could not be created, or a
 * lookup step throws, that category is reported as absent instead of failing.
 */
package su.obvaza.loyalty.service.impl.parser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.python.core.PyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.ConditionTypeLM;
import su.obvaza.loyalty.domain.xml.TreeNode;
import su.obvaza.loyalty.domain.xml.TreeRootNode;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.ConstructorTreeProcessor;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.TreeException;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.impl.ConstructorTreeDAO;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.impl.ConstructorTreeFileDAO;
import su.obvaza.loyalty.service.misc.xml.constructor.dao.impl.ConstructorTreeProcessorImpl;

public class SearchTypeExpresson {

    private static final Logger log = LoggerFactory.getLogger(SearchTypeExpresson.class);

    private AstParser astParser;

    private ConstructorTreeDAO discountTree;
    private ConstructorTreeDAO rateFuncTree;
    private InputStream discount;
    private InputStream conditionFunction;


    /**
     * A failed parser start is logged and leaves astParser null, which isType treats as no match
     * for any category.
     */
    public SearchTypeExpresson() {
        try {
            astParser = new AstParser();
        } catch (PyException ex) {
            log.error("Ошибка инициализация python парсера", ex);
            astParser = null;
        } catch (Exception ex) {
            log.error("Ошибка инициализация python парсера", ex);
            astParser = null;
        }
    }

    /**
     * Creates fresh DAOs on each call and stores them in the fields. If a resource fails to load,
     * that field keeps its previous value (null on the first call), and that value is still passed
     * to the processor.
     */
    private ConstructorTreeProcessor getProcessor() {
        try {
            discountTree = new ConstructorTreeFileDAO(ParserResources::getDiscountStream);
            rateFuncTree = new ConstructorTreeFileDAO(ParserResources::getConditionFunctionStream);
        } catch (TreeException e) {
            log.error("", e);
        }

        return new ConstructorTreeProcessorImpl(Arrays.asList(discountTree, rateFuncTree));
    }

    private Boolean isCardCondition(CampaignCondition condition){
        if (condition.getType() == ConditionType.CARD) {
            return true;
        } else {
            return isType(condition.getExpression(), condition.getType(), "card");
        }
    }

    private Boolean isCouponCondition(CampaignCondition condition) {
        if (condition.getType() == ConditionType.COUPON) {
            return true;
        } else {
            return isType(condition.getExpression(), condition.getType(), "coupon");
        }
    }

    private Boolean isPositionCondition(CampaignCondition condition) {
       return isType(condition.getExpression(), condition.getType(), "position");
    }

    private Boolean isCheckCondition(CampaignCondition condition) {
        return isType(condition.getExpression(), condition.getType(), "check");
    }

    /**
     * Определяем тип условия выражения
     *
     * @param campaignCondition - условие скидки
     * @return список типов условия
     */
    public List<ConditionTypeLM> searchConditionType(CampaignCondition campaignCondition) {
        // Categories are checked independently, so one condition can produce several of them in
        // the order card, coupon, position, check, or an empty list.
        List<ConditionTypeLM> types = new ArrayList<>();

        if (isCardCondition(campaignCondition)) {
            types.add(ConditionTypeLM.CARD);
        }

        if (isCouponCondition(campaignCondition)) {
            types.add(ConditionTypeLM.COUPON);
        }

        if (isPositionCondition(campaignCondition)) {
            types.add(ConditionTypeLM.POSITION);
        }

        if (isCheckCondition(campaignCondition)) {
            types.add(ConditionTypeLM.CHECK);
        }

        return types;
    }

    /**
     * Проверяет, является ли выражение сущностью, которую ищет метод
     *
     * @param conditionString - условие скидки
     * @return true, если выражение относится к искомому типу
     */
    private Boolean isType(String conditionString, ConditionType type, String findType) {
        if (astParser == null){
            log.error("AstParser is null");
            return false;
        }

        ConstructorTreeProcessor processor = getProcessor();
        TreeRootNode objectTree = null;
        List<String> requireList = new ArrayList<>();
        try {
            // For a common condition, the check category also requires the document branch, which
            // is listed before check itself.
            if (type == ConditionType.COMMON && findType.equals("check")) {
                requireList.add("document");
            }
            requireList.add(findType);
            // If building the tree throws, objectTree stays null and the search below still runs
            // with it; any error that causes is caught at the end.
            objectTree = processor.getTree(requireList);
        } catch (TreeException e) {
            log.error("", e);
        }
        try {
            List<TreeNode> list = astParser.parse(conditionString);

            // A match needs a category-tree node with the same name whose full name equals the
            // parsed node's full name, compared case-insensitively; the first match returns true.
            for (TreeNode node : list) {
                List<String> strs = new ArrayList<>();
                for (TreeNode findNode : processor.searchTreeNode(objectTree, node.getName())) {
                    strs.add(processor.getFullNameOfNode(findNode));
                }

                String newStr = processor.getFullNameOfNode(node);
                for (String str : strs) {
                    if (newStr.equalsIgnoreCase(str)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Parse or lookup failures, including Python errors raised as PyException, are logged
            // and treated as no match.
            log.error("", e);
        }
        return false;
    }
}
