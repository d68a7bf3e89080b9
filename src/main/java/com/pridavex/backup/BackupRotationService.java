package com.pridavex.backup;

import com.pridavex.config.AppConfig;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsável pela rotação de backups antigos.
 * Remove os backups mais antigos quando o número de arquivos excede
 * o limite configurado em {@code backup.keep.count}.
 */
public class BackupRotationService {

    private static final Logger log = LoggerFactory.getLogger(BackupRotationService.class);

    private final AppConfig config;

    public BackupRotationService(AppConfig config) {
        this.config = config;
    }

    /**
     * Executa a rotação: mantém apenas os {@code backup.keep.count} backups mais recentes
     * e remove os demais.
     */
    public void rotate() {
        int keepCount = config.getBackupKeepCount();
        // Zero or a negative limit would otherwise remove every backup, so rotation does nothing
        // instead.
        if (keepCount <= 0) {
            log.warn("backup.keep.count deve ser maior que zero. Rotação ignorada.");
            return;
        }

        Path backupDir = Paths.get(config.getBackupDir());
        if (!Files.exists(backupDir)) {
            log.debug("Diretório de backup ainda não existe. Rotação ignorada.");
            return;
        }

        List<Path> backupFiles = listBackupFiles(backupDir);

        int total = backupFiles.size();
        // Example: 10 files with a limit of 7 gives 3 to delete, the first 3 in the sorted list.
        int toDelete = total - keepCount;

        if (toDelete <= 0) {
            log.debug("Rotação: {} arquivo(s) de backup encontrado(s). Limite = {}. Nenhuma remoção necessária.",
                    total, keepCount);
            return;
        }

        log.info("Rotação: {} arquivo(s) encontrado(s), limite = {}. Removendo {} arquivo(s) antigo(s).",
                total, keepCount, toDelete);

        // Os arquivos já estão ordenados do mais antigo ao mais recente (pelo nome com timestamp)
        for (int i = 0; i < toDelete; i++) {
            Path fileToDelete = backupFiles.get(i);
            // A file that cannot be deleted is logged and skipped. The count is not recomputed, so
            // the loop still stops after toDelete attempts.
            try {
                Files.delete(fileToDelete);
                log.info("Backup antigo removido: {}", fileToDelete.getFileName());
            } catch (IOException e) {
                log.error("Erro ao remover backup antigo: {}", fileToDelete, e);
            }
        }
    }

    /**
     * Lista todos os arquivos de backup no diretório, ordenados do mais antigo ao mais recente.
     * Considera apenas arquivos com o prefixo configurado e extensão .zip.
     */
    private List<Path> listBackupFiles(Path backupDir) {
        String prefix = config.getBackupFilePrefix();
        List<Path> files = new ArrayList<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(backupDir,
                path -> {
                    String name = path.getFileName().toString();
                    // The filter ignores the temporary .sql file and any unrelated files that
                    // share the directory.
                    return name.startsWith(prefix) && name.endsWith(".zip");
                })) {
            for (Path entry : stream) {
                files.add(entry);
            }
        } catch (IOException e) {
            // A listing error leaves the list empty or partial, which leads to fewer deletions,
            // never more.
            log.error("Erro ao listar arquivos de backup em: {}", backupDir, e);
        }

        // Ordena por nome: o formato yyyy-MM-dd_HH-mm garante ordem cronológica por string
        files.sort(Comparator.comparing(p -> p.getFileName().toString()));

        return files;
    }
}
