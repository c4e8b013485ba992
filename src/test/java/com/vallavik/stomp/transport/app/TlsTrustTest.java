package com.vallavik.stomp.transport.app;

import com.vallavik.stomp.transport.stub.CyberFTNodeStub;

import java.util.Map;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.Test;

import static org.junit.Assert.assertFalse;

/**
 * ssl://: сертификат узла принимается, если он есть среди certificates и действителен, иначе подключение отклоняется и повторяется.
 */
public class TlsTrustTest {

    @Test
    public void serverCertificateIsTrustedOnlyWhenListed() throws Exception {
        int sslPort = Terminal.freePort();
        // The plain STOMP acceptor gets its own free port that no terminal uses; only the SSL port
        // matters here.
        EmbeddedActiveMQ node = CyberFTNodeStub.start(Terminal.freePort(), Map.of("TERMT", "passT"),
                sslPort, Terminal.KEYS.resolve("server.p12").toString(), Terminal.KEY_PASSWORD);
        String uri = "ssl://127.0.0.1:" + sslPort;
        // The server certificate is listed under CYBERFT, the same name Terminal sets as the
        // receiver.
        Terminal trusting = new Terminal("TERMT", "passT", uri, Map.of("TERMT", "TERMT.der", "CYBERFT", "server.der"));
        Terminal notTrusting = new Terminal("TERMT", "passT", uri, Map.of("TERMT", "TERMT.der"));
        // срок действия сертификата узла истек
        int expiredPort = Terminal.freePort();
        EmbeddedActiveMQ expiredNode = CyberFTNodeStub.start(Terminal.freePort(), Map.of("TERMT", "passT"),
                expiredPort, Terminal.KEYS.resolve("expired.p12").toString(), Terminal.KEY_PASSWORD);
        Terminal expired = new Terminal("TERMT", "passT", "ssl://127.0.0.1:" + expiredPort, Map.of("TERMT", "TERMT.der", "CYBERFT", "expired.der"));
        try {
            trusting.start();
            notTrusting.start();
            expired.start();
            // All three processes start together and the waits run one after another, so later
            // waits often find their condition already met.
            trusting.await("подключение по SSL", 60, () -> trusting.consoleCount("Транспортный клиент запущен: [ОК]") > 0);
            notTrusting.await("повтор отклоненного подключения", 60, () -> notTrusting.consoleCount("Ошибка подключения к серверу") >= 2);
            assertFalse(notTrusting.console().contains("Транспортный клиент запущен"));
            expired.await("повтор отклоненного подключения", 60, () -> expired.consoleCount("Ошибка подключения к серверу") >= 2);
            assertFalse(expired.console().contains("Транспортный клиент запущен"));
        } finally {
            trusting.stop();
            notTrusting.stop();
            expired.stop();
            CyberFTNodeStub.stop(node);
            CyberFTNodeStub.stop(expiredNode);
        }
    }
}
