/*
 * Exercises the card service's bulk create and update against a bean from the test application
 * context, acting as a shared manager user. One test creates a batch with a duplicate, updates it,
 * finds it by search and checks that a wrong password is rejected. A helper builds card bodies
 * with only the number and group set.
 */
package su.obvaza.loyalty.service.impl.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.cards.Card;
import su.obvaza.loyalty.domain.cards.GroupCardResponse;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

/**
 * Генерация карт на КС пачкой.
 */
public class CardServiceImplTest {

    private final CardService service = TestApp.bean(CardService.class);
    /**
     * The same user name with a different password is built later as the rejected user.
     */
    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    /**
     * Пачка создаётся с ответом по каждой карте (дубликат не прерывает остальные); изменение
     * переносит в карты только названные поля.
     */
    @Test
    public void cardsAreCreatedAndUpdatedInBulk() throws Exception {
        // The nanoTime prefix keeps card numbers unique per run, so stored cards never make the
        // first two duplicates and the search below sees only this run's cards.
        String tag = "card-" + System.nanoTime() + "-";
        // The third card repeats the first number, so the expected per-card results, in input
        // order, are true, true, false.
        List<GroupCardResponse> created = service.createCards(manager,
                List.of(card(tag + "1", 5), card(tag + "2", 5), card(tag + "1", 5)));
        assertEquals(List.of(true, true, false), created.stream().map(GroupCardResponse::getSuccess).collect(Collectors.toList()));

        // The number stays null because the cards to change are named separately; only idcardgroup
        // is listed as a field, so group 77 reaches both cards while idclient stays null.
        Card body = card(null, 77);
        body.setIdclient("client");
        List<GroupCardResponse> updated = service.updateCards(manager, body, List.of(tag + "1", tag + "2"), List.of("idcardgroup"));
        assertEquals(List.of(true, true), updated.stream().map(GroupCardResponse::getSuccess).collect(Collectors.toList()));

        List<Card> found = service.findCardByPage(manager, null, 0, 10, tag, true, 77, null).getContent();
        // The expected list is ordered, so the search must return the tag1 card before the tag2
        // card.
        assertEquals(List.of(tag + "1", tag + "2"), found.stream().map(Card::getNumber).collect(Collectors.toList()));
        assertNull(found.get(0).getIdclient());

        // Same user name as the manager but a different password.
        LoyaltyUser stranger = LoyaltyUser.builder().userName("manager").password("wrong").build();
        assertThrows(ServiceLoyaltyException.class, () -> service.createCards(stranger, List.of(card(tag + "3", 5))));
    }

    /**
     * Only number and group are set; every other object field keeps its null default.
     */
    private static Card card(String number, Integer group) {
        Card card = new Card();
        card.setNumber(number);
        card.setIdcardgroup(group);
        return card;
    }
}
