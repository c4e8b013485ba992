/*
 * Loads each client's list of certificate file names from configuration, reads every certificate
 * from the configured client certificate folder, and keeps its fingerprint and public key grouped
 * by client name. The singleton takes its Config from ConfigController when first built, then
 * fills nameHashKeyMap through initAllClientsKeysAndHash. getCertsHashByName and getNameAndKeyHash
 * read that prebuilt map. getClientsCertsByName reads the file again on each call, except for the
 * terminal's own login, which is answered from the key store.
 */
package com.vallavik.stomp.transport.app.controller;

import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.domain.HashKey;
import com.vallavik.stomp.transport.app.util.ConfigUtil;
import com.vallavik.stomp.transport.app.util.KeyStoreUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientsCertController {
    private static final Logger log = LogManager.getLogger(ClientsCertController.class);

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ClientsCertController instance;

    /**
     * Maps a client name to file names that getCertificate resolves against the configured client
     * certificate folder. It is an empty map when the certificate config cannot be read.
     */
    private Map<String, List<String>> clientsCerts;  //"P2001", [012345.cert]
    /**
     * A client whose certificates all fail to load still gets an entry, holding an empty list.
     */
    private Map<String, List<HashKey>> nameHashKeyMap;

    /**
     * getClientsCertsByName uses only the first element.
     */
    private List<X509Certificate> senderCertList;

    private final Config config;
    /**
     * Compared with a requested name, ignoring case, in getClientsCertsByName.
     */
    private String senderId;

    public static ClientsCertController getInstance(){
        if (instance == null){
            instance = new ClientsCertController();
        }
        return instance;
    }

    private ClientsCertController(){
        ConfigController configController = ConfigController.getInstance();
        config = configController.getConfig();

        try {
            // On IOException the code falls back to an empty map, so construction finishes with an
            // empty nameHashKeyMap instead of failing.
            clientsCerts = ConfigUtil.getClientsCerts();
        } catch (IOException e) {
            log.error("Ошибка чтения конфиг файла клиентских сертификатов {}", e.getMessage());
            clientsCerts = Collections.emptyMap();
        }

        senderId = config.getCyberFTLogin();
        senderCertList =  KeyStoreUtils.getSenderCertificates();

        // This must run after config and clientsCerts are set, because getCertificate reads the
        // folder path from config.
        initAllClientsKeysAndHash();
    }

    /**
     * Процедура инициализации хеша и открытых ключей для каждого из клиентских сертификатов
     * и помещение в структуру вида "P2001", [hash1, hash2 и т.д.]
     */
    public Map<String, List<HashKey>> initAllClientsKeysAndHash() {
        // Each call replaces the map, so a second call rebuilds everything from clientsCerts and
        // does not touch lists it returned before.
        nameHashKeyMap = new HashMap<>();
        try {
            Set<Map.Entry<String, List<String>>> entries = clientsCerts.entrySet();
            for(Map.Entry<String, List<String>> entry : entries ) {
                List<String> certPath = entry.getValue();
                String name = entry.getKey();
                // For example, "P2001" mapped to [a.cert, b.cert] where b.cert fails to parse ends
                // up with a single HashKey.
                List<HashKey> hashKeys = new ArrayList<>();

                for( String path : certPath ) {
                    // сертификат, который не удалось прочитать, пропускается, остальные загружаются
                    try {
                        X509Certificate certificate = getCertificate(path);
                        String certHash = KeyStoreUtils.getCertFingerPrint(certificate);
                        PublicKey publicKey = certificate.getPublicKey();

                        hashKeys.add(new HashKey(certHash, publicKey));
                    } catch (Exception e) {
                        log.error("Ошибка загрузки сертификата {} : {}", path, e.getMessage());
                    }
                }
                nameHashKeyMap.put(name, hashKeys);
            }

        } catch (Exception e) {
            // Any error outside the per-file catch stops the loop, but the partly filled map is
            // still returned.
            e.printStackTrace();
        }

        return nameHashKeyMap;
    }

    public X509Certificate getClientsCertsByName(String name) throws CertificateException, FileNotFoundException {
        // The terminal's own id returns the first certificate from the key store without reading
        // any file.
        if (senderId.equalsIgnoreCase(name)){
            return senderCertList.get(0);
        }

        List<String> certFileNames = clientsCerts.get(name);
        if (certFileNames != null){

            // Only the first listed file is used. A null entry is reported as a
            // CertificateException carrying the client name.
            String certName = certFileNames.get(0);
            if (certName != null){
                return getCertificate(certName);
            }
            else throw new CertificateException(name);
        }
        else throw new FileNotFoundException("Cert file with id " + name + " not found");
    }

    /**
     * The path is built by plain string concatenation, so the configured folder must end with a
     * separator. Both parse and I/O errors are logged and then turned into one
     * CertificateException, so callers see only that exception type.
     */
    private X509Certificate getCertificate(String certFileName) throws CertificateException {
        try {
            Config.Security configSecurity = config.getSecurity();

            // Формируем CertificateFactory для X.509 сертификата
            CertificateFactory cf  = CertificateFactory.getInstance("X.509");
            InputStream inputStream = Files.newInputStream(Paths.get(configSecurity.getPathCertsOfClients() + certFileName));
            return (X509Certificate)  cf.generateCertificate(inputStream);
        }
        catch (CertificateException e) {
            log.error("Ошибка чтения сертификата {}", e.getMessage());
        } catch (IOException e) {
            log.error("Ошибка ввода/ввывода : {}", e.getMessage());
        }

        log.error("Сертификат для хэша {} не найден", certFileName);
        throw new CertificateException("Сертификат " + certFileName + " не найден");
    }

    /**
     * Получить хеш отпечаток клиентского сертификата по его номеру (код контрагента)
     */
    public List<String> getCertsHashByName(String name) {
        // An unknown name gives an empty list, not null.
        List<HashKey> hashKey = nameHashKeyMap.get(name);
        if( hashKey == null ) return Collections.emptyList();

        List<String> hashes = new ArrayList<>();
        for( HashKey key : hashKey ) {
            hashes.add(key.getCertHash());
        }

        return hashes;
    }

    /**
     * Inverts the grouping so that keys are fingerprints and values are public keys. If the same
     * fingerprint appears under two clients, the entry visited later in HashMap order wins.
     */
    public Map<String, Key> getNameAndKeyHash() {
        Map<String, Key> map = new HashMap<>();

        Collection<List<HashKey>> values = nameHashKeyMap.values();
        for( List<HashKey> value : values ) {
            for( HashKey hashKey : value ) {
                map.put(hashKey.getCertHash(), hashKey.getPublicKey());
            }
        }
        return map;
    }
}
