/*
 * Mongo document in userAction recording one action string per entry, with its time, the acting
 * user's id and name, and the campaign it concerns.
 */
package su.obvaza.loyalty.domain;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Запись журнала действий пользователя.
 */
@Document(collection = "userAction")
@Data
public class UserAction {
    @Id
    private String id;
    private Date date;
    private String userId;
    private String userName;
    private String campaignId;
    private String action;
}
