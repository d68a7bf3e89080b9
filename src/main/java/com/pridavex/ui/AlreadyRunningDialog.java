/*
 * Shows a borderless, rounded dark window telling the user another instance already runs in the
 * system tray, and ends the process when it is dismissed. The constructor calls buildUI, which
 * assembles a gradient root panel holding a title bar, a centered content column and a single
 * action button. showDialog then centers and raises the frame. Closing the window, the ✕ button
 * and the OK button all end the JVM. All custom visuals come from paintComponent overrides, plus
 * an icon painted once into a BufferedImage.
 */
package com.pridavex.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
 * Janela exibida quando uma segunda instância do aplicativo é detectada.
 * Tema escuro, arredondado, sem bordas nativas.
 */
public class AlreadyRunningDialog extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(AlreadyRunningDialog.class);

    private static final Color CLR_BG_TOP = new Color(0x0D0D1A);
    private static final Color CLR_BG_BOT = new Color(0x1C1240);
    private static final Color CLR_ACCENT = new Color(0x7C6AF7);
    private static final Color CLR_ACCENT2 = new Color(0xA594F9);
    private static final Color CLR_TEXT = new Color(0xF0F0F5);
    private static final Color CLR_TEXT_DIM = new Color(0xB0AABB);
    private static final Color CLR_BTN_BG = new Color(0x6A58E0);
    private static final Color CLR_BTN_HOVER = new Color(0x8B79F5);
    private static final Color CLR_BORDER = new Color(0x3A2F7A);
    private static final Color CLR_ICON_RING = new Color(0x4D3BB8);
    private static final Color CLR_ICON_INNER = new Color(0x1E1E2E);

    private static final int DIALOG_WIDTH = 520;
    private static final int DIALOG_HEIGHT = 400;
    /**
     * Corner radius shared by the window shape and the painted background, so the painted corners
     * line up with the clipped outline.
     */
    private static final int ARC = 24;

    public AlreadyRunningDialog() {
        super("Backup PostgreSQL – Já em Execução");
        buildUI();
    }

    public void showDialog() {
        // A null reference centers the window on screen. It uses the size already set in buildUI.
        setLocationRelativeTo(null);
        setVisible(true);
        toFront();
        requestFocus();
        log.info("Exibindo aviso de instância duplicada.");
    }

    private void buildUI() {
        // Closing the window ends the process, the same as both buttons.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // This must happen before the frame becomes displayable, and before setShape, which Swing
        // rejects on a decorated frame.
        setUndecorated(true);
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        setResizable(false);

        try {
            // Without per-pixel shaping support the window stays rectangular, and only the painted
            // panel shows rounded corners.
            setShape(new RoundRectangle2D.Double(0, 0, DIALOG_WIDTH, DIALOG_HEIGHT, ARC, ARC));
        } catch (UnsupportedOperationException ignored) {}

        JPanel root = createGradientPanel();
        root.setLayout(new BorderLayout());
        // The 12-pixel inset keeps the children away from the 24-pixel rounded corners and the
        // border stroke.
        root.setBorder(new EmptyBorder(12, 12, 12, 12));

        root.add(buildTitleBar(), BorderLayout.NORTH);
        root.add(buildContent(), BorderLayout.CENTER);
        root.add(buildActionArea(), BorderLayout.SOUTH);

        setContentPane(root);
    }

    private JPanel createGradientPanel() {
        return new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // A copy of the graphics is painted on and disposed, so antialiasing and the
                // gradient paint do not leak into child painting.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                GradientPaint gp = new GradientPaint(0, 0, CLR_BG_TOP, 0, getHeight(), CLR_BG_BOT);
                g2.setPaint(gp);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), ARC, ARC);
                g2.setColor(CLR_BORDER);
                g2.setStroke(new BasicStroke(1.5f));
                // The 1.5-pixel stroke straddles its path. Starting at 1 with width minus 3 keeps
                // it inside the panel, e.g. x from 1 to 518 for a 520-pixel width.
                g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, ARC, ARC);
                g2.dispose();
            }
        };
    }

    private JPanel buildTitleBar() {
        JPanel bar = new JPanel(new BorderLayout());
        // Non-opaque panels let the root gradient show through.
        bar.setOpaque(false);
        bar.setBorder(new EmptyBorder(6, 12, 8, 8));

        JLabel brand = new JLabel("Backup PostgreSQL  ·  Acme Software");
        brand.setFont(new Font("Segoe UI", Font.BOLD, 12));
        brand.setForeground(CLR_ACCENT);
        bar.add(brand, BorderLayout.WEST);

        JButton btnClose = createCloseButton();
        bar.add(btnClose, BorderLayout.EAST);
        return bar;
    }

    private JButton createCloseButton() {
        JButton btn = new JButton("✕") {
            @Override
            protected void paintComponent(Graphics g) {
                // On hover a dark disc is drawn first. super then paints only the glyph, because
                // content-area filling is disabled below.
                if (getModel().isRollover()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(new Color(0x3A1A1A));
                    g2.fillOval(0, 0, getWidth(), getHeight());
                    g2.dispose();
                }
                super.paintComponent(g);
            }
        };
        btn.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        btn.setForeground(new Color(0x888899));
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setPreferredSize(new Dimension(26, 26));
        btn.addActionListener(e -> System.exit(0));
        return btn;
    }

    private JPanel buildContent() {
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setOpaque(false);
        content.setBorder(new EmptyBorder(10, 24, 10, 24));

        JLabel iconLabel = new JLabel(createAppIcon());
        iconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(iconLabel);

        content.add(Box.createVerticalStrut(18));

        JLabel title = new JLabel("Aplicativo já está em execução");
        title.setFont(new Font("Segoe UI", Font.BOLD, 20));
        title.setForeground(CLR_ACCENT2);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        content.add(title);

        content.add(Box.createVerticalStrut(14));
        content.add(createSeparator());
        content.add(Box.createVerticalStrut(14));

        // A label whose text begins with <html> is rendered as HTML, so the breaks and inline
        // colors apply.
        JLabel message = new JLabel(buildMessageHtml());
        message.setFont(new Font("Segoe UI", Font.PLAIN, 14));
        message.setForeground(CLR_TEXT_DIM);
        message.setAlignmentX(Component.CENTER_ALIGNMENT);
        message.setHorizontalAlignment(SwingConstants.CENTER);
        content.add(message);

        return content;
    }

    private String buildMessageHtml() {
        return "<html><div style='text-align:center; line-height:1.5'>" +
                "Uma instância do <b style='color:#A594F9'>Backup PostgreSQL</b> já está em execução<br>" +
                "na <b>bandeja do sistema</b>." +
                "<br><br>Procure o ícone <b style='color:#A594F9'> B </b> próximo ao relógio na barra de tarefas.<br>" +
                "Clique com o botão direito para acessar as opções." +
                "</div></html>";
    }

    private Component createSeparator() {
        JPanel sep = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Splitting at the middle fades each half from the darker accent toward the full
                // accent, so the line is brightest at its center. For example, a width of 320
                // gives mid 160.
                int mid = getWidth() / 2;
                g2.setPaint(new GradientPaint(0, 0, CLR_ACCENT.darker(),
                        mid, 0, CLR_ACCENT));
                g2.fillRect(0, 0, mid, getHeight());
                g2.setPaint(new GradientPaint(mid, 0, CLR_ACCENT,
                        getWidth(), 0, CLR_ACCENT.darker()));
                g2.fillRect(mid, 0, mid, getHeight());
                g2.dispose();
            }
        };
        sep.setOpaque(false);
        // The maximum size stops BoxLayout from stretching the separator beyond 320 by 2 pixels.
        sep.setMaximumSize(new Dimension(320, 2));
        sep.setPreferredSize(new Dimension(320, 2));
        sep.setAlignmentX(Component.CENTER_ALIGNMENT);
        return sep;
    }


    private JPanel buildActionArea() {
        JPanel area = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        area.setOpaque(false);
        area.setBorder(new EmptyBorder(4, 0, 18, 0));

        JButton btnOk = createOkButton();
        area.add(btnOk);
        return area;
    }

    private JButton createOkButton() {
        JButton btn = new JButton("  Entendido  ") {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Pressed takes priority over rollover, so a held button shows the darker fill
                // even while hovered.
                Color bg = getModel().isPressed() ? CLR_BTN_BG.darker()
                        : getModel().isRollover() ? CLR_BTN_HOVER
                        : CLR_BTN_BG;

                g2.setColor(bg);
                g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 12, 12));
                g2.setColor(new Color(255, 255, 255, 40));
                g2.setStroke(new BasicStroke(1f));
                // A faint white outline over the top half only gives the button a highlight edge.
                g2.draw(new RoundRectangle2D.Float(0.5f, 0.5f, getWidth() - 1, getHeight() / 2f, 12, 12));
                g2.dispose();
                // super runs after the fill so the text is drawn on top. With content-area filling
                // off, it does not paint over the custom background.
                super.paintComponent(g);
            }
        };
        btn.setFont(new Font("Segoe UI", Font.BOLD, 15));
        btn.setForeground(Color.WHITE);
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Because the border is not painted, this empty border acts only as padding and sets the
        // button's size around the text.
        btn.setBorder(new EmptyBorder(12, 48, 12, 48));
        btn.addActionListener(e -> System.exit(0));
        return btn;
    }

    private Icon createAppIcon() {
        int size = 72;
        // The image is 96 by 72. The extra 24 pixels of width fit the back circle, which is offset
        // 20 pixels right of the front one (front 0–58, back 20–78, each 58 across).
        BufferedImage img = new BufferedImage(size + 24, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The back circle is drawn first at 55% opacity, so the front circle drawn next covers its
        // overlap.
        drawIconCircle(g, 20, 4, size - 14, new Color(0x2A2050), new Color(0x3A2D7A), 0.55f);

        drawIconCircle(g, 0, 4, size - 14, CLR_ICON_INNER, CLR_ICON_RING, 1.0f);

        g.setColor(CLR_ACCENT2);
        int iconSize = size - 14;
        g.setFont(new Font("Arial", Font.BOLD, (int) (iconSize * 0.52)));
        FontMetrics fm = g.getFontMetrics();
        String text = "B";
        int tx = (iconSize - fm.stringWidth(text)) / 2;
        // The baseline is the top of a vertically centered text box plus the ascent. The extra 4
        // matches the circles' 4-pixel downward offset.
        int ty = (iconSize - fm.getHeight()) / 2 + fm.getAscent() + 4;
        g.drawString(text, tx, ty);

        // Indicador circular no canto superior direito do ícone
        int dotX = iconSize - 10;
        int dotY = 0;
        // Círculo verde com contorno escuro
        g.setColor(new Color(0x3DD68C));
        g.fillOval(dotX, dotY + 4, 12, 12);
        g.setColor(new Color(0x2AAE70));
        g.setStroke(new BasicStroke(1.5f));
        g.drawOval(dotX, dotY + 4, 12, 12);
        g.dispose();
        return new ImageIcon(img);
    }

    private void drawIconCircle(Graphics2D g, int x, int y, int size, Color inner, Color ring, float alpha) {
        // The composite is saved and restored so a translucent alpha does not carry over to later
        // drawing. It is only changed when alpha is below 1.
        Composite originalComposite = g.getComposite();
        if (alpha < 1.0f) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        }
        g.setColor(ring);
        g.fillOval(x, y, size, size);
        int pad = 4;
        g.setColor(inner);
        // The inset of 4 on every side leaves a 4-pixel ring. For a 58-pixel circle the inner disc
        // is 50 across.
        g.fillOval(x + pad, y + pad, size - pad * 2, size - pad * 2);
        g.setComposite(originalComposite);
    }
}
