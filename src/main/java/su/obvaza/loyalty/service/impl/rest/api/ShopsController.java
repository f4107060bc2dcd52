/*
 * Loads shops from the shops REST endpoints for a given user and tidies the results: blank titles
 * get a placeholder, and lists are sorted by title with the default store first. For label groups,
 * each group's shops are the union of chunked label queries, the groups are intersected, and the
 * default store is then added if it exists. The defaultStoreCode field is shared state: init may
 * replace it from a property, the sort and the group method read it, and other services read it
 * through its getter.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

@Service
public class ShopsController extends CsAbstractRestController<ShopsApi> {

    @Value("${shops.controller.readTimeout:10000}")
    private Integer shopReadTimeout;

    /**
     * Maximum number of label codes per shops request, used as the Lists.partition size; it must
     * be positive, since partition rejects zero or negative sizes.
     */
    @Value("${shops.controller.partition.labels:100}")
    private Integer shopsRequestPartition;

    /**
     * This is replaced in init() by the exchanger.rest.shop property when that property is set.
     */
    private String defaultStoreCode = "All";

    /**
     * Returns the response body as it stands, without the null handling, title filling or sorting
     * that getShops applies.
     */
    public List<ShopInfoDto> getShopsByLabelId(List<String> shopLabelIds, LoyaltyUser loyaltyUser){
        return execute(api.getShopsByLabelId(shopLabelIds), loyaltyUser).body();
    }

    @Override
    protected void init(){
        defaultStoreCode = StringUtils.defaultString(propertyService.getProperty("exchanger.rest.shop"), defaultStoreCode);
    }

    public Collection<ShopInfoDto> getShops(LoyaltyUser loyaltyUser){
        Collection<ShopInfoDto> result = execute(api.getShops(), loyaltyUser).body();
        // A null body becomes an empty list, so this method returns a list even when the server
        // sends nothing.
        if(result == null){
            result = new ArrayList<>();
        }
        replaceEmptyNames(result);
        return sortShopsByName(result);
    }

    public Boolean isExistShop(String shopCode, LoyaltyUser loyaltyUser){
        return execute(api.isExistShop(shopCode), loyaltyUser).body();
    }

    public ShopInfoDto getShopByCode(String shopCode, LoyaltyUser loyaltyUser){
        ShopInfoDto result = execute(api.getShopByCode(shopCode), loyaltyUser).body();
        // Arrays.asList wraps even a null result; replaceEmptyNames skips null elements, so a null
        // shop is returned unchanged.
        replaceEmptyNames(Arrays.asList(result));
        return result;
    }

    public Collection<ShopInfoDto> getShopsByGroupLabelsWithDefaultShop(Collection<ShopGroupLabel> shopGroupLabels, LoyaltyUser loyaltyUser){
        if(CollectionUtils.isEmpty(shopGroupLabels)){
            return getShops(loyaltyUser);
        }

        Collection<ShopInfoDto> shops = new HashSet<>();
        boolean itIsFirstGroup = true;

        for(ShopGroupLabel group: shopGroupLabels){
            Collection<ShopInfoDto> shopsFromCurrentGroup = getShopsByGroupLabel(group, loyaltyUser);
            // The first group seeds the set, and each later group narrows it to shops also present
            // in that group. For example, group A gives s1, s2, s3 and group B gives s2, s3, s4,
            // which leaves s2 and s3.
            if(itIsFirstGroup){
                shops.addAll(shopsFromCurrentGroup);
                itIsFirstGroup = false;
            } else{
                shops = new HashSet<>(CollectionUtils.intersection(shops, getShopsByGroupLabel(group, loyaltyUser)));
            }
        }

        // The default store is added after the intersection, so it appears even when it belongs to
        // none of the groups; a null answer from isExistShop counts as false.
        if(BooleanUtils.isTrue(isExistShop(defaultStoreCode, loyaltyUser))){
            shops.add(getShopByCode(defaultStoreCode, loyaltyUser));
        }

        replaceEmptyNames(shops);
        return sortShopsByName(shops);
    }

    private Collection<ShopInfoDto> getShopsByGroupLabel(ShopGroupLabel shopGroupLabel, LoyaltyUser loyaltyUser){

        Collection<ShopInfoDto> result = new HashSet<>();
        // Sends one request per chunk of label codes and unions the results in a HashSet. For
        // example, 250 labels with a partition of 100 give three requests of 100, 100 and 50
        // codes.
        Lists
                .partition(shopGroupLabel.getLabels(), shopsRequestPartition)
                .forEach(labels -> result.addAll(getShopsByLabelId(labels.stream()
                                .map(ShopLabel::getCode).collect(Collectors.toList()), loyaltyUser)));

        replaceEmptyNames(result);
        return result;
    }

    private void replaceEmptyNames(Collection<ShopInfoDto> shopInfos){
        if(CollectionUtils.isNotEmpty(shopInfos)){
            for (ShopInfoDto shopInfo: shopInfos) {
                if(shopInfo != null && StringUtils.isEmpty(shopInfo.getTitle())){
                    shopInfo.setTitle("<Магазин без названия>");
                }
            }
        }
    }

    private Collection<ShopInfoDto> sortShopsByName(Collection<ShopInfoDto> collection){
        // The shop whose id equals defaultStoreCode sorts ahead of the others. The rest are
        // ordered by title, and StringUtils.compare places a null title before any non-null one.
        return collection.stream()
                .sorted((o1, o2) -> {
                    if(defaultStoreCode.equals(o1.getId())){
                        return -1;
                    }
                    if(defaultStoreCode.equals(o2.getId())){
                        return 1;
                    }
                    return StringUtils.compare(o1.getTitle(), o2.getTitle());
                })
                .collect(Collectors.toList());
    }

    @Override
    protected Integer getReadTimeout() {
        return this.shopReadTimeout;
    }

    public String getDefaultStoreCode() {
        return defaultStoreCode;
    }
}
