/*
 * Runs Application's --wizard mode inside the test JVM, with System.in replaced by scripted
 * answers and System.out discarded. The config it edits is written by Terminal with an empty login
 * password and an empty private key password. The saved YAML is then reloaded to check that the
 * new passwords are stored encrypted, the keystore password is kept and the folder settings are
 * still written.
 */
package com.vallavik.stomp.transport.app;

import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.util.ConfigUtil;
import com.vallavik.stomp.transport.app.util.EncryptionUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Мастер --wizard: ответы вводятся по строке, как с терминала.
 */
public class WizardTest {

    @Test
    public void wizardStoresEncryptedPasswordsAndKeepsFolders() throws Exception {
        Terminal terminal = new Terminal("TERMT", "passT", "tcp://127.0.0.1:61613", Map.of("TERMT", "TERMT.der"));
        // конфиг не валиден: пароль CyberFT не задан
        terminal.config.setCyberFTPass("");
        Config.SignerConfig signerConfig = terminal.config.getSecurity().getSignerConfigs().get(0);
        signerConfig.setAutoSignerPrivateKeyPassword("");
        Path configPath = terminal.writeConfig();

        // The wizard is expected to read and save the file named by this property, since the
        // result is loaded from the same path.
        System.setProperty("app.configurationFile", configPath.toString());
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        // пустые пароли спрашиваются без вопроса; хранилище ключей меняем, но его пароль оставляем
        System.setIn(new LineByLineInput("new-pass", "y", "n", "key-pass"));
        // Output goes to a buffer that is never read, which keeps the wizard's prompts out of the
        // test log.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        try {
            Application.main(new String[]{"--wizard"});
        } finally {
            // The real streams are restored even if main throws, so later tests are not left
            // reading the scripted input.
            System.setIn(stdin);
            System.setOut(stdout);
        }

        Config saved = ConfigUtil.loadConfig(configPath.toString());
        assertEquals("new-pass", EncryptionUtils.decryptPswd(saved.getCyberFTPass()));
        Config.SignerConfig savedSigner = saved.getSecurity().getSignerConfigs().get(0);
        assertEquals(Terminal.KEY_PASSWORD, EncryptionUtils.decryptPswd(savedSigner.getAutoSignerKeyStorePassword()));
        assertEquals("key-pass", EncryptionUtils.decryptPswd(savedSigner.getAutoSignerPrivateKeyPassword()));
        String yaml = terminal.read("config/app_config.yaml");
        // The test never sets these folders, so their values come from Config itself and must
        // still be present after the save.
        for (String folder : List.of("pathProcessedFolder: \"processed/\"", "pathErroneousOutputFiles: \"errors/output\"")) {
            assertTrue(yaml, yaml.contains(folder));
        }
    }

    /** Каждое чтение отдает одну строку, как терминал */
    private static class LineByLineInput extends InputStream {
        /**
         * Each queued entry is one answer plus its newline; any unread rest of a line is pushed
         * back to the front.
         */
        private final Deque<byte[]> lines = new ArrayDeque<>();

        LineByLineInput(String... answers) {
            for (String answer : answers) lines.add((answer + "\n").getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            // Single-byte reads go through the bulk read, so a line handed out one byte at a time
            // has its rest pushed back after each byte.
            return read(one, 0, 1) < 0 ? -1 : one[0];
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            byte[] line = lines.poll();
            // Once all answers are used, every read reports end of stream.
            if (line == null) return -1;
            int count = Math.min(length, line.length);
            System.arraycopy(line, 0, buffer, offset, count);
            // For example, a 4-byte read of new-pass plus its newline (9 bytes) returns new-, and
            // the 5 remaining bytes come back on the next read. A read never runs into the next
            // line, which keeps each read to at most one line.
            if (count < line.length) lines.push(Arrays.copyOfRange(line, count, line.length));
            return count;
        }
    }
}
