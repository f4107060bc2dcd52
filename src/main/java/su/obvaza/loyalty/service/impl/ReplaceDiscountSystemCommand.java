package su.obvaza.loyalty.service.impl;

import lombok.Data;

/**
 * Меняет дисконтную систему на терминале
 */
@Data
public class ReplaceDiscountSystemCommand {

	/**
	 * Имя команды
	 */
	private String command = "replaceDiscountSystem";
	
	/**
	 * Название дисконтной системы
	 */
	private String discsystemdesc;
	/**
	 * Название системы начисления и ограничения бонусов
	 */
	private String limitbonussystemdesc;
	/**
	 * Название системы начисления бонусов
	 */
	private String earnbonussystemdesc;
	/**
	 * Название вспомогательной дисконтной системы.
	 */
	private String seconddiscsystemdesc;	
}
