package com.pridavex.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.EncryptableProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia o carregamento e salvamento de configurações da aplicação.
 *
 * <p>Utiliza {@link EncryptableProperties} do Jasypt para leitura automática
 * de campos criptografados no formato {@code ENC(valor-cifrado)}.
 *
 * <p>A senha mestra para descriptografia é resolvida na seguinte ordem:
 * <ol>
 *   <li>Propriedade de sistema: {@code backup.master.password}</li>
 *   <li>Variável de ambiente: {@code BACKUP_MASTER_PASSWORD}</li>
 *   <li>Senha padrão embutida: {@value DEFAULT_MASTER_PASSWORD}</li>
 * </ol>
 */
public class ConfigManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);

    /** Chave da propriedade de sistema para a senha mestra. */
    private static final String SYSTEM_PROPERTY_KEY = "backup.master.password";

    /** Chave da variável de ambiente para a senha mestra. */
    private static final String ENV_VAR_KEY = "BACKUP_MASTER_PASSWORD";

    /** Algoritmo de criptografia utilizado (parte do Jasypt). */
    private static final String ENCRYPTION_ALGORITHM = "PBEWithMD5AndDES";

    /** Senha mestra padrão embutida no código. */
    static final String DEFAULT_MASTER_PASSWORD = "CHANGE_ME_MASTER_PASSWORD";

    private final String configFilePath;
    private StandardPBEStringEncryptor encryptor;

    public ConfigManager(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    // ------------------------------------------------------------------ //
    //  Carregamento                                                        //
    // ------------------------------------------------------------------ //

    /**
     * Carrega a configuração a partir do arquivo .properties criptografado.
     * Campos marcados com {@code ENC(...)} são descriptografados automaticamente.
     *
     * @return objeto {@link AppConfig} com os valores lidos e descriptografados
     * @throws IOException se o arquivo não existir ou houver erro de leitura
     */
    public AppConfig loadConfig() throws IOException {
        initEncryptor();

        Path path = Paths.get(configFilePath);
        if (!Files.exists(path)) {
            throw new IOException(
                    "Arquivo de configuração não encontrado: " + configFilePath
                    + ". Execute com --setup para criar um novo arquivo de configuração.");
        }

        log.info("Carregando configuração de: {}", configFilePath);

        // EncryptableProperties descriptografa automaticamente valores ENC(...)
        EncryptableProperties props = new EncryptableProperties(encryptor);
        try (InputStream is = Files.newInputStream(path)) {
            props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        }

        return parseConfig(props);
    }

    // ------------------------------------------------------------------ //
    //  Salvamento                                                          //
    // ------------------------------------------------------------------ //

    /**
     * Salva a configuração no arquivo .properties, criptografando os campos
     * sensíveis ({@code db.name}, {@code db.user}, {@code db.password}) com Jasypt.
     *
     * @param config objeto com os valores a salvar (campos sensíveis em texto plano)
     * @throws IOException se não for possível escrever o arquivo
     */
    public void saveConfig(AppConfig config) throws IOException {
        initEncryptor();

        Properties props = new Properties();

        // Campos não sensíveis - salvos em texto plano
        props.setProperty("db.host", config.getDbHost());
        props.setProperty("db.port", String.valueOf(config.getDbPort()));
        props.setProperty("postgres.bin.dir", config.getPostgresBinDir());
        props.setProperty("backup.dir", config.getBackupDir());
        props.setProperty("backup.keep.count", String.valueOf(config.getBackupKeepCount()));
        props.setProperty("scheduler.enabled", String.valueOf(config.isSchedulerEnabled()));
        props.setProperty("scheduler.cron1", config.getSchedulerCron1());
        props.setProperty("scheduler.cron2", config.getSchedulerCron2());

        // Campos sensíveis - criptografados com Jasypt
        props.setProperty("db.name",     "ENC(" + encryptor.encrypt(config.getDbName())     + ")");
        props.setProperty("db.user",     "ENC(" + encryptor.encrypt(config.getDbUser())     + ")");
        props.setProperty("db.password", "ENC(" + encryptor.encrypt(config.getDbPassword()) + ")");

        // Garante que o diretório existe
        Path path = Paths.get(configFilePath);
        Path parentDir = path.getParent();
        if (parentDir != null && !Files.exists(parentDir)) {
            Files.createDirectories(parentDir);
        }

        try (OutputStream os = Files.newOutputStream(path)) {
            props.store(new OutputStreamWriter(os, StandardCharsets.UTF_8),
                    "Configuração de Backup PostgreSQL - Campos sensíveis criptografados com Jasypt");
        }

        log.info("Configuração salva em: {}", configFilePath);
    }

    // ------------------------------------------------------------------ //
    //  Utilitários de criptografia                                         //
    // ------------------------------------------------------------------ //

    /**
     * Criptografa um valor em texto plano usando Jasypt.
     * Use esta ferramenta para gerar os valores {@code ENC(...)} do arquivo de configuração.
     *
     * @param plainText valor em texto plano
     * @return valor criptografado (sem o prefixo ENC())
     */
    public String encryptValue(String plainText) {
        initEncryptor();
        return encryptor.encrypt(plainText);
    }

    /**
     * Descriptografa um valor criptografado pelo Jasypt.
     *
     * @param encryptedText valor criptografado (sem o prefixo ENC())
     * @return valor em texto plano
     */
    public String decryptValue(String encryptedText) {
        initEncryptor();
        return encryptor.decrypt(encryptedText);
    }

    // ------------------------------------------------------------------ //
    //  Privados                                                            //
    // ------------------------------------------------------------------ //

    private AppConfig parseConfig(EncryptableProperties props) {
        AppConfig config = new AppConfig();

        config.setDbHost(getRequired(props, "db.host"));
        config.setDbPort(Integer.parseInt(getProperty(props, "db.port", "5432")));
        config.setDbName(getRequired(props, "db.name"));
        config.setDbUser(getRequired(props, "db.user"));
        config.setDbPassword(getRequired(props, "db.password"));
        config.setPostgresBinDir(getRequired(props, "postgres.bin.dir"));
        config.setBackupDir(getRequired(props, "backup.dir"));
        config.setBackupKeepCount(Integer.parseInt(getProperty(props, "backup.keep.count", "7")));
        config.setSchedulerEnabled(Boolean.parseBoolean(getProperty(props, "scheduler.enabled", "false")));
        config.setSchedulerCron1(getProperty(props, "scheduler.cron1", "0 0 2 * * ?"));
        config.setSchedulerCron2(getProperty(props, "scheduler.cron2", "0 0 14 * * ?"));

        return config;
    }

    private String getRequired(Properties props, String key) {
        String value = props.getProperty(key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException(
                    "Propriedade obrigatória não encontrada no arquivo de configuração: " + key);
        }
        return value.trim();
    }

    private String getProperty(Properties props, String key, String defaultValue) {
        String value = props.getProperty(key);
        return (value == null || value.trim().isEmpty()) ? defaultValue : value.trim();
    }

    /**
     * Inicializa (de forma lazy) o encriptador com a senha mestra resolvida.
     */
    private void initEncryptor() {
        if (encryptor != null) {
            return;
        }
        String masterPassword = resolveMasterPassword();
        encryptor = new StandardPBEStringEncryptor();
        encryptor.setAlgorithm(ENCRYPTION_ALGORITHM);
        encryptor.setPassword(masterPassword);
    }

    /**
     * Resolve a senha mestra seguindo a ordem de prioridade definida.
     *
     * @return senha mestra para uso no Jasypt
     */
    private String resolveMasterPassword() {
        // 1. Propriedade de sistema (-Dbackup.master.password=...)
        String password = System.getProperty(SYSTEM_PROPERTY_KEY);
        if (password != null && !password.isEmpty()) {
            log.debug("Senha mestra obtida via propriedade de sistema.");
            return password;
        }

        // 2. Variável de ambiente
        password = System.getenv(ENV_VAR_KEY);
        if (password != null && !password.isEmpty()) {
            log.debug("Senha mestra obtida via variável de ambiente.");
            return password;
        }

        // 3. Senha padrão embutida
        log.debug("Usando senha mestra padrão embutida no código.");
        return DEFAULT_MASTER_PASSWORD;
    }
}
