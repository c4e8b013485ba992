/*
 * Keeps one STOMP connection to the broker named in the configuration and moves envelope documents
 * over it. Building the singleton creates the Stomp client, adding an SSL context with
 * LocalTrustManager for an ssl URI; connect must then succeed before sendMessage or
 * receiveMessages, which both use the shared connection field. Outgoing documents go as SEND
 * frames to INPUT and count as delivered only when a RECEIPT with the matching id comes back, and
 * the outcome is reported through DocumentController. Incoming frames arrive on a
 * client-acknowledged subscription named after the login, and each MESSAGE is answered with an ACK
 * document, processed, then acknowledged to the broker. Blocking calls wait on Promise objects
 * that the asynchronous callbacks complete.
 */
package com.vallavik.stomp.transport.app.stomp;

import com.vallavik.stomp.transport.app.controller.ConfigController;
import com.vallavik.stomp.transport.app.controller.DocumentController;
import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.domain.xml.DocumentType;
import com.vallavik.stomp.transport.app.domain.xml.EnvelopeDocument;
import com.vallavik.stomp.transport.app.domain.xml.StatusCode;
import com.vallavik.stomp.transport.app.util.EncryptionUtils;
import com.vallavik.stomp.transport.app.util.MarshalingUtils;
import com.vallavik.stomp.transport.app.util.XMLUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.fusesource.hawtbuf.AsciiBuffer;
import org.fusesource.hawtbuf.Buffer;
import org.fusesource.stomp.client.Callback;
import org.fusesource.stomp.client.CallbackConnection;
import org.fusesource.stomp.client.Constants;
import org.fusesource.stomp.client.Promise;
import org.fusesource.stomp.client.Stomp;
import org.fusesource.stomp.codec.StompFrame;
import org.junit.Assert;
import org.w3c.dom.Document;

public class TransportClient {

    private static final Logger log = LogManager.getLogger(TransportClient.class);
    /**
     * Must stay above instance: static fields initialize in declaration order, and creating
     * instance runs initialiseStompClient, which reads config.
     */
    private static Config config = ConfigController.getInstance().getConfig();
    private static TransportClient instance = new TransportClient();
    private static final DocumentController documentController = new DocumentController();
    /**
     * Built while the singleton is constructed, so an exception here surfaces during class
     * initialization of TransportClient.
     */
    private final Stomp stomp = initialiseStompClient();

    /**
     * Set only in connect's success callback; every send, request and receive goes through this
     * field.
     */
    private CallbackConnection connection = null;

    public static TransportClient getInstance() {
        return instance;
    }

    private TransportClient() {
    }

    public void connect() throws Exception {
        // Closes any previous connection first; the field keeps referencing it until a new
        // connection succeeds.
        if (connection != null) connection.close(null);

        final Promise<Void> result = new Promise<Void>();
        Callback<CallbackConnection> connectionCallback = new Callback<CallbackConnection>() {
            @Override
            public void onFailure(Throwable value) {
                log.error("Ошибка подключения к серверу: {} ", value.getMessage());
                result.onFailure(value);
            }

            @Override
            public void onSuccess(CallbackConnection callbackConnection) {
                connection = callbackConnection;
                StompFrame connectedFrame = connection.connectedFrame();
                // Throws AssertionError inside the callback if the broker's first frame is not
                // CONNECTED.
                Assert.assertTrue(connectedFrame.action().equals(Constants.CONNECTED));
                String sessionHeader = connectedFrame.getHeader(Constants.SESSION).toString();
                log.debug("Полученный заголовок: {}", sessionHeader);
                // Resumes the connection, then releases the thread blocked in result.await.
                connection.resume();
                result.onSuccess(null);
            }
        };
        stomp.connectCallback(connectionCallback);
        try {
            // Blocks until one of the callbacks completes the promise; a connection failure is
            // rethrown from await.
            result.await();
        } catch (Throwable t) {
            if (connection != null) {
                log.error("Соединение с сервером будет закрыто.");
                connection.close(null);
            }
            throw t;
        }
    }

    /**
     * Closes the current connection without a completion callback; onFailure calls this on every
     * communication error.
     */
    public void disconnect(Promise<?> result) {
        if (connection != null) connection.close(null);
    }

    public Stomp initialiseStompClient() {
        URI cyberFTURI = config.getCyberFTURI();
        Stomp stomp = new Stomp(cyberFTURI);
        String cyberFTLogin = config.getCyberFTLogin();
        log.info("Сервер брокера : {}", cyberFTURI);
        log.info("Пользователь : {}", cyberFTLogin);
        stomp.setLogin(cyberFTLogin);
        // The stored password is decrypted by EncryptionUtils before being given to the client.
        stomp.setPasscode(EncryptionUtils.decryptPswd(config.getCyberFTPass()));

        //for ssl
        if (cyberFTURI.getScheme().equalsIgnoreCase("SSL")) {
            log.info("Используется подключение SSL");
            SSLContext context = getSslContext();
            stomp.setSslContext(context);
        }
        return stomp;
    }

    private SSLContext getSslContext() {
        SSLContext context = null;
        try {
            context = SSLContext.getInstance("SSL");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the JVM's default trust store, which
            // LocalTrustManager falls back on.
            tmf.init((KeyStore) null);

            X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            TrustManager tm = new LocalTrustManager(defaultTrustManager);

            // No key managers, so no client certificate is offered; a null random source selects
            // the default one.
            context.init(null, new TrustManager[]{tm}, null);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // These exceptions are only printed; the method then returns null or a context whose
            // init did not complete.
            e.printStackTrace();
        }
        return context;
    }


    public void sendMessage(Document processedDocument) throws Exception {
        log.info("Отсылка сообщения");
        EnvelopeDocument envelopeDocument = MarshalingUtils.getEnvelopeDocument(processedDocument);
        
        // A marshaling failure reaches the caller as an exception, before anything is sent and
        // before any status report.
        if (envelopeDocument == null) {
        	throw new Exception("Ошибка маршалинга. envelopeDocument is null.");
        }
        
        EnvelopeDocument.Header.RefDoc refDoc = envelopeDocument.getHeader().getRefDoc();

        String docStr = XMLUtils.convertDocumentToString(processedDocument);

        final Promise<Void> result = new Promise<Void>();
        createAndSendMessage(connection, envelopeDocument.getHeader(), docStr, result);

        try {
            // Success means the matching RECEIPT arrived, giving status ACDC with 0; any failure,
            // including a wrong or missing receipt, is caught and reported as RJCT with -1 instead
            // of being thrown.
            result.await();
            documentController.notifyByStatusReport(refDoc, StatusCode.ACDC, 0);
        } catch (Throwable t) {
            documentController.notifyByStatusReport(refDoc, StatusCode.RJCT, -1);
        }
    }


    private void createAndSendMessage(CallbackConnection connection, EnvelopeDocument.Header header, String docStr, Promise<Void> result) {
        // A null header fails the promise at once and nothing is sent.
        if (header == null) {
            Exception e = new Exception("Документ не правильно сформирован:\n" + docStr);
            result.onFailure(e);
            return;
        }
        final StompFrame request = createSendFrame(docStr, header.getDocId(), header.getDocTypeId(), header.getSenderId());
        // routeKey in the log4j thread context tags only the next log line as transport output;
        // removing it keeps later lines untagged.
        ThreadContext.put("routeKey", "transport"); //$NON-NLS-1$
        log.info("SEND: Подписанный и зашифрованный документ :\n {}", docStr);
        ThreadContext.remove("routeKey"); //$NON-NLS-1$
        log.info("Отсылка документа {} {}", header.getDocTypeId(), header.getDocId());
        Callback<StompFrame> sendCallback = new Callback<StompFrame>() {

            @Override
            public void onFailure(Throwable value) {
                TransportClient.onFailure(value, result, connection);
            }

            @Override
            public void onSuccess(StompFrame reply) {
                AsciiBuffer action = reply.action();
                String receiptIdIncome = null;
                // The request's receipt header is read only when the reply arrives, after
                // connection.request has sent the frame.
                final String receiptId = StompFrame.decodeHeader(request.getHeader(Constants.RECEIPT_REQUESTED));
                if (action != null && action.equals(Constants.RECEIPT)) {
                    receiptIdIncome = StompFrame.decodeHeader(reply.getHeader(Constants.RECEIPT_ID));
                }
                // If the reply is not a RECEIPT, for example an ERROR frame, receiptIdIncome stays
                // null, equalsIgnoreCase returns false and the send fails.
                if (receiptId.equalsIgnoreCase(receiptIdIncome)) {
                    log.info("Сообщение {} {} добавлено в очередь успешно, получен RECEIPT {}", header.getDocTypeId(), header.getDocId(), receiptId);
                    result.onSuccess(null);
                } else {
                    log.error("Неожидаемая ситуация. Ожидался RECEIPT:{} , но получено сообщение: {}",
                            receiptId, receiptIdIncome);
                    result.onFailure(new Exception("Unexpected situation."));
                }
            }
        };  //конец создания callback
        try {
            processStompFrame(request, sendCallback);
        } catch (Exception e) {
            // A synchronous exception while sending fails the promise instead of propagating to
            // the caller.
            result.onFailure(new Exception("Unexpected situation."));
        }
    }

    /**
     * Helper метод для использования логов и установки routeKey если отправка сообщения или при полученине сообщения
     *
     * @param request
     * @param responseCallback колбэк для получения ответа
     * @throws Exception
     */
    private void processStompFrame(StompFrame request, Callback<StompFrame> responseCallback) throws Exception {
        ThreadContext.put("routeKey", "stomp"); //$NON-NLS-1$
        log.debug("processStopmFrame:Send StopmFrame:\n {}\n{}", request.toString(),calcContentLogStr(request));
        ThreadContext.remove("routeKey"); //$NON-NLS-1$

        // Without a callback the frame is sent with no reply expected, as done for ACK frames.
        if(responseCallback==null){
            connection.send(request,null);
            return;
        }
        // Wraps the caller's callback so the response is logged under the stomp route key before
        // being passed on.
        Callback<StompFrame> callback = new Callback<StompFrame>() {
            @Override
            public void onFailure(Throwable value) {
                responseCallback.onFailure(value);
            }

            @Override
            public void onSuccess(StompFrame response) {
                ThreadContext.put("routeKey", "stomp"); //$NON-NLS-1$
                log.debug("processStopmFrame:Recieve StopmFrame:\n {}\n{}", response.toString(), calcContentLogStr(response));
                ThreadContext.remove("routeKey"); //$NON-NLS-1$
                responseCallback.onSuccess(response);
            }
        };
        connection.request(request, callback);
    }

    public void receiveMessages() throws Exception {
        final Promise<Void> result = new Promise<>();
        // Receives frames pushed by the broker; an exception while processing one fails the shared
        // promise and disconnects.
        connection.receive(new Callback<StompFrame>() {
            @Override
            public void onFailure(Throwable value) {
                TransportClient.onFailure(value, result, connection);
            }

            @Override
            public void onSuccess(StompFrame value) {
                try {
                    processReceivedMessage(value, connection, result);
                } catch (Exception e) {
                    TransportClient.onFailure(e, result, connection);
                }
            }
        });

        //	build the subscribe frame.
        final String destination = config.getCyberFTLogin();
        // The subscription destination is the login name itself.
        StompFrame subscribeFrame = createSubscribeFrame(destination);

        Callback<StompFrame> subscribeCallback = new Callback<StompFrame>() {
            @Override
            public void onFailure(Throwable value) {
                log.error("Ошибка подключения к очереди входящих сообщений.");
                TransportClient.onFailure(value, result, connection);
            }

            @Override
            public void onSuccess(StompFrame reply) {
                log.info("Подписка на очередь {}: [{}] ", destination, reply.contentAsString().trim());
            }
        };

        // Subscription success only logs. The result promise is completed by a failure in receive,
        // subscribe or processing, or by the RECEIPT outcome of a send started from
        // processReceivedMessage, since those sends get this same promise; await then returns or
        // rethrows.
        processStompFrame(subscribeFrame, subscribeCallback);
        result.await();
    }

    private void processReceivedMessage(StompFrame value, CallbackConnection connection, Promise<Void> result) throws Exception {
        // Frames whose action is not MESSAGE are only logged.
        AsciiBuffer action = value.action();
        ThreadContext.put("routeKey", "stomp"); //$NON-NLS-1$
        log.debug("processReceivedMessage:Recieve StopmFrame:\n {}\n{}", value.toString(),calcContentLogStr(value));
        ThreadContext.remove("routeKey"); //$NON-NLS-1$

        if (action != null && action.equals(Constants.MESSAGE)) {
            String contentAsString = value.contentAsString();
            ThreadContext.put("routeKey", "transport"); //$NON-NLS-1$
            log.info("RECEIVE: Содержимое входного документа :\n {}", contentAsString);
            ThreadContext.remove("routeKey"); //$NON-NLS-1$

            // The body is parsed once here and the envelope is reused by processReceivedDocument.
            EnvelopeDocument envelopeDocument = MarshalingUtils.getEnvelopeDocument(contentAsString);
            EnvelopeDocument.Header envelopeHeader = envelopeDocument.getHeader();
            DocumentType documentType = envelopeHeader.getDocType();
            //если получен не технический документ ACK
            if (documentType != DocumentType.ACK) {
                // создать ACK
                createAndSendAckXml(connection, envelopeHeader, result);
                //StatusReport обрабатывается отдельно
                if (documentType == DocumentType.STATUS_REPORT) {
                    // Status reports get the ACK document but no further reply document.
                    documentController.processStatusReportDocument(contentAsString);
                } else {
                    DocumentController.VerifiedDocument verifiedDoc = documentController.processReceivedDocument(contentAsString, envelopeDocument);
                    // The processed document is sent back through the same path as any outgoing
                    // document, sharing the receive promise.
                    createAndSendMessage(connection, verifiedDoc.getHeader(), verifiedDoc.getDocumentContent(), result);
                }
            } else {
                log.info("RECEIVE: Получен {} {}", documentType, envelopeDocument);
            }
            // подтверждение брокеру только после обработки: необработанное сообщение будет доставлено снова
            StompFrame ackFrame = createAckFrame(value.getHeader(Constants.MESSAGE_ID));
            // The ACK frame is sent without a callback, so its outcome is not checked.
            processStompFrame(ackFrame, null);
        }
    }

    //генерим ACK и отправляем.
    private void createAndSendAckXml(CallbackConnection connection, EnvelopeDocument.Header envelopeHeader, Promise<Void> result) throws Exception {
        // Builds an ACK document for the received document id and sender and sends it like any
        // other document.
        DocumentController.VerifiedDocument verifiedDoc = documentController.generateAckDocument(envelopeHeader.getDocId(), envelopeHeader.getSenderId());
        createAndSendMessage(connection, verifiedDoc.getHeader(), verifiedDoc.getDocumentContent(), result);
    }

    /**
     * Logs, fails the caller's promise and closes the singleton's current connection.
     */
    private static void onFailure(Throwable throwable, Promise<?> result, CallbackConnection connection) {
        log.error("Ошибка связи {}", throwable.getMessage());
        result.onFailure(throwable);
        getInstance().disconnect(null);
    }

    private static StompFrame createSubscribeFrame(String destination) {
        StompFrame subscribeFrame = new StompFrame(Constants.SUBSCRIBE);
        subscribeFrame.addHeader(Constants.DESTINATION, StompFrame.encodeHeader(destination));
        // Client acknowledgement mode: the broker waits for ACK frames carrying the message id,
        // which processReceivedMessage sends after processing.
        subscribeFrame.addHeader(Constants.ACK_MODE, Constants.CLIENT);
        return subscribeFrame;
    }

    private static StompFrame createAckFrame(AsciiBuffer messageId) {
        StompFrame frame = new StompFrame(Constants.ACK);
        frame.addHeader(Constants.MESSAGE_ID, messageId);
        return frame;
    }

    private static StompFrame createSendFrame(String document, String docId, String docType, String senderId) {
        StompFrame sendFrame = new StompFrame(Constants.SEND);
        //КУДА отправлять сообщение
        sendFrame.addHeader(Constants.DESTINATION, StompFrame.encodeHeader("INPUT")); //$NON-NLS-1$
        // Document id, type and sender travel as custom headers next to the body.
        sendFrame.addHeader(StompFrame.encodeHeader("doc_id"), StompFrame.encodeHeader(docId)); //$NON-NLS-1$
        sendFrame.addHeader(StompFrame.encodeHeader("doc_type"), StompFrame.encodeHeader(docType)); //$NON-NLS-1$
        sendFrame.addHeader(StompFrame.encodeHeader("sender_id"), StompFrame.encodeHeader(senderId)); //$NON-NLS-1$

        // The body is the UTF-8 bytes of the document string.
        sendFrame.content(new Buffer(document.getBytes(StandardCharsets.UTF_8)));

        return sendFrame;

    }

    private static String calcContentLogStr(StompFrame frame){
        AsciiBuffer action = frame.action();
        // Bodies of SEND and MESSAGE frames are logged only by length, so a 1500-character
        // document gives Data[1500]; other frames log their full content. The single | evaluates
        // both comparisons and gives the same result as ||.
        if(action.equals(Constants.SEND)|action.equals(Constants.MESSAGE)){
            return "Data[" + frame.contentAsString().length() + "]\n";
        }
        return frame.contentAsString();
    }

}
