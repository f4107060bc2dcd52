/*
 * Records user-facing error messages in a repository and tells registered listeners after each
 * write. Once Spring has initialised the bean, it stores itself in a static field, so code without
 * injection, such as exception constructors, can reach it through get(). Each new message is saved
 * with the current time, and the same call purges older messages. Marking a message read adds the
 * user to its reader set so that getMessagesForUser can leave it out.
 */
package su.obvaza.loyalty.service.exeptions;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashSet;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.MessageAboutExeception;
import su.obvaza.loyalty.service.dao.MessageAboutExeceptionRepository;

/* 
 * Сервис переложения сообщений об ошибках
 */

@Service
@Scope("singleton")
public class LoggerLoyaltyExceptionService implements InitializingBean {

	/**
	 * Set only in afterPropertiesSet, so get() returns null until Spring has initialised this
	 * bean.
	 */
	private static LoggerLoyaltyExceptionService linkToYourself; 
	
	
	/**
	 * A set, so adding the same listener twice registers it once and fires it once per write.
	 */
	private Collection<WriteListener> listeners = new HashSet<>();
	
	@Autowired
	private MessageAboutExeceptionRepository repository;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		linkToYourself = this;

	}
	
	public static LoggerLoyaltyExceptionService get() {
		return linkToYourself;
	}
	
	public void writeExeception(String message) {
		MessageAboutExeception messageEx = new MessageAboutExeception(message, LocalDateTime.now());
		repository.save(messageEx);
		// Each write also triggers the cleanup, with a cutoff of three days before today; a write
		// on day 10 passes day 7.
		repository.deleteAllMessagesBeforeDate(LocalDate.now().minusDays(3));
		fireWriteEvent();
	}
	
	/**
	 * Сообщения для пользователя
	 */
	public Collection<MessageAboutExeception> getMessagesForUser(String userName) {
		return repository.findMessagesForUser(userName);
	}
	
	/**
	 * Отметить сообщение как прочитанное пользователем
	 * Что бы это сообщение больше не возвращалось ему.
	 * Сообщение остается в базе для других пользователей.
	 * Сообщения старше трёх дней удаляются при записи новых.
	 */
	public void markAsRead(MessageAboutExeception messageAboutException, String userName) {
		messageAboutException.getUsersWhoHaveRead().add(userName);
		if (repository.exists(messageAboutException.getMessage()))
			repository.save(messageAboutException);
		fireWriteEvent();
	}
	
	public void addWriteListener(WriteListener writeListener) {
		listeners.add(writeListener);
	}
	
	public void removeWriteListener(WriteListener writeListener) {
		listeners.remove(writeListener);
	}
	
	private void fireWriteEvent() {
		for (WriteListener listener : listeners) 
			listener.writed();
	}
	
	@FunctionalInterface
	public interface WriteListener {
		void writed();
	}
}
