/*
 * Registers up to two cron-triggered backup jobs with a Quartz scheduler when the configuration
 * enables scheduling, and shuts the scheduler down on request. start creates the scheduler, then
 * calls scheduleBackup once per cron slot before starting it. Each registered BackupJob receives
 * the same AppConfig through its JobDataMap. stop and isRunning only act on the scheduler field,
 * which stays null if start returned at the enabled check.
 */
package com.pridavex.scheduler;

import com.pridavex.config.AppConfig;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia o agendamento do backup usando Quartz Scheduler.
 */
public class BackupScheduler {

    private static final Logger log = LoggerFactory.getLogger(BackupScheduler.class);

    private static final String JOB_GROUP = "backupGroup";
    private static final String TRIGGER_GROUP = "backupTriggers";

    private final AppConfig config;
    /**
     * Stays null until start passes the enabled check, and stop and isRunning treat null as "never
     * started".
     */
    private Scheduler scheduler;

    public BackupScheduler(AppConfig config) {
        this.config = config;
    }

    /**
     * Inicia o scheduler se "scheduler.enabled" for true.
     */
    public void start() throws SchedulerException {
        if (!config.isSchedulerEnabled()) {
            log.info("Agendador desativado (scheduler.enabled=false). Use --backup para executar um backup manual.");
            return;
        }

        SchedulerFactory sf = new StdSchedulerFactory();
        scheduler = sf.getScheduler();

        // Each slot needs its own job and trigger name, because Quartz rejects a second job or
        // trigger with the same identity in a group. A blank expression skips only its slot. An
        // unparsable one makes cronSchedule throw, so start exits before scheduler.start.
        scheduleBackup("backup-job-1", "trigger-1", config.getSchedulerCron1());
        scheduleBackup("backup-job-2", "trigger-2", config.getSchedulerCron2());

        // Jobs are registered first, and their triggers begin firing only once the scheduler is
        // started here.
        scheduler.start();
        log.info("Agendador iniciado. Aguardando horários de backup configurados...");
        // Both configured values are logged even when a blank slot was skipped in scheduleBackup.
        log.info("  Horário 1: {}", config.getSchedulerCron1());
        log.info("  Horário 2: {}", config.getSchedulerCron2());

    }

    /**
     * Encerra o scheduler graciosamente.
     */
    public void stop() {
        if (scheduler != null) {
            try {
                // Passing true waits for running jobs to complete, so a backup and its rotation in
                // progress finish before shutdown returns.
                scheduler.shutdown(true);
                log.info("Agendador encerrado.");
            } catch (SchedulerException e) {
                log.error("Erro ao encerrar o agendador.", e);
            }
        }
    }

    public boolean isRunning() {
        if (scheduler == null) return false;
        try {
            // After stop, isShutdown turns true, so this reports false. A scheduler error is also
            // reported as not running.
            return scheduler.isStarted() && !scheduler.isShutdown();
        } catch (SchedulerException e) {
            return false;
        }
    }

    /**
     * Cria e agenda um job individualmente.
     * Passa o objeto config através do JobDataMap para o Job.
     */
    private void scheduleBackup(String jobName, String triggerName, String cronExpression) throws SchedulerException {
         // Null or whitespace-only expressions skip scheduling instead of failing in cronSchedule.
         if (cronExpression == null || cronExpression.trim().isEmpty()) {
            log.warn("Expressão Cron vazia para '{}'. Agendamento ignorado.", jobName);
            return;
        }

        // Cria um mapa de dados e adiciona a configuração
        JobDataMap dataMap = new JobDataMap();
        // BackupJob reads the config back under this same key and fails the run with a
        // JobExecutionException if it is missing.
        dataMap.put(BackupJob.APP_CONFIG_KEY, this.config);
        
        JobDetail job = JobBuilder.newJob(BackupJob.class)
                .withIdentity(jobName, JOB_GROUP)
                .usingJobData(dataMap) // Injeta os dados de configuração
                .build();

        CronTrigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(triggerName, TRIGGER_GROUP)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
                .build();

        scheduler.scheduleJob(job, trigger);
        log.debug("Job '{}' agendado com cron: {}", jobName, cronExpression);
    }
}
