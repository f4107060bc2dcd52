/*
 * Mongo document in messageAboutExeception keyed by the message text itself, so saving the same
 * text again overwrites that entry, including its time and reader set.
 */
package su.obvaza.loyalty.domain;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сообщение об ошибке для пользователей; текст сообщения - идентификатор.
 */
@Document(collection = "messageAboutExeception")
@Data
@NoArgsConstructor
public class MessageAboutExeception {
    @Id
    private String message;
    private LocalDateTime timeExcepton;
    /** Пользователи, прочитавшие сообщение. */
    private Set<String> usersWhoHaveRead = new HashSet<>();

    /**
     * The reader set starts empty from the field initializer, both here and with the no-args
     * constructor.
     */
    public MessageAboutExeception(String message, LocalDateTime timeExcepton) {
        this.message = message;
        this.timeExcepton = timeExcepton;
    }
}
