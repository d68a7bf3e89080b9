package com.pridavex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Garante que apenas uma instância do Backup PostgreSQL esteja em execução por vez.
 *
 * <p>Usa {@link FileChannel#tryLock()} sobre um arquivo de bloqueio em
 * {@code $HOME/.backup-postgres.lock}. Quando o arquivo está bloqueado por outro
 * processo, {@code tryLock()} retorna {@code null}.</p>
 */
public class SingleInstanceLock {

    private static final Logger log = LoggerFactory.getLogger(SingleInstanceLock.class);

    /** Nome do arquivo de bloqueio criado no diretório pessoal do usuário. */
    private static final String LOCK_FILE_NAME = ".backup-postgres.lock";

    private RandomAccessFile lockFile;
    private FileChannel channel;
    private FileLock lock;

    /** Arquivo de bloqueio alternativo (null = padrão). */
    private final Path customLockFilePath;

    /**
     * Uses the lock file in the user's home directory.
     */
    public SingleInstanceLock() {
        this.customLockFilePath = null;
    }

    /**
     * Construtor que aceita um caminho personalizado para o arquivo de bloqueio.
     *
     * @param lockFilePath caminho personalizado do arquivo de bloqueio
     */
    SingleInstanceLock(Path lockFilePath) {
        // Package-private so a different lock file can be chosen inside this package.
        this.customLockFilePath = lockFilePath;
    }

    /**
     * Tenta adquirir o lock de instância única.
     *
     * @return {@code true} se este processo é o único em execução ou se o arquivo de
     *         bloqueio não pôde ser acessado; {@code false} se o bloqueio já está detido
     */
    public boolean tryLock() {
        try {
            Path lockPath = getLockFilePath();
            log.debug("Arquivo de bloqueio: {}", lockPath);

            // Mode "rw" creates the file if it does not exist. The code never deletes it; only the
            // OS lock marks ownership.
            lockFile = new RandomAccessFile(lockPath.toFile(), "rw");
            channel = lockFile.getChannel();
            // tryLock does not block. It returns null when another process holds the lock.
            lock = channel.tryLock();

            if (lock == null) {
                // Outro processo possui o bloqueio — limpa imediatamente
                closeQuietly();
                log.warn("Outra instância do Backup PostgreSQL já está em execução.");
                return false;
            }

            // Adiciona hook de desligamento para sempre limpar ao sair
            Runtime.getRuntime().addShutdownHook(
                    new Thread(this::closeQuietly, "single-instance-lock-release"));

            return true;

        } catch (OverlappingFileLockException e) {
            // A mesma JVM já possui um bloqueio neste arquivo
            closeQuietly();
            log.warn("Bloqueio de instância já detido por esta JVM.");
            return false;
        } catch (IOException e) {
            log.warn("Não foi possível adquirir o bloqueio de instância única: {}", e.getMessage());
            // Em caso de falha ao acessar o arquivo de bloqueio, permite continuar para não bloquear o usuário
            return true;
        }
    }

    /** Fecha os recursos de bloqueio silenciosamente, ignorando exceções. */
    private void closeQuietly() {
        // Each resource is closed in its own try block, so a failure on one does not skip the
        // others. The isValid and isOpen checks make a second call harmless.
        try {
            if (lock != null && lock.isValid()) {
                lock.release();
            }
        } catch (IOException e) {
            log.debug("Erro ao liberar FileLock: {}", e.getMessage());
        }
        try {
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
        } catch (IOException e) {
            log.debug("Erro ao fechar FileChannel: {}", e.getMessage());
        }
        try {
            if (lockFile != null) {
                lockFile.close();
            }
        } catch (IOException e) {
            log.debug("Erro ao fechar arquivo de bloqueio: {}", e.getMessage());
        }
    }

    /** Retorna o caminho do arquivo de bloqueio, usando o diretório pessoal do usuário. */
    private Path getLockFilePath() {
        if (customLockFilePath != null) {
            return customLockFilePath;
        }
        // With no custom path, the file is always placed directly in user.home.
        String userHome = System.getProperty("user.home");
        return Paths.get(userHome, LOCK_FILE_NAME);
    }

    /**
     * Libera o bloqueio e fecha os recursos.
     */
    public void release() {
        closeQuietly();
    }
}
