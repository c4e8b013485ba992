package com.vallavik.stomp.transport.app.util;

import com.vallavik.stomp.transport.app.controller.ClientsCertController;
import com.vallavik.stomp.transport.app.controller.ConfigController;
import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.domain.KeyCertificate;
import com.vallavik.stomp.transport.app.xml.CertificateKeySelector;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Класс выполняет операции с ключами/секретами/файлами хранилищами и другим.
 */
public class KeyStoreUtils {

    private static final Logger log = LogManager.getLogger(KeyStoreUtils.class);

    private static final String KEY_STORE_TYPE = "pkcs12";

    private static Map<String, AbstractMap.SimpleEntry<String, KeyStore>> keyStoreAlias = new ConcurrentHashMap<>();

    private static Config config = ConfigController.getInstance().getConfig();

    private static Config.Security security = config.getSecurity();

    private KeyStoreUtils() {
    }

    /**
     * Метод получения отпечатка сертификата  по  SHA-1
     *
     * @param certificate объект сертификата
     * @return строка отпечатка сертификата
     * @throws Exception if a problem occurs
     */
    public static String getCertFingerPrint(Certificate certificate) throws Exception {

        byte[] bytes = certificate.getEncoded();

        return Hashing.sha1().hashBytes(bytes).toString().toUpperCase();
    }

    /**
     * Метод инициализации CertificateKeySelector ключами отправителей и сертификатами клиентов
     *
     * @throws Exception - если ошибка доступа к хранилищу
     * @return CertificateKeySelector
     */
    public static CertificateKeySelector initCertificateKeySelector() throws Exception {

        List<Config.SignerConfig> signerConfigs = security.getSignerConfigs();
        CertificateKeySelector keySelector = null;
        boolean isFirst = true;
        for (Config.SignerConfig signerConfig : signerConfigs) {

            PrivateKey privateKey = null;
            X509Certificate x509Certificate = null;
            String keystorePath = signerConfig.getAutoSignerKeyStorePath();
            String pswdOfKeystore = EncryptionUtils.decryptPswd(
                    signerConfig.getAutoSignerKeyStorePassword());
            try {

                AbstractMap.SimpleEntry<String, KeyStore> entry
                        = getKeystoreAndAlias(keystorePath, pswdOfKeystore);
                String alias = entry.getKey();
                KeyStore keyStore = entry.getValue();

                //Извлекаем закрытый отправителя ключ
                privateKey = (PrivateKey) keyStore.getKey(alias,
                        EncryptionUtils.decryptPswd(signerConfig.getAutoSignerPrivateKeyPassword()).toCharArray());

                // извлекаем сертификат отправителя
                x509Certificate = getCertificateFromKeyStore(keystorePath,
                        pswdOfKeystore);

                // создаем кеу селектор и добавляем в него отправительские сертификаты
                keySelector = CertificateKeySelector.getInstance();
                keySelector.addPublicAndPrivateKey(x509Certificate, privateKey);
            } catch (Exception e) {
                log.error("Ошибка доступа к хранилищу ключей {}", keystorePath, e);
                if (isFirst) {
                    //Выходим из программы 
                    System.exit(0);
                }
            }
            isFirst = false;
        }
        // Добавляем сертификаты клиентов
        addClientsCertsToKeySelector(keySelector);

        return keySelector;
    }

    /**
     * Метод получения списка отправительских сертификатов
     *
     * @return список сертификатов
     */
    public static List<X509Certificate> getSenderCertificates() {
        X509Certificate x509Certificate = null;
        List<X509Certificate> certList = new ArrayList<>(); 
        List<Config.SignerConfig> signerConfigs = security.getSignerConfigs();
        boolean isFirst = true;
        for (Config.SignerConfig signerConfig : signerConfigs) {
            String keystorePath = signerConfig.getAutoSignerKeyStorePath();
            String pswdOfKeystore = EncryptionUtils.decryptPswd(
                    signerConfig.getAutoSignerKeyStorePassword());
            try {            
                // извлекаем сертификат отправителя
                x509Certificate = getCertificateFromKeyStore(keystorePath,
                        pswdOfKeystore);
                certList.add(x509Certificate);
            } catch (Exception e) {
                log.error("Ошибка доступа к хранилищу ключей {}", keystorePath, e);
                if (isFirst) {
                    //Выходим из программы 
                    System.exit(0);
                }
            }
            isFirst = false;
        }
        return certList;

    }

    /**
     * Метод получения сертификата из хранилища
     *
     * @param path путь доступа хранилища
     * @param pswd пароль хранилища
     * @return извлечённый из хранилища X509Certificate
     * @throws IOException - если ошибка ввода вывода
     * @throws KeyStoreException - если исключение хранилища ключей
     * @throws CertificateException - если исключение при работе с сертификатом
     * @throws NoSuchAlgorithmException - если исключение при поиске в хранилище
     * ключей
     * @throws UnrecoverableKeyException - если исключение при получении ключей
     * из хранилища
     */
    public static X509Certificate getCertificateFromKeyStore(String path, String pswd)
            throws IOException, KeyStoreException, CertificateException,
            NoSuchAlgorithmException, UnrecoverableKeyException {

        KeyStore keyStore = getKeyStore(path, pswd);

        Enumeration<String> aliases = keyStore.aliases();
        String alias = aliases.nextElement();
        return (X509Certificate) keyStore.getCertificate(alias);
    }

    /**
     * Метод загрузки хранилища ключей
     *
     * @param path путь расположения хранилища
     * @param pswd пароль хранилища
     * @return KeyStore хранилище ключей
     * @throws KeyStoreException - если исключенике при работе с хранилищем
     * ключей
     * @throws IOException - если исключение ввода вывода
     * @throws NoSuchAlgorithmException - если исключение при обработке
     * хранилища
     * @throws CertificateException - если исключение при работе с сертификатом
     */
    public static KeyStore getKeyStore(String path, String pswd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        keyStore.load(Files.newInputStream(Paths.get(path)), pswd.toCharArray());
        return keyStore;
    }

    /**
     * Метод добавляет в селектор открытые ключи сертификатов клиентов
     *
     * @param keySelector селектор ключей
     */
    private static void addClientsCertsToKeySelector(CertificateKeySelector keySelector)
            throws Exception {
        if (keySelector != null) {
            ClientsCertController clientsCerts = ClientsCertController.getInstance();
            Map<String, Key> nameAndKeyHash = clientsCerts.getNameAndKeyHash();
            keySelector.addAllPublic(nameAndKeyHash);
        }
    }

    /**
     * Метод создает обьект пары ключ сертификат
     *
     * @return объект ключ сертификат
     * @throws UnrecoverableKeyException - ошибка расшифрования сертификата
     * @throws NoSuchAlgorithmException - если исключение при обработке
     * хранилища
     * @throws KeyStoreException - если исключенике при работе с хранилищем
     * ключей
     * @throws CertificateException - если исключение при работе с сертификатом
     * @throws IOException - если исключение ввода вывода
     */
    public static KeyCertificate getKeyCertificate() throws UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException {

        List<Config.SignerConfig> signerConfigs = security.getSignerConfigs();

        if (signerConfigs == null || signerConfigs.isEmpty()) {
            throw new IOException("Неправильно проинициализированы параметры сертификата в конфиге");
        }
        Config.SignerConfig account = signerConfigs.get(0);
        if (account != null) {
            String passKeyAutoSigner = account.getAutoSignerKeyStorePassword();
            passKeyAutoSigner = EncryptionUtils.decryptPswd(passKeyAutoSigner);
            AbstractMap.SimpleEntry<String, KeyStore> entry = getKeystoreAndAlias(
                    account.getAutoSignerKeyStorePath(), passKeyAutoSigner);
            String alias = entry.getKey();
            KeyStore keyStore = entry.getValue();

            //Извлекаем закрытый отправителя ключ
            String privateKeyPswd = account.getAutoSignerPrivateKeyPassword();
            privateKeyPswd = EncryptionUtils.decryptPswd(privateKeyPswd);
            Key privateKey = keyStore.getKey(alias, privateKeyPswd.toCharArray());

            // извлекаем сертификат отправителя
            X509Certificate x509Certificate
                    = (X509Certificate) keyStore.getCertificate(alias);

            return new KeyCertificate(privateKey, x509Certificate);

        }
        throw new IOException("Неправильно проинициализированы параметры сертификата в конфиге");
    }

    /**
     * Метод получения хранилища. Загруженное хранилище и его алиас кешируются по пути хранилища.
     *
     * @param keystorePath путь расположения хранилища
     * @param pswdOfKeystore пароль к хранилищу
     * @return имя алиаса и KeyStore
     * @throws KeyStoreException - исключенике при работе с хранилищем ключей
     * @throws IOException - При I/O операции или отсутствие пароля
     */
    private static AbstractMap.SimpleEntry<String, KeyStore> getKeystoreAndAlias(String keystorePath,
            String pswdOfKeystore) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

        if (!keyStoreAlias.containsKey(keystorePath)) {

            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);

            keyStore.load(Files.newInputStream(Paths.get(keystorePath)),
                    pswdOfKeystore.toCharArray());

            // получаем алиас 
            Enumeration<String> aliases = keyStore.aliases();
            String alias = aliases.nextElement();

            keyStoreAlias.put(keystorePath, new AbstractMap.SimpleEntry<>(alias, keyStore));
        }
        return keyStoreAlias.get(keystorePath);
    }
}
