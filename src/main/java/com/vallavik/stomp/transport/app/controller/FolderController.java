/*
 * Watches an input folder and a processing folder, and each .xml file found in either is parsed,
 * sent and filed away. A background task moves each .xml file created in the input folder into
 * processing. A second task takes each .xml file created in processing, builds a Document through
 * DocumentController, sends it with TransportClient and then moves it to the processed folder, or
 * to a per-day error folder on any exception. Files already present in either folder are handled
 * directly when watching starts. shutdown stops the mover's retry loop, closes both watch services
 * and cancels both submitted tasks.
 */
package com.vallavik.stomp.transport.app.controller;

import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.stomp.TransportClient;
import com.vallavik.stomp.transport.app.util.XMLUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class FolderController {

    private final static Logger log = LogManager.getLogger(FolderController.class);
    /**
     * Lazily created singleton, returned by getInstance.
     */
    private static FolderController instance;
    /**
     * Folder paths, read once from the configuration when the singleton is built.
     */
    private Config.OperationFolders operationFolders;
    /**
     * Both futures are kept only so shutdown can cancel the submitted tasks with interruption.
     */
    private Future<?> futureCreationMover;
    private Future<?> futureCreationWatcher;
    /**
     * Closing a watch service makes a pending take() throw ClosedWatchServiceException, which ends
     * that task's run.
     */
    private WatchService watcherProcessingDirService;
    private WatchService watcherInputDirService;
    /**
     * Kept so shutdown can clear the mover's retry flag and release a file it is still waiting on.
     */
    private FileCreationMoverTask fileCreationMoverTask;

    private FolderController() {
        ConfigController configController = ConfigController.getInstance();
        Config config = configController.getConfig();
        this.operationFolders = config.getOperationFolders();
    }

    /**
     * Processing is set up before input, so files left in processing by an earlier run are sent
     * before new files are moved in. An IOException from the processing setup skips the input
     * setup entirely, and the error is only logged.
     */
    public void watchFolderChanges(ExecutorService executorService, TransportClient transportClient) {
        log.debug("Запуск сервиса обработки входящих файлов");
        try {

            watchProcessingFolder(executorService, transportClient);

            watchInputFolder(executorService, transportClient);

            log.info("Сервис обработки входящих файлов запущен : [OK]");


        } catch (IOException e) {
            log.error("Ошибка ввода/вывода : {}", e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * The input folder's existing .xml files are sent straight from there to processed, without
     * passing through processing. Only files created afterwards go through the mover task.
     */
    private void watchInputFolder(ExecutorService executorService, TransportClient transportClient) throws IOException {
        Path pathWatchInputDir = Paths.get(operationFolders.getPathInputFolder());

        // поиск и обработка документов, которые уже лежат во входной папке
        findAndSendFilesAlreadyStoredInFolder(pathWatchInputDir, transportClient);

        // далее запускаем процесс отслеживания этой папки, аналогично watchProcessingFolder.
        if (!Files.exists(pathWatchInputDir)) {
            Files.createDirectories(pathWatchInputDir);
        }

        // отслеживание поступления файлов во входную папку и перенос в processing
        watcherInputDirService = FileSystems.getDefault().newWatchService();
        pathWatchInputDir.register(watcherInputDirService, StandardWatchEventKinds.ENTRY_CREATE);
// здесь используется ссылка на объект FileCreationMoverTask, для того, чтобы иметь возможность правильной остановки процесса
        fileCreationMoverTask = new FileCreationMoverTask(watcherInputDirService);
        futureCreationMover = executorService.submit(fileCreationMoverTask);
    }

    /**
     * Runs on the calling thread and handles the entries one by one in directory-stream order. The
     * filter checks only the name, so any entry ending in .xml is passed on. An I/O failure while
     * listing is logged and stops the scan.
     */
    void findAndSendFilesAlreadyStoredInFolder(Path dirToWatch, TransportClient transportClient) {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dirToWatch)) {
            for (Path path : dirStream) {
                if (isCorrectFileType(path)) {
                    processFilesInInputFolder(path, transportClient);
                }
            }
        } catch (IOException e) {
            log.error("Ошибка ввода/вывода : {}", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The folder is created before it is listed, so the listing finds an empty folder rather than
     * a missing one.
     */
    private void watchProcessingFolder(ExecutorService executorService, TransportClient transportClient) throws IOException {
        // отслеживание поступления файлов в папку processing для отправки в TRANSPORT

        Path pathWatchProcessingDir = Paths.get(operationFolders.getPathProcessingFolder());
        if (!Files.exists(pathWatchProcessingDir)) {
            Files.createDirectories(pathWatchProcessingDir);
        }
        // документы, перенесенные в processing, но не отправленные до остановки сервиса
        findAndSendFilesAlreadyStoredInFolder(pathWatchProcessingDir, transportClient);
        watcherProcessingDirService = FileSystems.getDefault().newWatchService();
        pathWatchProcessingDir.register(watcherProcessingDirService, StandardWatchEventKinds.ENTRY_CREATE);

        // Declared through the template type. The template's run loop calls this task's
        // processFile for each .xml creation event.
        FileCreationWatcherTemplateTask fileCreationWatcherTask = new FileCreationWatcherTask(watcherProcessingDirService, transportClient);
        futureCreationWatcher = executorService.submit(fileCreationWatcherTask);
    }

    public static FolderController getInstance() {
        if (instance == null) {
            instance = new FolderController();
        }
        return instance;
    }

// останавливает наблюдение за папками и задачи обработки

    public void shutdown() {
        try {
            if (fileCreationMoverTask != null) fileCreationMoverTask.setInfiniteLoopFlag(false);
            if (watcherInputDirService != null) watcherInputDirService.close();
            if (watcherProcessingDirService != null) watcherProcessingDirService.close();
        } catch (IOException e) {
            log.error("Невозможно остановить сервис наблюдения за папками", e);
        }
        if (futureCreationMover != null) futureCreationMover.cancel(true);
        if (futureCreationWatcher != null) futureCreationWatcher.cancel(true);
    }

// шаблон для класса реагирования на событие появление файла в папке.

    private abstract class FileCreationWatcherTemplateTask implements Runnable {

        /**
         * Each task owns one watch service, which is registered for ENTRY_CREATE on one folder.
         */
        private WatchService watcher;

        public FileCreationWatcherTemplateTask(WatchService watcher) {
            this.watcher = watcher;
        }

        @Override
        public void run() {
            try {
                WatchKey key = watcher.take();
                while (key != null) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // The context is the file name relative to the watched folder, not a full
                        // path.
                        Path fileName = (Path) event.context();
// необходимо удостовериться, что принятый файл действительно имеет расширение .xml
                        if (isCorrectFileType(fileName)) {
                            processFile(fileName);
                        }
                    }
                    // Without reset the key stays signalled but queues no further events, so the
                    // folder would go silent.
                    key.reset();
                    key = watcher.take();
                }
            } catch (InterruptedException e) {
                log.error("Ошибка прерывания : {}", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Receives the name relative to the watched folder. Subclasses resolve it against their
         * own folder.
         */
        abstract void processFile(Path fileName);
    }

    private class FileCreationWatcherTask extends FileCreationWatcherTemplateTask {

        private final TransportClient transportClient;

        public FileCreationWatcherTask(WatchService watcher, TransportClient transportClient) {
            super(watcher);
            this.transportClient = transportClient;
        }

        @Override
        void processFile(Path fileName) {
            String pathProcessingFolder = operationFolders.getPathProcessingFolder();

            // For example, with processing folder /data/processing and event name a.xml, the file
            // handled is /data/processing/a.xml.
            Path pathFile = Paths.get(pathProcessingFolder).resolve(fileName);

            processFilesInInputFolder(pathFile, transportClient);
        }
    }

    private class FileCreationMoverTask extends FileCreationWatcherTemplateTask {

        /**
         * Volatile so that a write from the shutdown thread is seen by the retry loop on the
         * executor thread.
         */
        private volatile boolean infiniteLoopFlag;

        public FileCreationMoverTask(WatchService watcher) {
            super(watcher);
        }

        @Override
        void processFile(Path fileName) {
            String pathInputFolder = operationFolders.getPathInputFolder();
            String pathProcessingFolder = operationFolders.getPathProcessingFolder();
// переносим файл в папку processing из входной папки

            infiniteLoopFlag = true;
            // бесконечный цикл, чтобы дождаться перемещения заблокированного файла
            while (infiniteLoopFlag) {
                try {
                    Path target = Paths.get(pathProcessingFolder);
                    log.info("Перенос файла {} в директорию {} ", fileName, pathProcessingFolder);

                    Path fileNameOnly = fileName.getFileName();

                    // Moving the file into processing raises the ENTRY_CREATE event that the
                    // processing task reacts to. REPLACE_EXISTING overwrites a file of the same
                    // name already waiting there.
                    Files.move(Paths.get(pathInputFolder).resolve(fileNameOnly),
                            target.resolve(fileNameOnly), StandardCopyOption.REPLACE_EXISTING);
                    infiniteLoopFlag = false;
                } catch (NoSuchFileException ex) {
                    log.warn("Файл потерян!");
                    infiniteLoopFlag = false;
                } catch (IOException e) {
                    // Typically the writer still holds the file open. The loop retries once per
                    // second with no upper limit.
                    log.warn("Невозможно получить доступ к файлу, повтор через 1 секунду ... ", e);
                    try {
                        Thread.sleep(1000); // ожидание перед повторной попыткой
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt status for the executor and abandons the move,
                        // which leaves the file in the input folder.
                        Thread.currentThread().interrupt();
                        infiniteLoopFlag = false;
                    }
                }
            }
        }
// этот флаг нужен для правильного завершения бесконечного цикла

        public void setInfiniteLoopFlag(boolean infiniteLoopFlag) {
            this.infiniteLoopFlag = infiniteLoopFlag;
        }
    }
// проверка расширения файла

    private boolean isCorrectFileType(Path path) {
        // Case-insensitive: REPORT.XML passes, while report.xml.tmp fails.
        return path.toString().toLowerCase().endsWith(".xml");
    }

    private void processFilesInInputFolder(Path fileName, TransportClient transportClient) {
        log.info("Обнаружен файл {}", fileName);
        // A new DocumentController is created for each file, so nothing is shared between files.
        DocumentController documentController = new DocumentController();

        // проверить является ли файл корректным
        // сформировать документ для отправки в очередь брокера
        try {
            Document doc = documentController.processDocumentFromFolder(fileName.toString());
            // If the send succeeds but the move below fails, the already-sent file still ends up
            // in the error folder through the catch.
            transportClient.sendMessage(doc);
            // остается только перенести отправленный файл
            moveFileFromInputFolder(fileName);
        } catch (Exception e) {
            log.error("Ошибка : {}", e.getMessage());
            e.printStackTrace();
            // Every failure from parsing, sending or moving leads here. The file name is kept and
            // the file goes to the current day's folder.
            moveFileToErrorFolder(fileName);
        }
    }

    private void moveFileFromInputFolder(Path fileName) throws IOException {
        String processedFolder = operationFolders.getPathProcessedFolder();
        // The processed folder is created on first use. A file with the same name already there is
        // overwritten.
        Path target = Paths.get(processedFolder);

        boolean exists = Files.exists(target);
        if (!exists) {
            Files.createDirectories(target);
        }

        log.info("Перенос файла {} в директорию {} ", fileName, processedFolder);

        Files.move(fileName, target.resolve(fileName.getFileName()), StandardCopyOption.REPLACE_EXISTING);

    }

    void moveFileToErrorFolder(Path fileName) {
        // Skips files already moved away, such as one that failed after its move to processed had
        // succeeded.
        if (Files.exists(fileName)) {
            try {
                // The day string is appended to the configured path as plain text, so the folder
                // name depends on whether that path ends with a separator.
                String currentFolder = operationFolders.getPathErroneousInputFiles() + XMLUtils.getCurrentDay();
                Path pathErroneousFiles = Paths.get(currentFolder);
                if (!Files.exists(pathErroneousFiles)) {
                    Files.createDirectories(pathErroneousFiles);
                }
                log.info("Перенос файла {} в директорию {} ", fileName, currentFolder);
                Files.move(fileName, pathErroneousFiles.resolve(fileName.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("Ошибка : {}", e.getMessage());
                // A failed move is only logged, and the file stays where it was.
                e.printStackTrace();
            }
        }
    }

}
