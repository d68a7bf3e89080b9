package com.pridavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.pridavex.config.AppConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Apoio dos testes: o PostgreSQL real dado pelas variáveis PGHOST, PGPORT, PGUSER, PGPASSWORD e
 * PG_BIN_DIR (sem elas o teste falha) e a busca de componentes Swing.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static String env(String name) {
        return Objects.requireNonNull(System.getenv(name), "Variável de ambiente não definida: " + name);
    }

    /** Configuração apontando para o servidor de teste, o banco e a pasta dados. */
    public static AppConfig config(String dbName, Path backupDir) {
        AppConfig config = new AppConfig();
        config.setDbHost(env("PGHOST"));
        config.setDbPort(Integer.parseInt(env("PGPORT")));
        config.setDbName(dbName);
        config.setDbUser(env("PGUSER"));
        config.setDbPassword(env("PGPASSWORD"));
        config.setPostgresBinDir(env("PG_BIN_DIR"));
        config.setBackupDir(backupDir.toString());
        config.setBackupKeepCount(7);
        config.setSchedulerEnabled(true);
        config.setSchedulerCron1("0 0 2 * * ?");
        config.setSchedulerCron2("0 0 14 * * ?");
        return config;
    }

    /** Roda um comando no psql e devolve a saída sem alinhamento; falha se o psql falhar. */
    public static String psql(String db, String sql) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(env("PG_BIN_DIR") + File.separator + "psql",
                "--no-password", "-X", "-q", "-tA", "-v", "ON_ERROR_STOP=1", "-d", db, "-c", sql);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor(), "psql falhou: " + output);
        return output;
    }

    /** Cria um banco novo com a tabela produto e duas linhas; devolve o nome. */
    public static String createDatabaseWithRows() throws IOException, InterruptedException {
        String db = newDatabaseName();
        psql("postgres", "CREATE DATABASE " + db);
        psql(db, "CREATE TABLE produto (id int PRIMARY KEY, nome text);"
                + " INSERT INTO produto VALUES (1, 'caneta'), (2, 'lapis')");
        return db;
    }

    public static String newDatabaseName() {
        return "teste_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    public static void dropDatabase(String db) throws IOException, InterruptedException {
        psql("postgres", "DROP DATABASE IF EXISTS " + db);
    }

    /** Componentes do tipo dado sob o container, na ordem em que foram adicionados. */
    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container container) found.addAll(find(container, type));
        }
        return found;
    }

    /** O botão com o texto dado sob o container. */
    public static JButton button(Container root, String text) {
        return find(root, JButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Espera um JOptionPane ainda sem resposta numa janela visível. */
    public static JOptionPane awaitOptionPane(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog dialog && w.isShowing()) {
                    for (JOptionPane pane : find(dialog.getContentPane(), JOptionPane.class)) {
                        if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) return pane;
                    }
                }
            }
            Thread.sleep(100);
        }
        fail("Nenhuma mensagem apareceu em " + timeoutMillis + " ms");
        return null;
    }

    /** Responde a mensagem, como se o usuário digitasse {@code input} (se houver) e clicasse OK. */
    public static void answer(JOptionPane pane, String input) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (input != null) pane.setInputValue(input);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }
}
