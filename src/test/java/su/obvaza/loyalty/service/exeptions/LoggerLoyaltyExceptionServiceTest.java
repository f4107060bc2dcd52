/*
 * Checks the messages kept for users about errors. A failed counters exchange leaves a message
 * that each user sees until that user marks it read. Creating a LoyaltyException deletes stored
 * messages older than three days and keeps newer ones.
 */
package su.obvaza.loyalty.service.exeptions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CounterToUnload;
import su.obvaza.loyalty.domain.MessageAboutExeception;
import su.obvaza.loyalty.service.dao.MessageAboutExeceptionRepository;
import su.obvaza.loyalty.service.impl.DiscountUnloadService;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Ошибка, поднятая сервисом, видна пользователю, пока он не отметил её прочитанной.
 */
public class LoggerLoyaltyExceptionServiceTest {

    /**
     * The text a failed counters exchange is expected to store. find matches messages on it
     * exactly.
     */
    private static final String COUNTERS_FAILED = "Произошла ошибка при выгрузке счетчиков";

    @Test
    public void serviceErrorIsShownToUserUntilRead() {
        LoggerLoyaltyExceptionService messages = TestApp.bean(LoggerLoyaltyExceptionService.class);
        PropertyService properties = TestApp.bean(PropertyService.class);
        // A unique user name, so no earlier read mark hides the message.
        String user = "reader-" + System.nanoTime();
        // The real password is kept and put back in finally, so later tests can reach the counters
        // server.
        String password = properties.getProperty("counters.server.password");
        // сервер счётчиков отвечает 401 на чужой пароль
        properties.setProperty("counters.server.password", "wrong-" + password);
        try {
            // Must throw RestMethodCallException. fail() covers the case where the exchange
            // succeeds, and any other exception fails the test directly.
            TestApp.bean(DiscountUnloadService.class).exchangeCounters(
                    Collections.singletonList(CounterToUnload.builder().id("err-" + user).counterName("c").build()));
            fail();
        } catch (RestMethodCallException e) {
            // ожидаемо
        } finally {
            properties.setProperty("counters.server.password", password);
        }

        Optional<MessageAboutExeception> message = find(messages.getMessagesForUser(user));
        assertTrue(message.isPresent());
        // Read marks are per user: the same message stays visible under another user name.
        messages.markAsRead(message.get(), user);
        assertFalse(find(messages.getMessagesForUser(user)).isPresent());
        assertTrue(find(messages.getMessagesForUser("other-" + user)).isPresent());
    }

    /** Запись новой ошибки удаляет сообщения старше трёх дней. */
    @Test
    public void oldMessagesArePurgedOnWrite() {
        MessageAboutExeceptionRepository repository = TestApp.bean(MessageAboutExeceptionRepository.class);
        String old = "Старая ошибка " + System.nanoTime();
        String recent = "Недавняя ошибка " + System.nanoTime();
        // Five days old, beyond the three-day limit. The next message is two days old and must
        // survive.
        repository.save(new MessageAboutExeception(old, LocalDateTime.now().minusDays(5)));
        repository.save(new MessageAboutExeception(recent, LocalDateTime.now().minusDays(2)));
        // Only the constructor is called. The assertions show that creating the exception writes
        // the new message and purges the old ones.
        new LoyaltyException("test", "Новая ошибка " + System.nanoTime());
        assertFalse(repository.exists(old));
        assertTrue(repository.exists(recent));
    }

    private static Optional<MessageAboutExeception> find(Collection<MessageAboutExeception> messages) {
        return messages.stream().filter(m -> COUNTERS_FAILED.equals(m.getMessage())).findFirst();
    }
}
