/*
 * Builds a maximized, titled Swing window warning that the database backup did not run. It offers
 * a prominent support-contact button and a discouraged dismiss button. The constructor assembles
 * the whole component tree once: a gradient-painted root holds a top bar, a centered content
 * column and an action footer. showAlert must then be called to display it. The two
 * caller-supplied callbacks are kept in final fields and used only by the button listeners; either
 * may be null. Closing through the title bar disposes the window without running onDismiss.
 */
package com.pridavex.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tela maximizada de alerta exibida quando o backup NÃO foi realizado.
 * Apresenta risco ao cliente e oferece botão de contato com o suporte.
 */
public class BackupAlertDialog extends JFrame {

    /**
     * Used only for the two warn messages, when the alert is shown and when the user dismisses it.
     */
    private static final Logger log = LoggerFactory.getLogger(BackupAlertDialog.class);

    // ── Paleta de cores ──────────────────────────────────────────────────
    private static final Color CLR_BG_TOP    = new Color(0x1A0A0A);
    private static final Color CLR_BG_BOT    = new Color(0x2D0000);
    /**
     * Shared by the title text and the fill of the drawn warning triangle.
     */
    private static final Color CLR_DANGER    = new Color(0xFF3333);
    private static final Color CLR_DANGER2   = new Color(0xFF6B6B);
    /**
     * The footer's HTML also sets the same colour inline as #FFB347, so changing this constant
     * alone does not recolour that text.
     */
    private static final Color CLR_WARNING   = new Color(0xFFB347);
    private static final Color CLR_TEXT      = new Color(0xF5F5F5);
    private static final Color CLR_TEXT_DIM  = new Color(0xCCCCCC);
    /**
     * Base fill of the support button; the pressed state uses this colour's darker() variant
     * rather than a separate constant.
     */
    private static final Color CLR_SUPPORT   = new Color(0xFF4500); // laranja-vermelho
    private static final Color CLR_SUPPORT_H = new Color(0xFF6633); // hover

    /**
     * May be null, in which case clicking the support button does nothing; the window stays open
     * after each call.
     */
    private final SupportAction supportAction;
    /**
     * Runs only from the dismiss button, just before dispose; the title-bar close path skips it.
     */
    private final Runnable      onDismiss;

    // ────────────────────────────────────────────────────────────────────

    public BackupAlertDialog(SupportAction supportAction, Runnable onDismiss) {
        super("ALERTA DE BACKUP – Empresa Exemplo");
        this.supportAction = supportAction;
        this.onDismiss     = onDismiss;
        // The full UI is built here, so the frame is complete but invisible until showAlert is
        // called.
        buildUI();
    }

    /**
     * Exibe a janela maximizada e a traz para a frente.
     */
    public void showAlert() {
        // The maximized state is set before setVisible so the window opens already maximized
        // instead of resizing after appearing.
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setVisible(true);
        toFront();
        // toFront and requestFocus come after setVisible because they act on a displayed window;
        // the platform may still decline to raise or focus it.
        requestFocus();
        log.warn("Tela de alerta de backup exibida ao usuário.");
    }

    // ────────────────────────────────────────────────────────────────────
    // Construção da UI
    // ────────────────────────────────────────────────────────────────────

    private void buildUI() {
        // DISPOSE_ON_CLOSE releases the frame on title-bar close without ending the application
        // and without invoking onDismiss.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setUndecorated(false); // mantém barra de título

        // Painel raiz com gradiente de fundo
        JPanel root = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                // Paints on a copy so the antialias hint and gradient paint do not leak into child
                // painting; the copy is disposed afterwards.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The vertical gradient runs from y=0 to the current height and is rebuilt on each
                // paint, so it follows resizes and maximization.
                GradientPaint gp = new GradientPaint(0, 0, CLR_BG_TOP, 0, getHeight(), CLR_BG_BOT);
                g2.setPaint(gp);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
            }
        };
        // Non-opaque because paintComponent fills the whole area itself; the non-opaque child
        // panels let this gradient show through.
        root.setOpaque(false);

        // ── Barra superior (nome da empresa) ─────────────────────────────
        JPanel topBar = buildTopBar();
        root.add(topBar, BorderLayout.NORTH);

        // ── Conteúdo central ─────────────────────────────────────────────
        JPanel content = buildContent();
        root.add(content, BorderLayout.CENTER);

        // ── Rodapé com botão de suporte ──────────────────────────────────
        JPanel footer = buildActionArea();
        root.add(footer, BorderLayout.SOUTH);

        setContentPane(root);
        // Limits how small the window can be made once it is no longer maximized.
        setMinimumSize(new Dimension(700, 500));
    }

    private JPanel buildTopBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setOpaque(false);
        // EmptyBorder values are top, left, bottom, right padding in pixels.
        bar.setBorder(new EmptyBorder(20, 40, 10, 40));

        JLabel brand = new JLabel("Empresa Exemplo  |  Backup do Banco de Dados do Sistema");
        brand.setFont(new Font("Segoe UI", Font.BOLD, 14));
        brand.setForeground(new Color(0xFF8888));
        bar.add(brand, BorderLayout.WEST);

        return bar;
    }

    private JPanel buildContent() {
        JPanel content = new JPanel();
        // A vertical BoxLayout stacks the children, centering each child whose alignmentX is
        // CENTER_ALIGNMENT.
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        content.setBorder(new EmptyBorder(30, 60, 20, 60));

        // Ícone de alerta
        JLabel iconLabel = new JLabel(createAlertIcon());
        iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(iconLabel);
        // Fixed-height struts give constant gaps between stacked items regardless of window size.
        content.add(Box.createVerticalStrut(24));

        // Título principal
        JLabel title = new JLabel(
            "<html><div style='text-align:center;'>" +
            "ATENÇÃO: O BACKUP DO BANCO DE DADOS DO SISTEMA NÃO ESTÁ SENDO REALIZADO!" +
            "</div></html>"
        );
        title.setFont(new Font("Segoe UI", Font.BOLD, 36));
        title.setForeground(CLR_DANGER);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        // setAlignmentX places the label within the column, while setHorizontalAlignment centers
        // its content inside the label; both are set so it stays centered.
        title.setHorizontalAlignment(SwingConstants.CENTER);
        content.add(title);
        content.add(Box.createVerticalStrut(28));

        // Texto de risco
        JLabel riskText = new JLabel(buildRiskHtml());
        riskText.setFont(new Font("Segoe UI", Font.PLAIN, 18));
        riskText.setForeground(CLR_TEXT_DIM);
        riskText.setAlignmentX(Component.CENTER_ALIGNMENT);
        riskText.setHorizontalAlignment(SwingConstants.CENTER);
        content.add(riskText);
        content.add(Box.createVerticalStrut(24));

        return content;
    }

    /**
     * Returns fixed HTML; the list is left-aligned and indented inside an otherwise centered block
     * so the bullets line up.
     */
    private String buildRiskHtml() {
        return "<html><div style='text-align:center;'>" +
               "O sistema de backup automático do banco de dados <b>NÃO executou</b> o backup no horário programado.<br><br>" +
               "Sem backup atualizado, o sistema de gestão/automação da empresa está sujeito a:<br>" +
               "<ul style='text-align:left; margin-left:40px;'>" +
               "<li>Perda irreversível dos dados cadastrais, financeiros e operacionais do sistema</li>" +
               "<li>Impossibilidade de recuperação após exclusão acidental ou falha de hardware</li>" +
               "<li>Prejuízos operacionais e financeiros por indisponibilidade do sistema</li>" +
               "<li>Não conformidade com políticas de segurança da informação</li>" +
               "</ul></div></html>";
    }

    private JPanel buildActionArea() {
        JPanel area = new JPanel();
        area.setLayout(new BoxLayout(area, BoxLayout.Y_AXIS));
        area.setOpaque(false);
        area.setBorder(new EmptyBorder(10, 60, 40, 60));

        // Aviso em destaque
        JLabel riskHighlight = new JLabel(
            "<html><div style='text-align:center;color:#FFB347;font-size:16px;'>" +
            "OS DADOS DO SEU SISTEMA PODEM ESTAR EM RISCO!<br>" +
            "SEM BACKUP, UMA FALHA PODE RESULTAR EM PERDA TOTAL DOS DADOS DE GESTÃO DA EMPRESA." +
            "</div></html>"
        );
        riskHighlight.setFont(new Font("Segoe UI", Font.BOLD, 20));
        riskHighlight.setForeground(CLR_WARNING);
        riskHighlight.setAlignmentX(Component.CENTER_ALIGNMENT);
        riskHighlight.setHorizontalAlignment(SwingConstants.CENTER);
        area.add(riskHighlight);
        area.add(Box.createVerticalStrut(20));

        // ── Botão de contato com o suporte ───────────────────────────────
        JButton btnSupport = createSupportButton();
        btnSupport.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The null check makes a missing action a no-op; the frame is not closed here.
        btnSupport.addActionListener(e -> {
            if (supportAction != null) supportAction.contact();
        });
        area.add(btnSupport);
        area.add(Box.createVerticalStrut(18));

        // Link "Ignorar" (desencorajado, com realce ao passar o mouse)
        JButton btnDismiss = new JButton("Ignorar por enquanto (NÃO RECOMENDADO)") {
            // Draws a dark rounded background only while hovered, then lets the superclass paint
            // the text on top.
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                if (getModel().isRollover()) {
                    g2.setColor(new Color(0x3A2020));
                    g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 8, 8));
                }
                g2.dispose();
                // super.paintComponent is called after the custom fill so the label text ends up
                // over the hover background.
                super.paintComponent(g);
            }
        };
        btnDismiss.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        btnDismiss.setForeground(new Color(0xFF8888));
        btnDismiss.setOpaque(false);
        // Turning off the look-and-feel fill and border leaves only the custom hover shape and the
        // text visible.
        btnDismiss.setContentAreaFilled(false);
        btnDismiss.setBorderPainted(false);
        btnDismiss.setFocusPainted(false);
        btnDismiss.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnDismiss.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The order is log, run the callback, then dispose, so the callback runs while the frame
        // still exists.
        btnDismiss.addActionListener(e -> {
            log.warn("Usuário ignorou o alerta de backup do banco de dados.");
            if (onDismiss != null) onDismiss.run();
            dispose();
        });
        area.add(btnDismiss);

        return area;
    }

    /** Botão principal de contato com o suporte. */
    private JButton createSupportButton() {
        JButton btn = new JButton("  ENTRAR EM CONTATO COM O SUPORTE AGORA  ") {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Pressed wins over rollover, so a hovered button being clicked shows the darker
                // colour.
                Color bg = getModel().isPressed()  ? CLR_SUPPORT.darker()
                         : (getModel().isRollover() ? CLR_SUPPORT_H : CLR_SUPPORT);
                g2.setColor(bg);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 14, 14));
                // borda luminosa
                g2.setColor(new Color(0xFF9966));
                g2.setStroke(new BasicStroke(2.5f));
                // The 2.5px stroke is centered on its path; insetting by 1.5 and shrinking by 3
                // keeps it inside the bounds. For a 600x70 button the outer edge sits about 0.25px
                // from each side.
                g2.draw(new RoundRectangle2D.Float(1.5f, 1.5f, getWidth() - 3, getHeight() - 3, 14, 14));
                g2.dispose();
                super.paintComponent(g);
            }
        };
        btn.setFont(new Font("Segoe UI", Font.BOLD, 22));
        btn.setForeground(Color.WHITE);
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The border is never painted, so it acts only as text padding of 18 vertical and 40
        // horizontal pixels.
        btn.setBorder(new EmptyBorder(18, 40, 18, 40));
        // BoxLayout honours the maximum size, so the button does not stretch past 700x80 in a wide
        // window; 600x70 is its preferred size.
        btn.setMaximumSize(new Dimension(700, 80));
        btn.setPreferredSize(new Dimension(600, 70));
        return btn;
    }

    /**
     * Cria um ícone de triângulo de alerta desenhado com código (sem imagens externas).
     */
    private Icon createAlertIcon() {
        // The 80px ARGB image starts fully transparent, so only the triangle and mark are visible
        // against the gradient.
        int size = 80;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Triângulo
        int[] xPoints = { size / 2, 4, size - 4 };
        // With size 80 the triangle points are (40,4), (4,72) and (76,72).
        int[] yPoints = { 4, size - 8, size - 8 };
        g.setColor(CLR_DANGER);
        g.fillPolygon(xPoints, yPoints, 3);
        g.setColor(new Color(0xFF8888));
        g.setStroke(new BasicStroke(2f));
        g.drawPolygon(xPoints, yPoints, 3);

        // Exclamação
        g.setColor(Color.WHITE);
        g.setFont(new Font("Arial", Font.BOLD, 36));
        FontMetrics fm = g.getFontMetrics();
        String excl = "!";
        // tx centers the glyph horizontally. ty is the text baseline at 66, placing the mark above
        // the base edge at y=72.
        int tx = (size - fm.stringWidth(excl)) / 2;
        int ty = size - 14;
        g.drawString(excl, tx, ty);

        g.dispose();
        return new ImageIcon(img);
    }

    // ────────────────────────────────────────────────────────────────────
    // Interface funcional de ação do suporte
    // ────────────────────────────────────────────────────────────────────

    public interface SupportAction {
        /**
         * A single abstract method, so callers can pass a lambda; it is invoked from the button's
         * action listener on the event dispatch thread.
         */
        void contact();
    }
}
