/*
 * Integration tests that drive RestCampaignDataService, taken from TestApp, through creating,
 * finding, changing and deleting cards, clients, card groups and organizations, always as the same
 * manager user. Each test builds its numbers, names or codes from System.nanoTime, so the exact
 * lists it asserts can only match records it created itself. The card and client tests also read
 * back the change history the service keeps and expect one entry per insert, update or delete. The
 * organization test ends with deleteAllOrganizations, which empties every organization on the
 * server, not only its own.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.cards.Card;
import su.obvaza.loyalty.domain.cards.CardGroup;
import su.obvaza.loyalty.domain.cards.Client;
import su.obvaza.loyalty.domain.cards.HistoryChange;
import su.obvaza.loyalty.domain.cards.Organization;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

/**
 * Карты, клиенты, группы карт, организации и история изменений - справочники КС.
 */
public class RestCampaignDataServiceCardsTest {

    /**
     * Looked up once per test instance; JUnit 4 creates a fresh instance for every test method.
     */
    private final RestCampaignDataService service = TestApp.bean(RestCampaignDataService.class);
    /**
     * Passed as the first argument of every service call; the history filters below match on its
     * user name "manager".
     */
    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    /**
     * Карта с группой и клиентом заводится, ищется по номеру, клиенту и группе, меняется и
     * удаляется; КС пишет историю её изменений.
     */
    @Test
    public void cardLifecycleIsWrittenToHistory() throws Exception {
        // Unique suffix: the card number becomes "C" plus this tag, and the client's last name and
        // phone number carry it too.
        String tag = String.valueOf(System.nanoTime());
        CardGroup group = new CardGroup();
        group.setName("Группа " + tag);
        // The group id comes back as a String, but the card and the page search take it as an
        // Integer, hence the conversion.
        Integer groupId = Integer.valueOf(service.postCardGroup(manager, group));
        String clientId = service.postClient(manager, client(tag));
        Card card = new Card();
        card.setNumber("C" + tag);
        card.setIdcardgroup(groupId);
        card.setIdclient(clientId);

        String cardId = service.postCard(manager, card);

        assertTrue(service.isCardExists(manager, "C" + tag));
        Card found = service.getCardByNumber(manager, "C" + tag);
        assertEquals(cardId, found.getIdcard());
        assertEquals(List.of(cardId), ids(service.getCardsByIdClient(manager, clientId)));
        // Every filter but the group id is null, and the group is brand new, so its only card must
        // be the one just posted.
        assertEquals(List.of(cardId), ids(service.findCardByPage(manager, null, 0, 10, null, null, groupId, null).getContent()));
        assertEquals(List.of(cardId), ids(service.getShortCardsByCardNumbers(manager, List.of("C" + tag))));
        // Posting the very same card again, same number included, must be refused with this exact
        // message.
        assertEquals("Не выполнено - карта, возможно, уже существует.",
                assertThrows(ServiceLoyaltyException.class, () -> service.postCard(manager, card)).getMessage());

        // The object read back carries the card id, so changing its number and putting it updates
        // the stored card rather than creating one.
        found.setNumber("D" + tag);
        service.putCard(manager, found);
        assertEquals("D" + tag, service.getCard(manager, cardId).getNumber());
        assertFalse(service.isCardExists(manager, "C" + tag));
        // History filtered by card id and by the user "manager"; the expected order is the insert
        // from postCard, then the update from putCard.
        List<HistoryChange> history = service.findHistoryChangeCard(manager, null, 0, 10, null, cardId, "manager", null, null);
        assertEquals(List.of("INSERT", "UPDATE"),
                history.stream().map(HistoryChange::getOperation).collect(Collectors.toList()));

        // deleteCard returns the id it removed.
        assertEquals(cardId, service.deleteCard(manager, cardId));
        assertFalse(service.isCardExists(manager, "D" + tag));
        // Here the card id goes in a different argument position together with the operation
        // "DELETE"; exactly one delete entry must exist.
        assertEquals(1, service.findHistoryChangeCard(manager, null, 0, 10, cardId, null, null, "DELETE", null).size());
    }

    /**
     * A client is found by exact last name and by a fragment, its codeword is updated with one
     * history entry, then it is deleted and an update of an unknown id is refused.
     */
    @Test
    public void clientIsFoundByNameAndUpdated() throws Exception {
        String tag = String.valueOf(System.nanoTime());
        String id = service.postClient(manager, client(tag));

        // Paged search by the full last name with the flag false; only this client's id may come
        // back.
        assertEquals(List.of(id), service.findClientByPage(manager, null, 0, 10, "Иванов-" + tag, false,
                null, null, null, null, null, null, null, null, null, null, null, null)
                .getContent().stream().map(Client::getIdclient).collect(Collectors.toList()));
        // Plain search by the bare tag, which sits inside both the last name and the phone number,
        // with the last flag true; exactly one client must match.
        assertEquals(1, service.findClient(manager, null, 0, 10, null, null, tag, null, null, null,
                null, null, null, null, null, null, null, true).size());

        Client client = service.getClient(manager, id);
        client.setCodeword("Сова");
        service.putClient(manager, client);
        assertEquals("Сова", service.getClient(manager, id).getCodeword());
        // Exactly one UPDATE entry is expected for this client, from the putClient just above.
        assertEquals(1, service.findHistoryChangeClient(manager, null, 0, 10, id, id, null, "UPDATE", null).size());

        assertEquals(id, service.deleteClient(manager, id));
        // Reuses the deleted client's object under an id that was never created, so the update
        // must fail with the not-found message.
        client.setIdclient("missing-" + tag);
        assertEquals("Не выполнено - клиент не найден.",
                assertThrows(ServiceLoyaltyException.class, () -> service.putClient(manager, client)).getMessage());
    }

    /**
     * A card group is created, read by id in full and simple form, counted, found by full name and
     * by fragment, then deleted.
     */
    @Test
    public void cardGroupsAreListedFoundAndDeleted() throws Exception {
        String name = "группа-" + System.nanoTime();
        CardGroup group = new CardGroup();
        group.setName(name);
        String id = service.postCardGroup(manager, group);
        // Count taken after the post, so it already includes the new group and must equal the size
        // of the full list.
        int count = service.getCardGroupsCount(manager);

        assertEquals(name, service.getCardGroup(manager, id).getName());
        assertEquals(name, service.getSimpleCardGroup(manager, id).getName());
        assertEquals(count, service.getCardGroups(manager).size());
        assertEquals(List.of(name), service.findCardGroupByPage(manager, null, 0, 10, name, false).getContent()
                .stream().map(CardGroup::getName).collect(Collectors.toList()));
        // substring(4) drops the first four characters of the name, leaving a fragment such as
        // "па-123"; with the flag true that fragment must still match exactly one group.
        assertEquals(1, service.findCardGroup(manager, null, 0, 10, name.substring(4), true).size());

        // Deletion takes the id as an Integer and returns it as a String; the count must then be
        // one lower.
        assertEquals(id, service.deleteCardGroup(manager, Integer.valueOf(id)));
        assertEquals(count - 1, (int) service.getCardGroupsCount(manager));
    }

    @Test
    public void organizationsAreKeptAndDeletedAll() throws Exception {
        String code = "org-" + System.nanoTime();
        Organization organization = new Organization();
        organization.setCode(code);
        organization.setName("ООО Ромашка " + code);

        // postOrganization returns the organization's code, which is also the key for get and
        // delete.
        assertEquals(code, service.postOrganization(manager, organization));

        assertEquals(organization.getName(), service.getOrganization(manager, code).getName());
        // Search by code with the flag true must find just this organization.
        assertEquals(1, service.findOrganizationByPage(manager, 0, 10, null, code, true).getContent().size());
        assertTrue(service.findAllOrganization(manager).stream().anyMatch(o -> code.equals(o.getCode())));
        assertEquals("Не выполнено - организация, возможно, уже существует.",
                assertThrows(ServiceLoyaltyException.class, () -> service.postOrganization(manager, organization)).getMessage());
        assertEquals(code, service.deleteOrganization(manager, code));

        // Recreated only so that deleteAllOrganizations has something to remove; afterwards the
        // count must be zero.
        service.postOrganization(manager, organization);
        service.deleteAllOrganizations(manager);
        assertEquals(0, (int) service.getOrganizationsCount(manager));
    }

    /**
     * Builds an unsaved client whose last name and phone number both contain the tag, e.g. tag 123
     * gives "Иванов-123" and "+7123".
     */
    private static Client client(String tag) {
        Client client = new Client();
        client.setLastName("Иванов-" + tag);
        client.setName("Иван");
        client.setPhonenumber("+7" + tag);
        return client;
    }

    /**
     * Card ids in the order the service returned them, so the assertions compare ordered lists.
     */
    private static List<String> ids(List<Card> cards) {
        return cards.stream().map(Card::getIdcard).collect(Collectors.toList());
    }
}
