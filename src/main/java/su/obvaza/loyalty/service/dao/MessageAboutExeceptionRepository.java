package su.obvaza.loyalty.service.dao;

import java.time.LocalDate;
import java.util.Collection;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

import su.obvaza.loyalty.domain.MessageAboutExeception;

/**
 * Stores exception messages along with the ids of the users who have read them.
 */
public interface MessageAboutExeceptionRepository extends MongoRepository<MessageAboutExeception,String> {

    // сообщения, ещё не прочитанные данным пользователем
    @Query("{ usersWhoHaveRead : {$nin : [ ?0 ]} }")
    Collection<MessageAboutExeception> findMessagesForUser(final String userId);


    /**
     * Удаляет все записи о сообщениях раньше переданной даты.
     * @param maxDate - дата, до которой будут удалены записи о сообщениях.
     * @return Количество удалённых записей.
     */
    @Query(value = "{ timeExcepton : {$lt : ?0} }", delete = true)
    Long deleteAllMessagesBeforeDate(final LocalDate maxDate);
}
