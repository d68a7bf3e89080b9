package com.pridavex.backup;

import com.pridavex.config.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serviço de restauração de backups PostgreSQL.
 *
 * <p>Extrai o arquivo {@code .sql} de um {@code .zip} de backup e o executa
 * no banco de dados de destino via {@code psql}.
 *
 * <h3>Fluxo completo:</h3>
 * <ol>
 *   <li>Descoberta de arquivos {@code .zip} no diretório de backup</li>
 *   <li>Verificação / criação do banco de dados de destino</li>
 *   <li>Extração do {@code .sql} de dentro do {@code .zip} para diretório temporário</li>
 *   <li>Execução de {@code psql} com o arquivo {@code .sql} para popular o banco</li>
 *   <li>Limpeza do diretório temporário</li>
 * </ol>
 */
public class RestoreService {

    private static final Logger log = LoggerFactory.getLogger(RestoreService.class);

    private static final DateTimeFormatter DISPLAY_FORMATTER =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    private final AppConfig config;

    public RestoreService(AppConfig config) {
        this.config = config;
    }

    // ------------------------------------------------------------------ //
    //  Modelo interno: representa um item de backup na lista               //
    // ------------------------------------------------------------------ //

    /**
     * Representa um arquivo de backup disponível para restauração.
     */
    public static class BackupEntry {
        private final Path path;
        private final String displayName;
        private final String dateTime;
        private final long sizeBytes;

        public BackupEntry(Path path, String displayName, String dateTime, long sizeBytes) {
            this.path        = path;
            this.displayName = displayName;
            this.dateTime    = dateTime;
            this.sizeBytes   = sizeBytes;
        }

        public Path   getPath()        { return path; }
        public String getDisplayName() { return displayName; }
        public String getDateTime()    { return dateTime; }
        public long   getSizeBytes()   { return sizeBytes; }

        /** Retorna o tamanho formatado (B / KB / MB). */
        public String getSizeFormatted() {
            if (sizeBytes < 1024) return sizeBytes + " B";
            if (sizeBytes < 1024 * 1024) return String.format("%.1f KB", sizeBytes / 1024.0);
            return String.format("%.2f MB", sizeBytes / (1024.0 * 1024));
        }

        @Override
        public String toString() {
            return displayName + "  [" + dateTime + "]  " + getSizeFormatted();
        }
    }

    // ------------------------------------------------------------------ //
    //  Callback de progresso                                               //
    // ------------------------------------------------------------------ //

    /**
     * Interface de callback para notificar a UI sobre o progresso.
     */
    public interface ProgressListener {
        void onProgress(String message, int percent);
    }

    // ------------------------------------------------------------------ //
    //  Listar backups disponíveis                                          //
    // ------------------------------------------------------------------ //

    /**
     * Lista todos os arquivos {@code .zip} no diretório informado,
     * ordenados de forma decrescente por nome.
     *
     * @param directory diretório onde procurar os arquivos de backup
     * @return lista de {@link BackupEntry} ordenada de forma decrescente por nome
     * @throws IOException se houver erro de leitura do diretório
     */
    public List<BackupEntry> listBackups(Path directory) throws IOException {
        List<BackupEntry> entries = new ArrayList<>();

        if (!Files.exists(directory)) {
            return entries;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.zip")) {
            for (Path file : stream) {
                try {
                    BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
                    LocalDateTime modified = LocalDateTime.ofInstant(
                            attrs.lastModifiedTime().toInstant(), ZoneId.systemDefault());
                    String dateTime = modified.format(DISPLAY_FORMATTER);
                    long size = attrs.size();
                    String displayName = file.getFileName().toString();
                    entries.add(new BackupEntry(file, displayName, dateTime, size));
                } catch (IOException e) {
                    log.warn("Não foi possível ler atributos de {}: {}", file, e.getMessage());
                }
            }
        }

        // Ordenação reversa por nome, sem diferenciar maiúsculas e minúsculas
        entries.sort((a, b) -> b.getDisplayName().compareToIgnoreCase(a.getDisplayName()));
        return entries;
    }

    // ------------------------------------------------------------------ //
    //  Verificar existência do banco de destino                            //
    // ------------------------------------------------------------------ //

    /**
     * Verifica se o banco de dados informado já existe no servidor PostgreSQL.
     *
     * @param dbName nome do banco a verificar
     * @return {@code true} se o banco existe, {@code false} caso contrário
     * @throws IOException          se houver erro na execução do psql
     * @throws InterruptedException se a thread for interrompida
     */
    public boolean databaseExists(String dbName) throws IOException, InterruptedException {
        validateDbName(dbName);
        String psqlPath = getPsqlPath();
        ProcessBuilder pb = new ProcessBuilder(
                psqlPath,
                "--host=" + config.getDbHost(),
                "--port=" + config.getDbPort(),
                "--username=" + config.getDbUser(),
                "--no-password",
                "--tuples-only",
                "--command=SELECT 1 FROM pg_database WHERE datname='" + dbName + "'",
                "postgres"
        );
        pb.environment().put("PGPASSWORD", config.getDbPassword());
        pb.redirectErrorStream(true);

        Process process = pb.start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line.trim());
            }
        }
        int exitCode = process.waitFor();
        return exitCode == 0 && output.toString().contains("1");
    }

    // ------------------------------------------------------------------ //
    //  Criar banco de destino                                              //
    // ------------------------------------------------------------------ //

    /**
     * Cria um novo banco de dados no servidor PostgreSQL usando {@code createdb}.
     *
     * @param dbName nome do banco a criar
     * @throws IOException          se a criação falhar
     * @throws InterruptedException se a thread for interrompida
     */
    public void createDatabase(String dbName) throws IOException, InterruptedException {
        validateDbName(dbName);
        String createdbPath = getCreateDbPath();
        ProcessBuilder pb = new ProcessBuilder(
                createdbPath,
                "--host=" + config.getDbHost(),
                "--port=" + config.getDbPort(),
                "--username=" + config.getDbUser(),
                "--no-password",
                dbName
        );
        pb.environment().put("PGPASSWORD", config.getDbPassword());
        pb.redirectErrorStream(true);

        log.info("Criando banco de dados '{}'", dbName);
        Process process = pb.start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
                log.debug("[createdb] {}", line);
            }
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("createdb falhou (código " + exitCode + "): " + output.toString().trim());
        }
        log.info("Banco de dados '{}' criado com sucesso.", dbName);
    }

    // ------------------------------------------------------------------ //
    //  Restaurar backup (método principal)                                 //
    // ------------------------------------------------------------------ //

    /**
     * Restaura um backup {@code .zip} no banco de dados informado.
     *
     * <p>Etapas:
     * <ol>
     *   <li>Extrai o {@code .sql} do {@code .zip} para um diretório temporário</li>
     *   <li>Executa {@code psql} com o {@code .sql} contra o banco de destino</li>
     *   <li>Remove o diretório temporário ao final</li>
     * </ol>
     *
     * @param backupFile caminho do arquivo {@code .zip} de backup
     * @param targetDb   nome do banco de destino (já deve existir)
     * @param listener   callback de progresso (pode ser {@code null})
     * @throws IOException          se houver erro de I/O ou o psql falhar
     * @throws InterruptedException se a thread for interrompida
     */
    public void restoreBackup(Path backupFile, String targetDb, ProgressListener listener)
            throws IOException, InterruptedException {

        notifyProgress(listener, "Extraindo arquivo de backup…", 5);

        // Criar diretório temporário para extração
        Path tempDir = Files.createTempDirectory("pg_restore_");
        Path sqlFile = null;

        try {
            // 1. Extrair o .sql do .zip
            sqlFile = extractSqlFromZip(backupFile, tempDir);
            notifyProgress(listener, "Arquivo extraído. Iniciando restauração…", 20);

            // 2. Executar psql
            runPsqlRestore(sqlFile, targetDb, listener);
            notifyProgress(listener, "Restauração concluída com sucesso!", 100);

            log.info("Restauração de '{}' para o banco '{}' concluída.", backupFile.getFileName(), targetDb);

        } finally {
            // Limpar arquivos temporários
            if (sqlFile != null) {
                try { Files.deleteIfExists(sqlFile); } catch (IOException ignored) {}
            }
            try { Files.deleteIfExists(tempDir); } catch (IOException ignored) {}
        }
    }

    // ------------------------------------------------------------------ //
    //  Helpers privados                                                    //
    // ------------------------------------------------------------------ //

    /**
     * Valida o nome do banco de dados para evitar injeção de comandos.
     * Apenas letras, dígitos e underscore, iniciando com letra ou underscore.
     */
    private void validateDbName(String dbName) throws IOException {
        if (dbName == null || !dbName.matches("[a-zA-Z_][a-zA-Z0-9_]*")) {
            throw new IOException("Nome de banco invalido: '" + dbName
                    + "'. Use apenas letras, numeros e underscore, iniciando com letra ou underscore.");
        }
    }

    /**
     * Extrai o primeiro arquivo {@code .sql} dentro do {@code .zip} de backup.
     *
     * @param zipFile arquivo {@code .zip} de backup
     * @param destDir diretório de destino para extração
     * @return caminho do arquivo {@code .sql} extraído
     * @throws IOException se o zip não contiver .sql ou houver erro de I/O
     */
    private Path extractSqlFromZip(Path zipFile, Path destDir) throws IOException {
        log.debug("Extraindo {} para {}", zipFile.getFileName(), destDir);

        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().endsWith(".sql")) {
                    // Usa apenas o nome do arquivo para não gravar fora do diretório de destino
                    Path target = destDir.resolve(Paths.get(entry.getName()).getFileName().toString());
                    try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(target))) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = zis.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                    log.debug("SQL extraído: {}", target);
                    return target;
                }
            }
        }
        throw new IOException("Nenhum arquivo .sql encontrado dentro do ZIP: " + zipFile.getFileName());
    }

    /**
     * Executa o {@code psql} para aplicar o arquivo {@code .sql} no banco de destino.
     *
     * @param sqlFile  arquivo {@code .sql} extraído
     * @param targetDb banco de dados de destino
     * @param listener callback de progresso
     * @throws IOException          se o psql retornar código de saída diferente de zero
     * @throws InterruptedException se a thread for interrompida
     */
    private void runPsqlRestore(Path sqlFile, String targetDb, ProgressListener listener)
            throws IOException, InterruptedException {
        String psqlPath = getPsqlPath();
        ProcessBuilder pb = new ProcessBuilder(
                psqlPath,
                "--host=" + config.getDbHost(),
                "--port=" + config.getDbPort(),
                "--username=" + config.getDbUser(),
                "--no-password",
                "--dbname=" + targetDb,
                "--file=" + sqlFile.toAbsolutePath()
        );
        pb.environment().put("PGPASSWORD", config.getDbPassword());
        pb.redirectErrorStream(true);

        log.info("Executando psql para restaurar em '{}'", targetDb);
        Process process = pb.start();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
            String line;
            int lineCount = 0;
            while ((line = reader.readLine()) != null) {
                log.debug("[psql] {}", line);
                lineCount++;
                if (lineCount % 50 == 0) {
                    int pct = Math.min(95, 20 + lineCount / 10);
                    notifyProgress(listener, "Restaurando… (" + lineCount + " comandos executados)", pct);
                }
            }
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("psql falhou com código " + exitCode
                    + ". Verifique as configurações de conexão e os logs.");
        }
    }

    private void notifyProgress(ProgressListener listener, String message, int percent) {
        if (listener != null) {
            listener.onProgress(message, percent);
        }
    }

    private String getPsqlPath() {
        String exe = System.getProperty("os.name", "").toLowerCase().contains("win")
                ? "psql.exe" : "psql";
        return config.getPostgresBinDir() + File.separator + exe;
    }

    private String getCreateDbPath() {
        String exe = System.getProperty("os.name", "").toLowerCase().contains("win")
                ? "createdb.exe" : "createdb";
        return config.getPostgresBinDir() + File.separator + exe;
    }
}
