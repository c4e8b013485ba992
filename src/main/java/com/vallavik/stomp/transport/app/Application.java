/*
 * Starts the transport either from main or as a Commons Daemon service, then takes one of two
 * paths chosen by the wizard option: a console wizard that re-enters passwords and saves the
 * config, or an endless exchange loop. The loop runs ExchangeCommand on a single-thread executor;
 * each run connects TransportClient, starts folder watching, receives messages, then waits the
 * retry delay before being resubmitted. start must run before stop, which interrupts and joins the
 * thread start created.
 */
package com.vallavik.stomp.transport.app;

import com.vallavik.stomp.transport.app.cli.CheckCyberFTPassCliCommand;
import com.vallavik.stomp.transport.app.cli.CheckKeyStorePassCliCommand;
import com.vallavik.stomp.transport.app.cli.CheckPrivateKeyPassCliCommand;
import com.vallavik.stomp.transport.app.controller.ConfigController;
import com.vallavik.stomp.transport.app.controller.FolderController;
import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.domain.SignerEncryptedFields;
import com.vallavik.stomp.transport.app.stomp.TransportClient;
import com.vallavik.stomp.transport.app.util.EncryptionUtils;

import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Application implements Daemon {

  private final static Logger log = LogManager.getLogger(Application.class);

  /**
   * Created by start(); stop() interrupts it and waits for it to end.
   */
  private Thread exchangeThread;

  public static void main(String[] args) {
    startApplication(args);
  }

  static void start(String[] args) {
    startApplication();
  }

  static void stop(String[] args) {
    System.exit(0);
  }

  @Override
  public void init(DaemonContext context) throws Exception {
    log.debug("Daemon initialized with arguments {}.", context.getArguments());
  }

  @Override
  public void start() throws Exception {
    log.debug("Starting up daemon.");
    exchangeThread = new Thread(() -> startApplication());
    exchangeThread.start();
  }

  @Override
  public void stop() throws Exception {
    log.debug("Stopping daemon.");
    // The loop's future.get() throws InterruptedException on this interrupt, so it shuts its
    // executor down and returns, letting join complete.
    exchangeThread.interrupt();
    exchangeThread.join();
  }

  @Override
  public void destroy() {
    log.debug("Destroying daemon.");
  }


  private static void startApplication(String... args) {

    log.info("Старт приложения");

    OptionParser parser = new OptionParser();
    parser.accepts("wizard");
    // joptsimple throws on any option other than wizard; only whether wizard is present matters.
    OptionSet options = parser.parse( args );

    ConfigController instance = ConfigController.getInstance();
    // Without the wizard an invalid config ends the process with exit status 0; the wizard runs
    // even on an invalid config.
    if (!options.has("wizard") && !instance.isValidConfig()) {
      log.error("Процесс завершен, конфиг не валиден! Запустите приложение в режиме wizard");
      System.exit(0);
    }

    Config config = instance.getConfig();
    log.info("Алгоритм хеширования {}", config.getDigestAlg());

    if(options.has("wizard")) {
      runWizard(config);
    } else {
      runTransportMessageExchange(config);
    }


  }

  private static void runWizard(Config config) {
    log.info("Запуск визарда");


    Config.Security security = config.getSecurity();

    // The stored value is decrypted before binding; write hands the command the config's
    // encrypted-fields object, which its template fills.
    final String cyberFTPass = EncryptionUtils.decryptPswd(config.getCyberFTPass());
    CheckCyberFTPassCliCommand
        .bind(cyberFTPass)
        .write(config.getEncryptedFields());

    List<Config.SignerConfig> signerConfigs = security.getSignerConfigs();
    for(Config.SignerConfig signerConfig : signerConfigs) {
      // A new Scanner is made per key store; hasNext("y") blocks for a token and is true only when
      // it is exactly y, so any other answer skips this key store.
      Scanner scanner = new Scanner(System.in);
      System.out.println("Внести изменения для хранилища ключей " +
          signerConfig.getAutoSignerKeyStorePath()+" y/n?");
      if(scanner.hasNext("y")) {
        final String privateKeyPassword = EncryptionUtils.decryptPswd(signerConfig.getAutoSignerPrivateKeyPassword());
        final String keyStorePassword = EncryptionUtils.decryptPswd(signerConfig.getAutoSignerKeyStorePassword());
        SignerEncryptedFields encryptedFields = signerConfig.getEncryptedFields(config);

        // Both commands share this signer's SignerEncryptedFields, key store password first, then
        // private key password.
        CheckKeyStorePassCliCommand
            .bind(keyStorePassword)
            .write(encryptedFields);

        CheckPrivateKeyPassCliCommand
            .bind(privateKeyPassword)
            .write(encryptedFields);

      }
    }

    ConfigController instance = ConfigController.getInstance();
    instance.updateConfig(config);
  }

  private static void runTransportMessageExchange(Config config) {
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    Runnable command = new ExchangeCommand(config);
    // Each pass blocks until ExchangeCommand.run returns, so only one cycle runs at a time; a
    // failed run is logged and the command is submitted again.
    while(true) {
    log.debug("submit command");
      Future<?> future = executorService.submit(command);
      try {
        future.get();
      } catch (InterruptedException e) {
        // shutdownNow interrupts the running cycle before the loop ends.
        executorService.shutdownNow();
        return;
      } catch (Exception e) {
        log.warn("ExchangeCommand future get result exception", e);
      }
    }
  }

  /**
   * The same instance is reused for every submission, so its fields last for the whole loop.
   */
  private static class ExchangeCommand implements Runnable {

    private final FolderController folderController;
    private Config config;

    public ExchangeCommand(Config config) {
      this.config = config;
      folderController = FolderController.getInstance();
    }

    @Override
    public void run() {
      // A fresh two-thread pool per cycle goes to the folder watcher and is shut down when the
      // cycle ends.
      ExecutorService executorService = Executors.newFixedThreadPool(2);
      initializeTransport(executorService, folderController);
      try {
          int delayRetryInMillis = config.getDelayRetryInMillis();
          // Integer division shows whole seconds, e.g. 1500 ms is logged as 1.
          log.debug("Рестарт транспортного модуля через {} секунд",delayRetryInMillis / 1000);
          Thread.sleep(delayRetryInMillis);
      } catch (InterruptedException e) {
          e.printStackTrace();
      }
      executorService.shutdownNow();
    }
  }


  /**
   * Метод запускает работу транспортного клиента
   * который вычитывает сообщения
   */
  private static void initializeTransport(ExecutorService executorService, FolderController folderController) {
    try {
      TransportClient transportClient = TransportClient.getInstance();
      transportClient.connect();
      folderController.watchFolderChanges(executorService, transportClient);
      log.info("Транспортный клиент запущен: [ОК]");

      transportClient.receiveMessages();
    } catch (Throwable e) {
      // Every Throwable is caught, so the cycle still reaches the retry delay.
      log.error("Ошибка транспорта : {}", e.getMessage(), e);
    } finally {
      log.info("Остановка сервиса мониторинга папок");
      // Runs on success and failure alike, so watching stops before the next cycle starts it
      // again.
      folderController.shutdown();
    }
  }

}
