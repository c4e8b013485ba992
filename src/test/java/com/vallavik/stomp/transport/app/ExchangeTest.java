/*
 * Runs end-to-end exchanges against one embedded Artemis broker on a free port. A single
 * long-lived TERMT terminal process, held in static fields, serves every test. Each test drops a
 * document into the terminal's input folder and polls the working folder or the broker queues for
 * the result. Setup prepares edge cases before the first start: a missing first certificate file,
 * a receiver whose only certificate file does not exist, a second keystore, a document already
 * waiting in input, one left in processing, and a non-UTF-8 default encoding. Each test uses its
 * own DocId and file name so that results in the shared folders stay apart.
 */
package com.vallavik.stomp.transport.app;

import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.util.EncryptionUtils;
import com.vallavik.stomp.transport.app.util.XMLUtils;
import com.vallavik.stomp.transport.stub.CyberFTNodeStub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.activemq.artemis.api.core.ICoreMessage;
import org.apache.activemq.artemis.api.core.Message;
import org.apache.activemq.artemis.core.server.MessageReference;
import org.apache.activemq.artemis.core.server.Queue;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.utils.collections.LinkedListIterator;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Отправка и прием через заглушку узла CyberFT: терминал TERMT отправляет документы сам себе.
 */
public class ExchangeTest {

    /**
     * Dated folders such as processed, errors/input and errors/output end with this value, read
     * once when the class loads and appended to every such path checked.
     */
    private static final String DAY = XMLUtils.getCurrentDay();
    private static EmbeddedActiveMQ node;
    private static int port;
    private static Terminal terminal;

    @BeforeClass
    public static void startNodeAndTerminal() throws Exception {
        port = Terminal.freePort();
        // Three logins are created: TERMT for the shared terminal, TERMD for the jsvc daemon and
        // TERMB for the second-certificate sender. The three nulls leave the SSL acceptor off.
        node = CyberFTNodeStub.start(port, Map.of("TERMT", "passT", "TERMD", "passD", "TERMB", "passB"), null, null, null);
        // OTHER has a certificate so the terminal can encrypt documents claiming that sender.
        // TERMB is listed with TERMT2.der because TERMB's documents are signed with the TERMT2 key
        // in the second-certificate test.
        terminal = new Terminal("TERMT", "passT", "tcp://127.0.0.1:" + port,
                Map.of("TERMT", "TERMT.der", "OTHER", "OTHER.der", "TERMB", "TERMT2.der"));
        // после каждого обмена терминал перезапускается: пауза, чтобы обработка успела закончиться
        terminal.config.setDelayRetryInMillis(2000);
        // файла первого сертификата TERMT нет: остальные сертификаты все равно загружаются
        terminal.config.getCertificates().put("TERMT", List.of("missing.der", "TERMT.der"));
        // GONE has a certificate entry whose file is never copied into certs, which drives the
        // test expecting such documents to end in errors/input.
        terminal.config.getCertificates().put("GONE", List.of("gone.der"));
        // второе хранилище ключей терминала
        terminal.config.getSecurity().setSignerConfigs(List.of(terminal.config.getSecurity().getSignerConfigs().get(0), termt2Signer(terminal)));
        // документ, который уже лежит во входной папке при старте
        Files.createDirectories(terminal.path("input"));
        // Files written here exist before the process starts, so they exercise startup handling
        // rather than the running watcher.
        Files.write(terminal.path("input/first.xml"),
                Terminal.document("DOC-FIRST", "TERMT", "TERMT", "MT103").getBytes(StandardCharsets.UTF_8));
        // документ, перенесенный в processing, но не отправленный до остановки
        Files.createDirectories(terminal.path("processing"));
        Files.write(terminal.path("processing/stranded.xml"),
                Terminal.document("DOC-STRANDED", "TERMT", "TERMT", "MT103").getBytes(StandardCharsets.UTF_8));
        // кодировка по умолчанию не UTF-8
        terminal.start("-Dfile.encoding=ISO-8859-1");
    }

    @AfterClass
    public static void stop() {
        // The null checks cover a setup that failed partway. The terminal process is destroyed
        // before the broker goes down.
        if (terminal != null) terminal.stop();
        if (node != null) CyberFTNodeStub.stop(node);
    }

    @Test
    public void documentIsSentReceivedDecryptedAndAnswered() throws Exception {
        // first.xml and stranded.xml were placed before start, so the loop checks one document
        // from each route: present at startup, left in processing, and arriving while running.
        terminal.putInput("second.xml", Terminal.document("DOC-SECOND", "TERMT", "TERMT", "MT103"));
        Map<String, String> files = Map.of("DOC-FIRST", "first.xml", "DOC-SECOND", "second.xml", "DOC-STRANDED", "stranded.xml");
        for (String docId : files.keySet()) {
            // The received copy is named from DocType and DocId, for example
            // output/MT103_DOC-FIRST.xml. Because TERMT is both sender and receiver, each such
            // file proves a round trip through the broker.
            String received = "output/MT103_" + docId + ".xml";
            terminal.await(received, 60, () -> Files.exists(terminal.path(received)));
            String content = terminal.read(received);
            assertTrue(content, content.contains("<Purpose>" + docId + "</Purpose>") && content.contains("Платеж " + docId));
            // The Purpose and Comment checks show that both body and header survived. The absence
            // of EncryptedData shows the body was decrypted before writing.
            assertFalse(content, content.contains("EncryptedData"));

            // The source file is archived under its original file name in the day's processed
            // folder, not under its DocId.
            String processed = "processed" + DAY + "/" + files.get(docId);
            terminal.await(processed, 30, () -> Files.exists(terminal.path(processed)));
            // локальный StatusReport об отправке и StatusReport получателя
            terminal.await("StatusReport ACDC " + docId, 30, () -> statusReports(docId, "ACDC").size() >= 2);
            // у ответного StatusReport свой DocId
            assertFalse(Files.exists(terminal.path("output/StatusReport_" + docId + ".xml")));
        }
        // Ack получателя уходит узлу CyberFT (cyberFTReceiver)
        terminal.await("CFTAck в очереди CYBERFT", 30, () -> queueMessages("CYBERFT").stream().anyMatch(m -> m.startsWith("doc_type=CFTAck\n")));
    }

    @Test
    public void documentFailingSchemaIsRejectedWith706() throws Exception {
        // Removing DocDate makes the document fail schema validation. The replaced text must match
        // document() exactly, or replace changes nothing and the test waits for a rejection that
        // never comes.
        String document = Terminal.document("DOC-BAD", "TERMT", "TERMT", "MT103")
                .replace("<DocDate>2026-12-10T12:00:00+03:00</DocDate>", "");
        terminal.putInput("bad.xml", document);
        // The rejected source lands in errors/input plus the day suffix, and a local StatusReport
        // with RJCT and ErrorCode 706 refers to its DocId.
        terminal.await("errors/input", 60, () -> Files.exists(terminal.path("errors/input" + DAY + "/bad.xml")));
        terminal.await("StatusReport RJCT 706", 30, () -> statusReports("DOC-BAD", "RJCT").stream().anyMatch(r -> r.contains("ErrorCode>706<")));
        assertFalse(Files.exists(terminal.path("processed" + DAY + "/bad.xml")));
    }

    @Test
    public void documentForReceiverWithoutCertificateFileGoesToErrors() throws Exception {
        // GONE is in the certificate map but its file is missing, and the test expects the source
        // in errors/input rather than processed.
        terminal.putInput("gone.xml", Terminal.document("DOC-GONE", "TERMT", "GONE", "MT103"));
        terminal.await("errors/input", 60, () -> Files.exists(terminal.path("errors/input" + DAY + "/gone.xml")));
        assertFalse(Files.exists(terminal.path("processed" + DAY + "/gone.xml")));
    }

    @Test
    public void documentEncryptedForSecondCertificateIsDecrypted() throws Exception {
        // TERMB подписывает ключом TERMT2 и шифрует для TERMT вторым сертификатом терминала
        Terminal sender = new Terminal("TERMB", "passB", "tcp://127.0.0.1:" + port, Map.of("TERMT", "TERMT2.der"));
        // Replacing the list drops the default TERMT.p12 signer, leaving only TERMT2.p12.
        sender.config.getSecurity().setSignerConfigs(List.of(termt2Signer(sender)));
        try {
            sender.start();
            sender.putInput("second-cert.xml", Terminal.document("DOC-SECOND-CERT", "TERMB", "TERMT", "MT103"));
            // The wait is on the shared terminal's output, which can only receive this document
            // through its second keystore.
            terminal.await("документ от TERMB", 60, () -> Files.exists(terminal.path("output/MT103_DOC-SECOND-CERT.xml")));
        } finally {
            // The sender is stopped even when the wait times out, so its process does not outlive
            // the test.
            sender.stop();
        }
    }

    @Test
    public void documentSignedNotBySenderIsRejectedWith116() throws Exception {
        // SenderId OTHER, а подписывает ключ TERMT
        terminal.putInput("foreign.xml", Terminal.document("DOC-FOREIGN", "OTHER", "TERMT", "MT103"));
        // An incoming document that fails the signer check is written to errors/output under the
        // same DocType_DocId name it would have had in output.
        String error = "errors/output" + DAY + "/MT103_DOC-FOREIGN.xml";
        terminal.await(error, 60, () -> Files.exists(terminal.path(error)));
        assertFalse(Files.exists(terminal.path("output/MT103_DOC-FOREIGN.xml")));
        // The rejection goes to the queue of the claimed sender OTHER. Browsing that queue must
        // find a CFTStatusReport with RJCT and error code 116 for DOC-FOREIGN.
        terminal.await("RJCT 116 отправителю OTHER", 30, () -> queueMessages("OTHER").stream()
                .anyMatch(m -> m.startsWith("doc_type=CFTStatusReport\n") && m.contains("DOC-FOREIGN") && m.contains(">RJCT<") && m.contains("ErrorCode>116<")));
    }

    @Test
    public void receivedStatusReportFailingCheckGoesToErrors() throws Exception {
        // тело StatusReport, отправленного из входной папки, зашифровано после подписи: подпись не сходится
        terminal.putInput("report.xml", Terminal.document("DOC-REPORT", "TERMT", "TERMT", "CFTStatusReport"));
        // Received StatusReports are named StatusReport_ plus the DocId, here the id written in
        // the input document.
        String error = "errors/output" + DAY + "/StatusReport_DOC-REPORT.xml";
        terminal.await(error, 60, () -> Files.exists(terminal.path(error)));
        assertFalse(Files.exists(terminal.path("output/StatusReport_DOC-REPORT.xml")));
    }

    @Test
    public void daemonStartsAndStopsUnderJsvc() throws Exception {
        // The test is skipped rather than failed where jsvc is not executable at this path.
        File jsvc = new File("/usr/bin/jsvc");
        Assume.assumeTrue("jsvc не установлен", jsvc.canExecute());
        Terminal daemon = new Terminal("TERMD", "passD", "tcp://127.0.0.1:" + port, Map.of("TERMD", "TERMT.der"));
        // The daemon does not go through Terminal.start, so the config and the input document are
        // written here by hand.
        daemon.writeConfig();
        Files.createDirectories(daemon.path("input"));
        Files.write(daemon.path("input/daemon.xml"),
                Terminal.document("DOC-DAEMON", "TERMD", "TERMD", "MT103").getBytes(StandardCharsets.UTF_8));
        Path pid = daemon.path("jsvc.pid");
        // These options are shared by start and stop. jsvc runs Application in the daemon's folder
        // with the test class path, keeps its pid file there and sends both output streams to
        // console.log.
        List<String> common = List.of(jsvc.getPath(), "-java-home", System.getProperty("java.home"),
                "-cwd", daemon.dir.toString(), "-pidfile", pid.toString(),
                "-outfile", daemon.path("console.log").toString(), "-errfile", "&1",
                "-cp", System.getProperty("java.class.path"));
        String main = Application.class.getName();
        try {
            // -wait: jsvc ждет, пока start() демона вернет управление
            List<String> start = new ArrayList<>(common);
            start.addAll(List.of("-wait", "10"));
            // jsvc exits with 0 here only after the daemon's start has returned within the 10
            // seconds given by -wait.
            assertTrue(run(start, main) == 0);
            daemon.await("принятый документ", 60, () -> Files.exists(daemon.path("output/MT103_DOC-DAEMON.xml")));
            List<String> stop = new ArrayList<>(common);
            stop.add("-stop");
            assertTrue(run(stop, main) == 0);
            // The stop is confirmed by jsvc removing its pid file.
            daemon.await("остановка демона", 30, () -> !Files.exists(pid));
        } finally {
            // If the pid file is still there, the daemon is killed by its pid so it cannot outlive
            // the test.
            if (Files.exists(pid)) new ProcessBuilder("kill", "-9", Files.readString(pid).trim()).start().waitFor();
        }
    }

    /** Хранилище TERMT2.p12: пароль ключа отличается от пароля хранилища */
    private static Config.SignerConfig termt2Signer(Terminal terminal) throws IOException {
        // Files.copy fails if the target already exists, so this is called at most once per
        // terminal.
        Files.copy(Terminal.KEYS.resolve("TERMT2.p12"), terminal.path("keystore/TERMT2.p12"));
        Config.SignerConfig signerConfig = new Config.SignerConfig();
        signerConfig.setAutoSignerKeyStorePath("keystore/TERMT2.p12");
        // The passwords are stored through encryptPswd, as the Terminal constructor does. The key
        // password secret2 differs from the store password, so both must be read separately.
        signerConfig.setAutoSignerKeyStorePassword(EncryptionUtils.encryptPswd(Terminal.KEY_PASSWORD));
        signerConfig.setAutoSignerPrivateKeyPassword(EncryptionUtils.encryptPswd("secret2"));
        return signerConfig;
    }

    private static int run(List<String> command, String main) throws Exception {
        List<String> full = new ArrayList<>(command);
        full.add(main);
        // inheritIO sends jsvc's own output to the test console. The value returned is jsvc's exit
        // code, not the daemon's.
        return new ProcessBuilder(full).inheritIO().start().waitFor();
    }

    private static List<String> statusReports(String refDocId, String statusCode) {
        // Files.list throws while output does not exist yet; the catch turns that into an empty
        // list so await keeps polling.
        try (Stream<Path> files = Files.list(terminal.path("output"))) {
            return files.filter(f -> f.getFileName().toString().startsWith("StatusReport_"))
                    .map(ExchangeTest::readQuietly)
                    .filter(c -> c.contains("RefDocId>" + refDocId + "<") && c.contains(">" + statusCode + "<"))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            return List.of();
        }
    }

    private static String readQuietly(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A file that cannot be read, for example one already moved, reads as empty and simply
            // does not match.
            return "";
        }
    }

    /** Сообщения, ожидающие в очереди заглушки: "doc_type=...\n" и содержимое */
    private static List<String> queueMessages(String queueName) {
        List<String> messages = new ArrayList<>();
        // locateQueue gives null until the first message auto-creates the queue, which is treated
        // as an empty queue.
        Queue queue = node.getActiveMQServer().locateQueue(queueName);
        if (queue == null) return messages;
        // browserIterator reads without consuming, and the try closes the iterator.
        try (LinkedListIterator<MessageReference> iterator = queue.browserIterator()) {
            while (iterator.hasNext()) {
                ICoreMessage message = iterator.next().getMessage().toCore();
                // Each entry starts with doc_type=, the property value and a newline, so callers
                // can test the type with startsWith.
                String docType = "doc_type=" + message.getStringProperty("doc_type") + "\n";
                if (message.getType() == Message.TEXT_TYPE) {
                    // Text messages hold their body as a nullable simple string. Other message
                    // types are read as raw bytes and decoded as UTF-8.
                    messages.add(docType + message.getReadOnlyBodyBuffer().readNullableSimpleString());
                } else {
                    byte[] body = new byte[message.getBodyBufferSize()];
                    message.getReadOnlyBodyBuffer().readBytes(body);
                    messages.add(docType + new String(body, StandardCharsets.UTF_8));
                }
            }
        }
        return messages;
    }
}
