package com.vallavik.stomp.transport.app.util;

import com.vallavik.stomp.transport.app.controller.ConfigController;
import com.vallavik.stomp.transport.app.domain.Config;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Вспомогательный класс для работы с настройками сервиса.
 */
public class ConfigUtil {
	private static final Logger log = LogManager.getLogger(ConfigUtil.class);
		
	private static ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

	/**
	 * Загрузка настройки из конфигурационного файла .yml
	 * @return Загруженная из файла настройка
	 * @throws IOException - ошибка ввода-вывода
	 */
	public static Config loadConfig(String path) throws IOException {
		log.debug("load config from path : {}", path);
		return mapper.readValue(new File(path), Config.class);
	}

	/**
	 * Сохранение настройки в конфигурационный файл .yml 
	 * @throws IOException - ошибка ввода-вывода
	 */
	public static void updateConfig(Config config, String path) throws IOException {
		log.debug("update config from path : {}", path);
		mapper.writeValue(new File(path), config);
	}

	/**
	 * Возвращает сертификаты клиентов из текущих настроек.
	 *
	 * @return - Map<String, List<String>> сертификатов из настроек
	 */
	public static Map<String, List<String>> getClientsCerts() throws IOException {
		Config config = ConfigController.getInstance().getConfig();
		return getClientsCerts(config);
	}

	/**
	 * Возвращает сертификаты клиентов из переданных настроек.
	 *
	 * @param config - Config объект настроек
	 * @return Map<String, List<String>> сертификатов из настроек
	 */
	public static Map<String, List<String>> getClientsCerts(Config config) throws IOException {
		return config.getCertificates();
	}
}
