/*
 * Checks reconnect pacing and recovery. A plain ServerSocket on the node's port accepts and
 * immediately closes each connection, counting attempts for 15 seconds. Then a real broker is
 * started on the same port, and a document dropped into input must come back through it.
 */
package com.vallavik.stomp.transport.app;

import com.vallavik.stomp.transport.stub.CyberFTNodeStub;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Узел недоступен: терминал повторяет подключение с паузой delayRetryInMillis, а когда узел появляется, работает дальше.
 */
public class ReconnectTest {

    @Test
    public void retriesAtConfiguredPaceAndCarriesOnWhenNodeIsBack() throws Exception {
        int port = Terminal.freePort();
        Terminal terminal = new Terminal("TERMT", "passT", "tcp://127.0.0.1:" + port, Map.of("TERMT", "TERMT.der"));
        EmbeddedActiveMQ node = null;
        try {
            int attempts = 0;
            // узел, который принимает соединение и сразу закрывает его
            try (ServerSocket broken = new ServerSocket(port)) {
                // The 200 ms accept timeout lets the loop recheck its deadline between attempts.
                broken.setSoTimeout(200);
                terminal.start();
                long end = System.currentTimeMillis() + 15000;
                // The cap of 100 ends the loop early if attempts arrive far faster than the
                // configured 1000 ms pause; the assertion then rejects that count.
                while (System.currentTimeMillis() < end && attempts < 100) {
                    try (Socket socket = broken.accept()) {
                        attempts++;
                    } catch (SocketTimeoutException e) {
                        // ждем следующую попытку
                    }
                }
            }
            // паузы по 1 секунде: за 15 секунд не больше 16 попыток, с учетом старта JVM не меньше 5
            assertTrue("Попыток подключения: " + attempts, attempts >= 5 && attempts <= 16);
            // The terminal must survive the failed connections rather than exit.
            assertTrue(terminal.isAlive());

            // The ServerSocket was closed by its try block, which frees the port for the broker.
            node = CyberFTNodeStub.start(port, Map.of("TERMT", "passT"), null, null, null);
            terminal.putInput("after.xml", Terminal.document("DOC-AFTER", "TERMT", "TERMT", "MT103"));
            terminal.await("документ после восстановления связи", 60,
                    () -> Files.exists(terminal.path("output/MT103_DOC-AFTER.xml")));
        } finally {
            terminal.stop();
            if (node != null) CyberFTNodeStub.stop(node);
        }
    }
}
