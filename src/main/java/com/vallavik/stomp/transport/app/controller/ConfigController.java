/*
 * Holds the single application Config, loaded from the path given to getInstance(String) or
 * otherwise from the app.configurationFile system property, with config/app_config.yaml as the
 * default. Whichever getInstance runs first fixes the path for the whole process. If loading
 * fails, a fresh default Config is used. isValidConfig checks the credentials, the certificate
 * list and the signer settings.
 */
package com.vallavik.stomp.transport.app.controller;

import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.util.ConfigUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigController {
    private static final Logger log = LogManager.getLogger(ConfigController.class);

    private static final String CONFIG_PATH = "config/app_config.yaml";
    private static ConfigController instance;
    /**
     * Kept so that updateConfig writes back to the same file it loaded from.
     */
    private String configPath;
    private Config config;

    private ConfigController(String pathConfig){
        init(pathConfig);
    }

    private void init(String pathConfig){
        configPath = pathConfig;
        try {
            config = ConfigUtil.loadConfig(pathConfig);
        } catch (IOException e) {
            log.error("Ошибка ввода/вывода {}", e.getMessage());
            // Keeps getConfig non-null after a read failure.
            config = new Config();
            log.debug("Создан конфиг по умолчанию");
        }
    }

    public static ConfigController getInstance() {
        if (instance == null) {
            instance = new ConfigController();
        }
        return instance;
    }

    /**
     * pathConfig is ignored once an instance exists.
     */
    public static ConfigController getInstance(String pathConfig) {
        if (instance == null) {
            instance = new ConfigController(pathConfig);
        }
        return instance;
    }

    private ConfigController() {
        String path = System.getProperty("app.configurationFile", CONFIG_PATH);

        init(path);
    }

    public Config getConfig() {
        return config;
    }

    /**
     * Writes the given object to configPath but does not replace the in-memory config field.
     * getConfig keeps returning the previously loaded object unless the caller passed that same
     * object.
     */
    public void updateConfig(Config config) {
        try {
            ConfigUtil.updateConfig(config, configPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Проверка на валидность заполнения конфига
     */
    public boolean isValidConfig() {
        if( config != null ) {

            // The checks short-circuit, so once one fails the later checks, and their error logs,
            // do not run.
            if( isLoginCredentialsEmpty() ) return false;
            if( isCertificatesEmpty() || isSignerConfigEmpty() ) return false;
            return true;
        }
        else return false;
    }

    private boolean isSignerConfigEmpty() {
        Config.Security security = config.getSecurity();
        boolean flag = security == null || security.getSignerConfigs() == null || security.getSignerConfigs().isEmpty();

        if( flag )
            log.error("Конфиг не содержит настроек хранилища ключей!");

        return flag;
    }

    private boolean isCertificatesEmpty() {
        Map<String, List<String>> certificates = config.getCertificates();
        boolean flag = certificates == null || certificates.isEmpty();

        if( flag )
            log.error("Список сертификатов пуст!");

        return flag;
    }

    private boolean isLoginCredentialsEmpty() {
        // Only exactly empty strings count as missing, so a value of spaces passes.
        boolean flag = config.getCyberFTLogin().equals("") || config.getCyberFTPass().equals("");
        if( flag )
            log.error("Не заданы идентификационные данные терминала!");

        return flag;
    }


}
