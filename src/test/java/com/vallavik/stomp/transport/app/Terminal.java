/*
 * Builds one test terminal: a temporary working folder with copies of keys and certificates, plus
 * an in-memory Config. Tests change that Config before start, which writes it as YAML and launches
 * Application in a child JVM with the folder as its working directory. The child's console goes to
 * console.log in that folder, which console, consoleCount and await read back. Helpers place input
 * files in one move, build sample documents and find free ports.
 */
package com.vallavik.stomp.transport.app;

import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.domain.DigestAlg;
import com.vallavik.stomp.transport.app.util.ConfigUtil;
import com.vallavik.stomp.transport.app.util.EncryptionUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Терминал для тестов: рабочая папка с конфигом и ключами из src/test/resources/keys,
 * запуск Application в отдельной JVM, как его запускает пользователь.
 */
class Terminal {

    /**
     * The path is resolved against the test JVM's working directory.
     */
    static final Path KEYS = Paths.get("src/test/resources/keys").toAbsolutePath();
    static final String KEY_PASSWORD = "secret1";

    final Path dir;
    final Config config = new Config();
    /**
     * This is null until start. isAlive needs start to have been called, while stop also accepts a
     * terminal that was never started.
     */
    private Process process;

    /**
     * @param certificates имя клиента и файл его сертификата в KEYS
     */
    Terminal(String login, String password, String uri, Map<String, String> certificates) throws IOException {
        // Each terminal gets a fresh temporary folder, so several terminals with the same login
        // share no files.
        dir = Files.createTempDirectory("terminal-" + login);
        Files.createDirectories(dir.resolve("keystore"));
        Files.createDirectories(dir.resolve("certs"));
        // Every terminal gets TERMT.p12 as its first keystore, whatever its login.
        Files.copy(KEYS.resolve("TERMT.p12"), dir.resolve("keystore/TERMT.p12"));

        config.setCyberFTLogin(login);
        config.setCyberFTPass(EncryptionUtils.encryptPswd(password));
        config.setCyberFTURI(URI.create(uri));
        config.setCyberFTReceiver("CYBERFT");
        // The schema path is made absolute because the child JVM runs in the temporary folder.
        config.setPathXSDSchemes(Paths.get("xsd").toAbsolutePath() + "/");
        config.setDigestAlg(DigestAlg.SHA256);
        config.setDelayRetryInMillis(1000);
        Config.SignerConfig signerConfig = new Config.SignerConfig();
        signerConfig.setAutoSignerKeyStorePath("keystore/TERMT.p12");
        signerConfig.setAutoSignerKeyStorePassword(EncryptionUtils.encryptPswd(KEY_PASSWORD));
        signerConfig.setAutoSignerPrivateKeyPassword(EncryptionUtils.encryptPswd(KEY_PASSWORD));
        // singletonList is immutable, so tests replace the signer list through setSignerConfigs
        // rather than adding to it.
        config.getSecurity().setSignerConfigs(Collections.singletonList(signerConfig));
        // A mutable HashMap lets tests put extra entries after construction. Each value is a
        // one-element list holding a file name relative to certs.
        Map<String, List<String>> certs = new java.util.HashMap<>();
        for (Map.Entry<String, String> entry : certificates.entrySet()) {
            Files.copy(KEYS.resolve(entry.getValue()), dir.resolve("certs").resolve(entry.getValue()));
            certs.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }
        config.setCertificates(certs);
    }

    Path writeConfig() throws IOException {
        Path path = dir.resolve("config/app_config.yaml");
        Files.createDirectories(path.getParent());
        ConfigUtil.updateConfig(config, path.toString());
        // The path is returned so the wizard test can point app.configurationFile at it.
        return path;
    }

    /** java [jvmOptions] -cp ... Application в рабочей папке терминала */
    Terminal start(String... jvmOptions) throws IOException {
        // The config is written again on every start, so changes made to config before this call
        // take effect in the child.
        writeConfig();
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports=java.base/sun.security.x509=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), Application.class.getName()));
        // The JVM options go straight after the java executable. For example,
        // start("-Dfile.encoding=ISO-8859-1") runs java -Dfile.encoding=ISO-8859-1
        // --add-exports=... -cp ... Application.
        command.addAll(1, List.of(jvmOptions));
        // Standard error is merged into standard output, and both replace any earlier console.log
        // in this folder.
        process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("console.log").toFile()).start();
        return this;
    }

    boolean isAlive() {
        return process.isAlive();
    }

    void stop() {
        // destroyForcibly does not wait for the process to end.
        if (process != null) process.destroyForcibly();
    }

    String console() throws IOException {
        Path log = dir.resolve("console.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    long consoleCount(String text) {
        try {
            // This counts matching lines, not occurrences, and gives 0 when the log cannot be
            // read.
            return console().lines().filter(line -> line.contains(text)).count();
        } catch (IOException e) {
            return 0;
        }
    }

    Path path(String relative) {
        return dir.resolve(relative);
    }

    String read(String relative) throws IOException {
        return new String(Files.readAllBytes(path(relative)), StandardCharsets.UTF_8);
    }

    /** Ждать условия до timeoutSeconds, иначе тест падает с выводом терминала */
    void await(String what, int timeoutSeconds, BooleanSupplier condition) throws Exception {
        // The condition is checked before the deadline, so one that is already true returns at
        // once. Otherwise it is polled every 200 ms, and a timeout fails with the whole console
        // log.
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                assertTrue("Не дождались: " + what + "\n" + console(), false);
            }
            Thread.sleep(200);
        }
    }

    /** Положить документ во входную папку: сначала во временный файл, затем переименовать */
    void putInput(String fileName, String content) throws IOException {
        Path input = Files.createDirectories(path("input"));
        // The temporary file is written outside input, so the document appears in input only once
        // fully written. The move fails if that name already exists there.
        Path temp = Files.write(dir.resolve(fileName + ".tmp"), content.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, input.resolve(fileName));
    }

    static String document(String docId, String senderId, String receiverId, String docType) {
        // DocDate and the body are fixed, and only DocId, SenderId, ReceiverId and DocType vary.
        // DocId is repeated in Comment and Purpose so that received copies can be checked by
        // content.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Document xmlns=\"http://cyberft.ru/xsd/cftdoc.01\">\n"
                + "  <Header>\n"
                + "    <DocId>" + docId + "</DocId>\n"
                + "    <DocDate>2026-12-10T12:00:00+03:00</DocDate>\n"
                + "    <SenderId>" + senderId + "</SenderId>\n"
                + "    <ReceiverId>" + receiverId + "</ReceiverId>\n"
                + "    <DocType>" + docType + "</DocType>\n"
                + "    <DocDetails><Comment>Платеж " + docId + "</Comment></DocDetails>\n"
                + "  </Header>\n"
                + "  <Body mimeType=\"application/xml\">\n"
                + "    <Payment xmlns=\"urn:test:payment\"><Amount>100.00</Amount><Purpose>" + docId + "</Purpose></Payment>\n"
                + "  </Body>\n"
                + "</Document>\n";
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a port. The socket is closed before returning, so the port
        // is free but not reserved for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
