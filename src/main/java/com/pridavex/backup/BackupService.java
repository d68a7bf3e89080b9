package com.pridavex.backup;

import com.pridavex.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executa o backup do banco de dados PostgreSQL usando {@code pg_dump}.
 *
 * <p>Fluxo:
 * <ol>
 *   <li>Garante que o diretório de backup existe</li>
 *   <li>Executa {@code pg_dump} gerando um arquivo SQL temporário</li>
 *   <li>Comprime o arquivo SQL para um ZIP e apaga o arquivo original</li>
 * </ol>
 */
public class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);

    /** Formato do timestamp usado no nome do arquivo de backup: yyyy-MM-dd_HH-mm */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm");

    private final AppConfig config;

    public BackupService(AppConfig config) {
        this.config = config;
    }

    /**
     * Executa o backup completo: pg_dump → compressão ZIP.
     *
     * @return caminho do arquivo ZIP gerado
     * @throws IOException          se houver erro de I/O
     * @throws InterruptedException se o processo pg_dump for interrompido
     */
    public Path executeBackup() throws IOException, InterruptedException {
        // Garante que o diretório de destino existe
        Path backupDir = Paths.get(config.getBackupDir());
        // createDirectories also creates missing parent folders.
        if (!Files.exists(backupDir)) {
            Files.createDirectories(backupDir);
            log.info("Diretório de backup criado: {}", backupDir);
        }

        // The name has minute resolution and follows the pattern prefix_yyyy-MM-dd_HH-mm. Because
        // every field is zero-padded, rotation can sort these names as plain strings.
        String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMATTER);
        String baseName = config.getBackupFilePrefix() + "_" + timestamp;
        Path sqlFile = backupDir.resolve(baseName + ".sql");
        Path zipFile = backupDir.resolve(baseName + ".zip");

        log.info("Iniciando backup do banco '{}' em '{}'", config.getDbName(), zipFile);

        // 1. Executa pg_dump
        runPgDump(sqlFile);

        // 2. Comprime para ZIP
        compressToZip(sqlFile, zipFile);

        // 3. Remove o SQL original
        deleteSilently(sqlFile);

        log.info("Backup concluído com sucesso: {}", zipFile.getFileName());
        return zipFile;
    }

    // -------------------------------------------------------------------------
    // Execução do pg_dump
    // -------------------------------------------------------------------------

    private void runPgDump(Path outputFile) throws IOException, InterruptedException {
        // --no-password makes pg_dump fail instead of prompting. No one would answer a prompt, so
        // pg_dump would otherwise wait indefinitely.
        ProcessBuilder pb = new ProcessBuilder(
                config.getPgDumpPath(),
                "--host=" + config.getDbHost(),
                "--port=" + config.getDbPort(),
                "--username=" + config.getDbUser(),
                "--format=plain",
                "--no-password",
                "--file=" + outputFile.toAbsolutePath(),
                config.getDbName()
        );

        // A senha do banco é passada via variável de ambiente para não aparecer
        // na linha de comando
        pb.environment().put("PGPASSWORD", config.getDbPassword());

        // stderr is merged into stdout so a single reader drains both pipes. An unread stderr pipe
        // could fill up and stall pg_dump.
        pb.redirectErrorStream(true);

        log.debug("Executando pg_dump: {}", String.join(" ", pb.command()));
        Process process = pb.start();

        // Lê a saída do processo para evitar bloqueio por buffer cheio
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // The output is read to the end before waitFor, so the process cannot block on a full
            // pipe.
            while ((line = reader.readLine()) != null) {
                log.debug("[pg_dump] {}", line);
            }
        }

        int exitCode = process.waitFor();
        // A nonzero exit status is raised as an exception, and the .sql file written so far is
        // left as is.
        if (exitCode != 0) {
            throw new IOException("pg_dump falhou com código de saída " + exitCode +
                    ". Verifique as configurações de conexão e a pasta bin do PostgreSQL (postgres.bin.dir: " +
                    config.getPostgresBinDir() + ").");
        }

        log.debug("pg_dump concluído com sucesso. Arquivo: {}", outputFile);
    }

    // -------------------------------------------------------------------------
    // Compressão ZIP
    // -------------------------------------------------------------------------

    private void compressToZip(Path sourceFile, Path zipFile) throws IOException {
        log.debug("Comprimindo {} -> {}", sourceFile.getFileName(), zipFile.getFileName());

        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(Files.newOutputStream(zipFile)))) {

            // The entry uses only the file name, so the archive contains no directory path.
            ZipEntry entry = new ZipEntry(sourceFile.getFileName().toString());
            zos.putNextEntry(entry);

            try (InputStream is = new BufferedInputStream(Files.newInputStream(sourceFile))) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    zos.write(buffer, 0, bytesRead);
                }
            }

            zos.closeEntry();
        }

        // This runs after the stream is closed, so the reported size includes the ZIP trailer.
        log.debug("Compressão concluída. Tamanho do ZIP: {} bytes", Files.size(zipFile));
    }

    /** Remove um arquivo, apenas registrando aviso em caso de falha. */
    private void deleteSilently(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.warn("Não foi possível remover arquivo temporário: {}", file, e);
        }
    }
}
