package com.pridavex.config;

import java.io.File;

import lombok.Data;

/**
 * Modelo de dados para a configuração da aplicação.
 * Campos sensíveis (db.name, db.user, db.password) ficam criptografados
 * no arquivo e são descriptografados pelo ConfigManager ao carregar.
 */
@Data
public class AppConfig {

    // === Banco de dados ===
    private String dbHost;
    private int dbPort;
    private String dbName;
    private String dbUser;
    private String dbPassword;           // texto plano após descriptografia

    // === Binários PostgreSQL ===
    private String postgresBinDir;

    // === Backup ===
    private String backupDir;
    private int backupKeepCount;

    // === Scheduler ===
    private boolean schedulerEnabled;
    private String schedulerCron1;
    private String schedulerCron2;

    /**
     * Retorna o caminho completo do executável pg_dump.
     */
    public String getPgDumpPath() {
        String executable =
            System.getProperty("os.name", "").toLowerCase().contains("win")
            ? "pg_dump.exe" : "pg_dump";
        return postgresBinDir + File.separator + executable;
    }

    /**
     * Retorna a URL JDBC do banco configurado.
     */
    public String getJdbcUrl() {
        return "jdbc:postgresql://" + dbHost + ":" + dbPort + "/" + dbName;
    }

    /**
     * Retorna o prefixo do arquivo de backup baseado no nome do banco.
     */
    public String getBackupFilePrefix() {
        return dbName;
    }
}
