/*
 * Checks that the application, run in its own JVM through Terminal, refuses four incomplete
 * configurations. In each case it must log its start line and the specific reason, report the
 * invalid config and exit on its own, all without reaching the broker-server stage. Each case
 * builds a fresh Terminal and breaks exactly one config field before starting it.
 */
package com.vallavik.stomp.transport.app;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Неполный конфиг: приложение сообщает причину и завершается.
 */
public class ApplicationTest {

    @Test
    public void incompleteConfigIsRefusedAndProgramEnds() throws Exception {
        assertRefused(terminal -> terminal.config.setCyberFTPass(""), "Не заданы идентификационные данные терминала!");
        assertRefused(terminal -> terminal.config.setCertificates(Collections.emptyMap()), "Список сертификатов пуст!");
        assertRefused(terminal -> terminal.config.getSecurity().setSignerConfigs(Collections.emptyList()),
                "Конфиг не содержит настроек хранилища ключей!");
        // A missing security section must produce the same reason as an empty signer list.
        assertRefused(terminal -> terminal.config.setSecurity(null), "Конфиг не содержит настроек хранилища ключей!");
    }

    private static void assertRefused(Consumer<Terminal> incomplete, String reason) throws Exception {
        // The certificate map and credentials are otherwise complete, so the mutated field is the
        // only thing missing.
        Terminal terminal = new Terminal("TERMT", "passT", "tcp://127.0.0.1:" + Terminal.freePort(), Map.of("TERMT", "TERMT.der"));
        incomplete.accept(terminal);
        terminal.start();
        // The process has 30 seconds to exit by itself; one that keeps running fails the await,
        // which prints its console.
        terminal.await("завершение приложения", 30, () -> !terminal.isAlive());
        String console = terminal.console();
        assertTrue(console, console.contains("Старт приложения") && console.contains(reason)
                && console.contains("Процесс завершен, конфиг не валиден!"));
        assertFalse(console, console.contains("Сервер брокера"));
    }
}
