package com.pridavex.scheduler;

import com.pridavex.backup.BackupRotationService;
import com.pridavex.backup.BackupService;
import com.pridavex.config.AppConfig;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job do Quartz que encapsula a lógica de backup.
 * A configuração deve ser passada via JobDataMap.
 */
public class BackupJob implements Job {

    private static final Logger log = LoggerFactory.getLogger(BackupJob.class);

    /**
     * BackupScheduler stores the AppConfig under this same key. If the two sides stop matching,
     * every run fails at the null check below.
     */
    public static final String APP_CONFIG_KEY = "appConfig";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // O JobDataMap é a forma padrão do Quartz de passar objetos/parâmetros para o Job
        AppConfig config = (AppConfig) context.getMergedJobDataMap().get(APP_CONFIG_KEY);

        // With no config the run fails before any service is created, so no partial backup or
        // rotation happens.
        if (config == null) {
            throw new JobExecutionException("AppConfig não encontrado no JobDataMap. Verifique a configuração do BackupScheduler.");
        }

        log.info("Iniciando execução agendada do backup...");

        try {
            // Instancie as classes de serviço com a configuração recebida
            BackupService backupService = new BackupService(config);
            // If the backup throws, control jumps to the catch, so rotation never runs after a
            // failed backup.
            backupService.executeBackup();

            // Executa rotação após o backup
            BackupRotationService rotationService = new BackupRotationService(config);
            rotationService.rotate();
            
            // Any exception from either service is logged here and rethrown as
            // JobExecutionException, so Quartz records the run as failed.
            log.info("Execução agendada do backup finalizada com sucesso.");
        } catch (Exception e) {
            // Loga a exceção completa para diagnóstico
            log.error("Erro durante a execução agendada do backup.", e);
            // Encapsula em JobExecutionException para o Quartz saber que o job falhou
            throw new JobExecutionException("Falha ao executar backup agendado.", e);
        }
    }
}
