/*
 * Заглушка (stand-in) узла обработки CyberFT, которого здесь нет.
 * STOMP брокер - встроенный Apache ActiveMQ Artemis без хранения на диске; свой код здесь только тот,
 * которого нет в Artemis: логины терминалов, маршрутизация документов из INPUT в очередь получателя
 * (Header/ReceiverId) и обслуживание клиентов по STOMP 1.0.
 */
package com.vallavik.stomp.transport.stub;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.core.config.Configuration;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.protocol.stomp.StompFrame;
import org.apache.activemq.artemis.core.protocol.stomp.StompFrameInterceptor;
import org.apache.activemq.artemis.core.security.CheckType;
import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.apache.activemq.artemis.spi.core.protocol.RemotingConnection;
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class CyberFTNodeStub {

    private static final Logger log = LogManager.getLogger(CyberFTNodeStub.class);

    private static final String INPUT = "INPUT";

    /**
     * --port 61613 --user TERMA:пароль [--user ...] [--ssl-port 61614 --keystore server.p12 --keystore-password пароль]
     */
    public static void main(String[] args) throws Exception {
        OptionParser parser = new OptionParser();
        OptionSpec<Integer> port = parser.accepts("port").withRequiredArg().ofType(Integer.class).defaultsTo(61613);
        OptionSpec<String> users = parser.accepts("user").withRequiredArg();
        OptionSpec<Integer> sslPort = parser.accepts("ssl-port").withRequiredArg().ofType(Integer.class);
        OptionSpec<String> keyStore = parser.accepts("keystore").withRequiredArg();
        OptionSpec<String> keyStorePassword = parser.accepts("keystore-password").withRequiredArg();
        OptionSet options = parser.parse(args);

        Map<String, String> logins = new HashMap<>();
        for (String user : options.valuesOf(users)) {
            String[] loginAndPassword = user.split(":", 2);
            logins.put(loginAndPassword[0], loginAndPassword[1]);
        }
        EmbeddedActiveMQ node = start(options.valueOf(port), logins,
                options.valueOf(sslPort), options.valueOf(keyStore), options.valueOf(keyStorePassword));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(node)));
        Thread.currentThread().join();
    }

    public static EmbeddedActiveMQ start(int port, Map<String, String> logins,
                                         Integer sslPort, String keyStore, String keyStorePassword) throws Exception {
        Configuration configuration = new ConfigurationImpl()
                .setPersistenceEnabled(false)
                .setSecurityEnabled(true)
                .setJMXManagementEnabled(false)
                .addAcceptorConfiguration("stomp", "tcp://127.0.0.1:" + port + "?protocols=STOMP");
        if (sslPort != null) {
            configuration.addAcceptorConfiguration("stomp-ssl", "tcp://127.0.0.1:" + sslPort
                    + "?protocols=STOMP;sslEnabled=true;keyStoreType=PKCS12;keyStorePath=" + keyStore
                    + ";keyStorePassword=" + keyStorePassword);
        }
        // очереди терминалов создаются при первом обращении и хранят сообщения, пока их не заберут
        configuration.addAddressSetting("#", new AddressSettings()
                .setDefaultAddressRoutingType(RoutingType.ANYCAST)
                .setDefaultQueueRoutingType(RoutingType.ANYCAST)
                .setAutoCreateAddresses(true)
                .setAutoCreateQueues(true)
                .setAutoDeleteAddresses(false)
                .setAutoDeleteQueues(false));
        configuration.getIncomingInterceptorClassNames().add(NodeInterceptor.class.getName());

        EmbeddedActiveMQ node = new EmbeddedActiveMQ();
        node.setConfiguration(configuration);
        node.setSecurityManager(new LoginSecurityManager(logins));
        node.start();
        log.info("Заглушка узла CyberFT запущена: stomp://127.0.0.1:{}{}", port,
                sslPort == null ? "" : ", ssl://127.0.0.1:" + sslPort);
        return node;
    }

    public static void stop(EmbeddedActiveMQ node) {
        try {
            node.stop();
            log.info("Заглушка узла CyberFT остановлена");
        } catch (Exception e) {
            log.error("Ошибка остановки заглушки узла CyberFT", e);
        }
    }

    /**
     * Терминалы входят со своим логином и паролем; права на очереди не разделяются.
     */
    static class LoginSecurityManager implements ActiveMQSecurityManager {
        private final Map<String, String> logins;

        LoginSecurityManager(Map<String, String> logins) {
            this.logins = logins;
        }

        @Override
        public boolean validateUser(String user, String password) {
            boolean valid = user != null && password != null && password.equals(logins.get(user));
            if (!valid) log.warn("Отказ в подключении терминалу {}", user);
            return valid;
        }

        @Override
        public boolean validateUserAndRole(String user, String password, Set<Role> roles, CheckType checkType) {
            return validateUser(user, password);
        }
    }

    /**
     * Клиент предлагает STOMP 1.1, но подписывается без id и подтверждает только message-id,
     * как в STOMP 1.0: такие клиенты обслуживаются по STOMP 1.0.
     * Документ, отправленный в INPUT, без изменений уходит в очередь терминала из Header/ReceiverId.
     */
    public static class NodeInterceptor implements StompFrameInterceptor {
        @Override
        public boolean intercept(StompFrame frame, RemotingConnection connection) {
            if ("CONNECT".equals(frame.getCommand()) || "STOMP".equals(frame.getCommand())) {
                frame.getHeadersMap().remove("accept-version");
            } else if ("SEND".equals(frame.getCommand()) && INPUT.equals(frame.getHeader("destination"))) {
                try {
                    String receiverId = getReceiverId(frame.getBodyAsBytes());
                    frame.getHeadersMap().put("destination", receiverId);
                    log.info("Документ из {} направлен в очередь {}", INPUT, receiverId);
                } catch (Exception e) {
                    log.error("Документ без получателя остается в {}: {}", INPUT, e.getMessage());
                }
            }
            return true;
        }

        private static String getReceiverId(byte[] content) throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
            NodeList receiverIds = document.getElementsByTagNameNS("http://cyberft.ru/xsd/cftdoc.01", "ReceiverId");
            if (receiverIds.getLength() == 0) throw new Exception("нет Header/ReceiverId");
            return receiverIds.item(0).getTextContent().trim();
        }
    }
}
