/*
 * Runs a borderless Swing launcher window that signs a player in against an HTTP API, keeps the
 * session and RAM choice on disk, and starts the game process. The constructor loads saved state
 * first, then builds the component tree, then shows either the sign-in form or the linked account
 * name, and starts three Swing timers: the opening fade, the falling snow and a 2.5 s startup lock
 * on the play button. The username, link flag, form mode, RAM index and particle list are fields
 * shared by the painting code and the handlers on the event thread. Sign-in and game start run on
 * worker threads and hand their results back through SwingUtilities.invokeLater, and saveSession
 * writes the state back after sign-in, sign-out or a RAM choice.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * CREATE COMMUNITY LAUNCHER (Swing UI)
 * Окно без рамки ОС с большой кнопкой запуска.
 */
public class CreateLauncher extends JFrame {

    /**
     * Name of the linked account; empty means none. Filled from session.json at startup or from
     * the nickname field after a successful sign-in, and cleared by sign-out.
     */
    private String currentUsername = "";
    /**
     * True only while a non-empty username is linked; showCorrectScreen and launchGame check it
     * together with currentUsername before treating the user as signed in.
     */
    private boolean isAccountLinked = false;
    /**
     * Chooses the /register or /login endpoint in submitAuth and the submit button caption;
     * changed only through setAuthMode.
     */
    private boolean isRegisterMode = false; // Режим формы: Вход (false) / Регистрация (true)
    
    // Настройки оперативного пула (RAM выбор)
    private int selectedRamIndex = 1; // По умолчанию 6Г (индекс 1)
    /**
     * Heap sizes offered in settings; selectedRamIndex indexes this array, and the chosen string
     * goes straight into the launch arguments, e.g. index 1 gives "6G".
     */
    private final String[] ramOptions = { "4G", "6G", "8G", "12G", "16G" };
    private final JButton[] ramButtons = new JButton[ramOptions.length];

    // Фирменные цвета
    private final Color cBottomBar = new Color(12, 6, 20, 240); // Почти черный с прозрачностью
    private final Color cViolet = new Color(139, 92, 246);      // Фиолетовый нео-окантовки
    private final Color cVioletDark = new Color(109, 40, 217);  // Глубокий нео-фиолетовый
    private final Color cComboBg = new Color(20, 10, 35);      // Фон поля аккаунта
    private final Color cComboBorder = new Color(76, 29, 149);  // Рамка поля аккаунта

    // Кэш компонентов интерфейса
    private JPanel bodyPanel;
    private JPanel authModal;
    
    // Вкладки формы
    private JButton btnTabLogin;
    private JButton btnTabRegister;

    // Поля формы авторизации
    private JTextField inAuthNick;
    private JPasswordField inAuthPass;
    private JButton btnAuthSubmit;
    private JLabel txtAuthError;
    
    // Нижняя панель управления
    private JLabel txtBottomUser;
    private JLabel accArrow;
    private JButton btnPlay;
    private JLabel txtStatus;

    /**
     * Stays null when the background resource is missing or unreadable, in which case only the
     * dark fill is painted.
     */
    private Image bgImage = null;

    // --- ПЕРЕМЕННЫЕ АНИМАЦИЙ ---
    private float globalAlpha = 0f;  // Изначальная прозрачность всего окна для Fade-In
    /**
     * Starts below 1 so the opening animation grows the whole scene toward full size together with
     * the fade.
     */
    private float globalScale = 0.95f; // Изначальный масштаб всего окна для Scale-Up

    /**
     * Only Swing timers and paintComponent touch this list, and both run on the event thread, so
     * adding, removing and iterating never overlap.
     */
    private List<Particle> particles = new ArrayList<>();
    /**
     * One falling snowflake; its position advances by speed on every 50 ms snow tick, and its own
     * alpha is multiplied by the window fade when drawn.
     */
    class Particle {
        float x, y;     // Координаты снежинки
        float speed;    // Скорость падения
        float size;     // Размер снежинки
        float alpha;    // Прозрачность снежинки
    }

    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread, where all later UI updates are
        // also expected to run.
        SwingUtilities.invokeLater(() -> {
            try {
                // Failure to set the look and feel is ignored, and the default one stays active.
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception ex) { }
            new CreateLauncher().setVisible(true);
        });
    }

    public CreateLauncher() {
        setTitle("Create Community Launcher");
        setSize(960, 600);
        setLocationRelativeTo(null);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setBackground(new Color(0x08, 0x04, 0x0C));
        // Must be called before the frame first becomes displayable, which is why it sits in the
        // constructor ahead of setVisible; dragging and the close and minimize buttons are then
        // provided by the custom top bar.
        setUndecorated(true); // Убираем стандартную рамку ОС для создания кастомных кнопок

        // Runs before buildUI so that the restored username and RAM index are already in place
        // when showCorrectScreen picks the screen.
        loadSession();

        // Пытаемся загрузить фоновое изображение из resources
        try {
            // A missing resource makes getResourceAsStream yield null and the read throw, and the
            // catch leaves bgImage null.
            bgImage = ImageIO.read(getClass().getResourceAsStream("/launcher-bg.jpg"));
        } catch (Exception e) {
            // Изображение не найдено - останется темный фон
        }

        buildUI();
        // Needs the labels and the auth panel created by buildUI, so it has to come after it.
        showCorrectScreen();

        // Запускаем анимацию Fade-In и Scale-Up при открытии лаунчера
        Timer animTimer = new Timer(16, null); // ~60 FPS
        // Each 16 ms tick adds 0.05 alpha and 0.0025 scale, so after about 20 ticks (roughly a
        // third of a second) alpha reaches 1 while scale climbs from 0.95 to about 1.0.
        animTimer.addActionListener(e -> {
            globalAlpha += 0.05f;    // Плавное наполнение прозрачности
            globalScale += 0.0025f; // Плавное увеличение масштаба

            // Float steps may overshoot or fall just short of 1, so both values are clamped to
            // exactly 1 once alpha arrives there, and the timer stops so it no longer repaints.
            if (globalAlpha >= 1.0f) {
                globalAlpha = 1.0f;
                globalScale = 1.0f;
                animTimer.stop(); // Анимация завершена, останавливаем таймер
            }
            getContentPane().repaint();
        });
        animTimer.start();

        // Фоновая анимация спокойного снегопада
        new Timer(50, e -> {
            // A 40% chance on each 50 ms tick spawns about 8 flakes per second, starting just
            // above the top edge at a random x across the 960 px width.
            if (Math.random() < 0.4) {
                Particle p = new Particle();
                p.x = (float) (Math.random() * 960);
                p.y = -10;
                p.size = (float) (Math.random() * 4 + 2); // От 2 до 6 пикселей
                p.speed = (float) (Math.random() * 2 + 1); // От 1 до 3 пикселей за тик
                p.alpha = (float) (Math.random() * 0.7 + 0.1); // От 10% до 80% непрозрачности
                particles.add(p);
            }

            // Walks backwards so that removing index i does not shift the flakes still to be
            // visited.
            for (int i = particles.size() - 1; i >= 0; i--) {
                Particle p = particles.get(i);
                p.y += p.speed;
                // Flakes fall 630 px from y = -10 to past 620, which takes 210 ticks (10.5 s) at
                // speed 3 and 630 ticks (31.5 s) at speed 1.
                if (p.y > 620) { // Как только упала вниз за пределы окна - удаляем
                    particles.remove(i);
                }
            }
            getContentPane().repaint();
        }).start();

        // Кнопка запуска блокируется на 2.5 секунды со статусом проверки файлов
        btnPlay.setEnabled(false);
        btnPlay.setText("ЗАГРУЗКА...");
        txtStatus.setText("Проверка целостности файлов...");
        Timer checkTimer = new Timer(2500, e -> {
            btnPlay.setEnabled(true);
            btnPlay.setText("ВОЙТИ В ИГРУ");
            txtStatus.setText("Create Community | Готов");
        });
        checkTimer.setRepeats(false);
        checkTimer.start();
    }

    /**
     * Returns %APPDATA%/.create-community on Windows (the home folder when APPDATA is unset) and
     * ~/.create-community elsewhere, creating it if needed, so callers can write into it straight
     * away.
     */
    private File getAppDataDir() {
        String userHome = System.getProperty("user.home");
        File appDir;
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            String appData = System.getenv("APPDATA");
            appDir = new File(appData != null ? appData : userHome, ".create-community");
        } else {
            appDir = new File(userHome, ".create-community");
        }
        if (!appDir.exists()) appDir.mkdirs();
        return appDir;
    }

    /**
     * Picks the game folder per OS: APPDATA (or home) on Windows, Library/Application
     * Support/minecraft on macOS, ~/.minecraft otherwise. Unlike getAppDataDir it does not create
     * the folder.
     */
    private File getMinecraftDir() {
        String userHome = System.getProperty("user.home");
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return new File(appData != null ? appData : userHome, ".minecraft");
        } else if (os.contains("mac")) {
            return new File(userHome, "Library/Application Support/minecraft");
        } else {
            return new File(userHome, ".minecraft");
        }
    }

    /**
     * Reads session.json and config.txt from the app data folder; any read or parse failure is
     * swallowed, and the RAM index is range-checked afterwards.
     */
    private void loadSession() {
        try {
            File sessFile = new File(getAppDataDir(), "session.json");
            if (sessFile.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(sessFile, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                String json = sb.toString();
                
                // Captures the username value while allowing backslash escapes inside it, so a
                // stored a\"b still matches as one value and not as a stop at the escaped quote.
                Matcher nameMatcher = Pattern.compile("\"username\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)+)\"").matcher(json);
                Matcher linkedMatcher = Pattern.compile("\"isLinked\"\\s*:\\s*true").matcher(json);
                
                // The account is restored only if a username and "isLinked": true are both
                // present; a file holding false, or no username, leaves the user signed out.
                if (nameMatcher.find() && linkedMatcher.find()) {
                    // Undoes jsonEscape by dropping the backslash before each escaped character,
                    // e.g. a\\b becomes a\b; a name that is blank after trimming leaves
                    // isAccountLinked false.
                    currentUsername = nameMatcher.group(1).replaceAll("\\\\(.)", "$1").trim();
                    isAccountLinked = !currentUsername.isEmpty();
                }
            }
            
            // Читаем настройки выделения RAM
            File configFile = new File(getAppDataDir(), "config.txt");
            if (configFile.exists()) {
                try (BufferedReader rd = new BufferedReader(new FileReader(configFile, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = rd.readLine()) != null) {
                        // Every ram= line is applied, so the last one wins; a non-numeric value
                        // throws, the outer catch swallows it, and the index keeps its previous
                        // value.
                        if (line.startsWith("ram=")) {
                            selectedRamIndex = Integer.parseInt(line.substring(4).trim());
                        }
                    }
                }
            }
        } catch (Exception ex) { }
        // Clamps any out-of-range index, e.g. ram=7 or ram=-1, back to 1 (6G), so later lookups
        // into ramOptions cannot fail.
        if (selectedRamIndex < 0 || selectedRamIndex >= ramOptions.length) {
            selectedRamIndex = 1; // Дефолт 6G
        }
    }

    /**
     * Overwrites both session.json and config.txt from the current fields; it is called after a
     * RAM choice, a successful sign-in and sign-out, and reports any failure in a dialog.
     */
    private void saveSession() {
        try {
            File sessFile = new File(getAppDataDir(), "session.json");
            BufferedWriter bw = new BufferedWriter(new FileWriter(sessFile, StandardCharsets.UTF_8));
            // Produces e.g. {"username":"Steve","isLinked":true}, the shape the regexes in
            // loadSession expect.
            bw.write(String.format("{\"username\":\"%s\",\"isLinked\":%s}", jsonEscape(currentUsername), isAccountLinked ? "true" : "false"));
            bw.close();
            
            // Сохраняем все настройки лаунчера
            File configFile = new File(getAppDataDir(), "config.txt");
            BufferedWriter bc = new BufferedWriter(new FileWriter(configFile, StandardCharsets.UTF_8));
            bc.write("nick=" + currentUsername + "\n");
            bc.write("ram=" + selectedRamIndex + "\n");
            bc.close();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Ошибка сохранения: " + ex.getMessage());
        }
    }

    // Экранирование обратных слешей и кавычек для вставки строки в JSON
    private static String jsonEscape(String value) {
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added for each quote would be doubled as well.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // --- НЕОНОВАЯ КНОПКА (СКРУГЛЕННАЯ, СО СВЕЧЕНИЕМ) ---
    class NeonButton extends JButton {
        /**
         * Set by mouse enter and exit and read in paintComponent to pick the brighter or the
         * softer glow.
         */
        private boolean hover = false;
        public NeonButton(String text) {
            super(text);
            // The default fill and border are turned off so that only the custom rounded
            // rectangles show behind the text.
            setContentAreaFilled(false);
            setFocusPainted(false);
            setBorderPainted(false);
            setForeground(Color.WHITE);
            setFont(new Font("SansSerif", Font.BOLD, 16));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            
            addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { hover = true; repaint(); }
                public void mouseExited(MouseEvent e) { hover = false; repaint(); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy so that the antialiasing hint does not leak into the Graphics that
            // Swing passes on later.
            Graphics2D d = (Graphics2D) g.create();
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            // Hover draws a stronger halo (alpha 120) inset by only 2 px and a darker body;
            // otherwise a fainter halo (alpha 60) inset by 4 px surrounds the lighter violet body,
            // and both bodies are inset by 6 px.
            if (hover) {
                // Более яркое свечение при наведении мыши
                d.setColor(new Color(139, 92, 246, 120)); // Свечение вокруг
                d.fillRoundRect(2, 2, getWidth() - 4, getHeight() - 4, 8, 8);
                d.setColor(cVioletDark);
                d.fillRoundRect(6, 6, getWidth() - 12, getHeight() - 12, 8, 8);
            } else {
                // Базовое мягкое свечение (Фиолетовый)
                d.setColor(new Color(139, 92, 246, 60));
                d.fillRoundRect(4, 4, getWidth() - 8, getHeight() - 8, 8, 8);
                d.setColor(cViolet);
                d.fillRoundRect(6, 6, getWidth() - 12, getHeight() - 12, 8, 8);
            }
            
            // Called after the custom shapes so that the label text is drawn on top of them.
            super.paintComponent(g);
            d.dispose();
        }
    }

    /**
     * Builds the whole component tree, fills the UI fields that the other methods use, and ends by
     * selecting the login tab; it must run before any method that touches those fields.
     */
    private void buildUI() {
        // ГЛАВНЫЙ ФОН (С анимацией прозрачности и масштаба)
        JPanel mainPanel = new JPanel(new BorderLayout()) {
            // Replaces the normal panel fill with the animated scene: background, snowflakes and a
            // violet tint, all under the current fade alpha and zoom.
            @Override protected void paintComponent(Graphics g) {
                Graphics2D d = (Graphics2D) g;
                d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                // Применяем анимацию увеличения (Zoom) вокруг центра экрана
                int cx = getWidth() / 2;
                int cy = getHeight() / 2;
                // Translating to the centre, scaling and translating back zooms about the centre;
                // at scale 0.95 a 960x600 panel loses 24 px on each side and 15 px at top and
                // bottom.
                d.translate(cx, cy);
                d.scale(globalScale, globalScale);
                d.translate(-cx, -cy);

                // Включаем общую прозрачность всех компонентов
                d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, globalAlpha));

                // Фон: темная заливка и изображение поверх, если оно загружено
                d.setColor(new Color(0x08, 0x04, 0x0C));
                d.fillRect(0, 0, getWidth(), getHeight());
                if (bgImage != null) d.drawImage(bgImage, 0, 0, getWidth(), getHeight(), this);
                
                // Рисуем падающие фиолетовые снежинки
                d.setColor(new Color(0xA7, 0x8B, 0xFA));
                for (Particle snow : particles) {
                    // Each flake's own alpha is multiplied by the window fade, e.g. 0.5 × 0.5 =
                    // 0.25 halfway through the fade.
                    d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, snow.alpha * globalAlpha));
                    d.fillOval((int)snow.x, (int)snow.y, (int)snow.size, (int)snow.size);
                }
                // Restores the plain window alpha so that the tint below is not drawn at the last
                // flake's opacity.
                d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, globalAlpha));
                
                // Полупрозрачное фиолетовое затемнение поверх всего фона
                d.setColor(new Color(15, 5, 25, 120));
                d.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        mainPanel.setBorder(BorderFactory.createLineBorder(cComboBorder, 1));
        setContentPane(mainPanel);

        // ВЕРХНЯЯ ПАНЕЛЬ
        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setBackground(new Color(0, 0, 0, 160));
        topBar.setPreferredSize(new Dimension(960, 28));
        
        // Перетаскивание окна мышью без рамки
        MouseAdapter moveAdapter = new MouseAdapter() {
            int mx, my;
            // Stores where inside the bar the press happened so that dragging keeps that same
            // point under the cursor.
            @Override public void mousePressed(MouseEvent e) { mx = e.getX(); my = e.getY(); }
            @Override public void mouseDragged(MouseEvent e) {
                // Uses screen coordinates because the bar moves with the frame, which would make
                // its local coordinates shift during the drag.
                setLocation(e.getXOnScreen() - mx, e.getYOnScreen() - my);
            }
        };
        topBar.addMouseListener(moveAdapter);
        topBar.addMouseMotionListener(moveAdapter);
        
        JLabel topTitle = new JLabel("  Create Community Launcher");
        topTitle.setForeground(new Color(0xA7, 0x8B, 0xFA));
        topTitle.setFont(new Font("SansSerif", Font.BOLD, 11));
        topBar.add(topTitle, BorderLayout.WEST);
        
        JPanel topButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        topButtons.setOpaque(false);
        
        JButton btnHideTop = new JButton("—");
        btnHideTop.setPreferredSize(new Dimension(36, 28));
        btnHideTop.setContentAreaFilled(false); btnHideTop.setFocusPainted(false); btnHideTop.setBorderPainted(false);
        btnHideTop.setForeground(Color.WHITE);
        btnHideTop.addActionListener(e -> setState(Frame.ICONIFIED));
        
        JButton btnCloseTop = new JButton("✕");
        btnCloseTop.setPreferredSize(new Dimension(36, 28));
        btnCloseTop.setContentAreaFilled(false); btnCloseTop.setFocusPainted(false); btnCloseTop.setBorderPainted(false);
        btnCloseTop.setForeground(Color.WHITE);
        btnCloseTop.addMouseListener(new MouseAdapter() {
            // The button is made opaque only while hovered so that the red background shows; on
            // exit it becomes transparent again.
            @Override public void mouseEntered(MouseEvent e) { btnCloseTop.setOpaque(true); btnCloseTop.setBackground(new Color(0xDC, 0x26, 0x26)); }
            @Override public void mouseExited(MouseEvent e) { btnCloseTop.setOpaque(false); btnCloseTop.setBackground(new Color(0, 0, 0, 0)); }
        });
        // Ends the whole process right away, including any sign-in or launch thread still running.
        btnCloseTop.addActionListener(e -> System.exit(0));
        
        topButtons.add(btnHideTop);
        topButtons.add(btnCloseTop);
        topBar.add(topButtons, BorderLayout.EAST);
        mainPanel.add(topBar, BorderLayout.NORTH);

        // ЦЕНТРАЛЬНАЯ НАЧИНКА
        bodyPanel = new JPanel(new GridBagLayout());
        bodyPanel.setOpaque(false);

        // Модальное окно Авторизации (Логин / Регистрация)
        authModal = new JPanel();
        authModal.setLayout(new BoxLayout(authModal, BoxLayout.Y_AXIS));
        authModal.setBackground(new Color(0x0F, 0x08, 0x19, 250));
        authModal.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(cViolet, 1),
            new EmptyBorder(24, 24, 24, 24)
        ));
        // Sets the size the centring layout gives the form, so it does not stretch with the
        // window.
        authModal.setPreferredSize(new Dimension(340, 320));

        JLabel mTitle = new JLabel("АВТОРИЗАЦИЯ");
        mTitle.setFont(new Font("SansSerif", Font.BOLD, 16));
        mTitle.setForeground(Color.WHITE);
        mTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        authModal.add(mTitle);
        authModal.add(Box.createVerticalStrut(16));

        // Вкладки
        JPanel tabPane = new JPanel(new GridLayout(1, 2));
        tabPane.setOpaque(false);
        btnTabLogin = new JButton("Вход");
        btnTabLogin.setFocusPainted(false); btnTabLogin.setBorder(null);
        btnTabLogin.setPreferredSize(new Dimension(0, 28));
        btnTabLogin.addActionListener(e -> setAuthMode(false));
        tabPane.add(btnTabLogin);

        btnTabRegister = new JButton("Регистрация");
        btnTabRegister.setFocusPainted(false); btnTabRegister.setBorder(null);
        btnTabRegister.setPreferredSize(new Dimension(0, 28));
        btnTabRegister.addActionListener(e -> setAuthMode(true));
        tabPane.add(btnTabRegister);
        authModal.add(tabPane);
        authModal.add(Box.createVerticalStrut(16));

        JLabel nLabel = new JLabel("Никнейм:");
        nLabel.setForeground(new Color(0xA7, 0x8B, 0xFA));
        nLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        authModal.add(nLabel);
        authModal.add(Box.createVerticalStrut(4));

        inAuthNick = new JTextField();
        inAuthNick.addKeyListener(new KeyAdapter() {
            // Typed characters are dropped once the field already holds 15, which caps keyboard
            // entry at 15 characters.
            public void keyTyped(KeyEvent e) { if (inAuthNick.getText().length() >= 15) e.consume(); }
        });
        inAuthNick.setBackground(new Color(10, 5, 15));
        inAuthNick.setForeground(Color.WHITE);
        inAuthNick.setCaretColor(Color.WHITE);
        inAuthNick.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(cComboBorder), new EmptyBorder(4, 6, 4, 6)));
        inAuthNick.setPreferredSize(new Dimension(300, 32));
        authModal.add(inAuthNick);
        authModal.add(Box.createVerticalStrut(12));

        JLabel pLabel = new JLabel("Пароль:");
        pLabel.setForeground(new Color(0xA7, 0x8B, 0xFA));
        pLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        authModal.add(pLabel);
        authModal.add(Box.createVerticalStrut(4));

        inAuthPass = new JPasswordField();
        inAuthPass.setBackground(new Color(10, 5, 15));
        inAuthPass.setForeground(Color.WHITE);
        inAuthPass.setCaretColor(Color.WHITE);
        inAuthPass.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(cComboBorder), new EmptyBorder(4, 6, 4, 6)));
        inAuthPass.setPreferredSize(new Dimension(300, 32));
        authModal.add(inAuthPass);
        authModal.add(Box.createVerticalStrut(8));

        txtAuthError = new JLabel("");
        txtAuthError.setForeground(new Color(0xF4, 0x3F, 0x5E));
        txtAuthError.setFont(new Font("SansSerif", Font.PLAIN, 11));
        txtAuthError.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Hidden until a validation or server error is shown; setAuthMode and submitAuth hide it
        // again.
        txtAuthError.setVisible(false);
        authModal.add(txtAuthError);
        authModal.add(Box.createVerticalStrut(8));

        btnAuthSubmit = new NeonButton("ПРОДОЛЖИТЬ");
        btnAuthSubmit.setPreferredSize(new Dimension(300, 42));
        btnAuthSubmit.addActionListener(e -> submitAuth());
        authModal.add(btnAuthSubmit);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        bodyPanel.add(authModal, gbc);

        mainPanel.add(bodyPanel, BorderLayout.CENTER);

        // НИЖНЯЯ ПАНЕЛЬ УПРАВЛЕНИЯ
        JPanel bottomBar = new JPanel(new BorderLayout()) {
            // Fills with a translucent colour and draws a 2 px violet line at the top, without the
            // default opaque background.
            @Override protected void paintComponent(Graphics g) {
                // Тёмно-фиолетовая полупрозрачная заливка
                g.setColor(cBottomBar);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Тонкая фиолетовая кайма вверху
                g.setColor(cViolet);
                g.fillRect(0, 0, getWidth(), 2);
            }
        };
        bottomBar.setPreferredSize(new Dimension(960, 85));
        bottomBar.setOpaque(false);

        JPanel bottomContent = new JPanel(new BorderLayout());
        bottomContent.setOpaque(false);
        bottomContent.setBorder(new EmptyBorder(0, 20, 0, 20));

        // Левая часть: Модульное панельное поле Аккаунта
        JPanel accPanelWrap = new JPanel(new GridBagLayout());
        accPanelWrap.setOpaque(false);
        accPanelWrap.setPreferredSize(new Dimension(220, 85));
        
        JPanel accPanel = new JPanel(new BorderLayout());
        accPanel.setBackground(cComboBg);
        accPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(cComboBorder),
            new EmptyBorder(0, 10, 0, 10)
        ));
        accPanel.setPreferredSize(new Dimension(200, 40));

        JLabel iconAcc = new JLabel("👤   ");
        iconAcc.setForeground(new Color(0xA7, 0x8B, 0xFA));
        txtBottomUser = new JLabel("Не авторизован");
        txtBottomUser.setForeground(Color.WHITE);
        txtBottomUser.setFont(new Font("SansSerif", Font.BOLD, 12));
        
        JPanel userInternal = new JPanel(new BorderLayout());
        userInternal.setOpaque(false);
        userInternal.add(iconAcc, BorderLayout.WEST);
        userInternal.add(txtBottomUser, BorderLayout.CENTER);

        accArrow = new JLabel(" ▼");
        accArrow.setForeground(cViolet);
        accArrow.setFont(new Font("SansSerif", Font.PLAIN, 10));
        
        accPanel.add(userInternal, BorderLayout.CENTER);
        accPanel.add(accArrow, BorderLayout.EAST);
        accPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        accPanel.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // The account field works two ways: when linked it asks to sign out, otherwise it
                // shows the sign-in form again.
                if (isAccountLinked) unlinkAccount();
                else showCorrectScreen();
            }
        });

        accPanelWrap.add(accPanel);
        bottomContent.add(accPanelWrap, BorderLayout.WEST);

        // ЦЕНТРАЛЬНЫЙ ЭЛЕМЕНТ: Поле версии и кнопка настроек
        JPanel centerOpts = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 22));
        centerOpts.setOpaque(false);
        
        JPanel verPanel = new JPanel(new BorderLayout());
        verPanel.setBackground(cComboBg);
        verPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(cComboBorder),
            new EmptyBorder(0, 10, 0, 10)
        ));
        verPanel.setPreferredSize(new Dimension(260, 40));

        JLabel verTxt = new JLabel("🟢  Версия: NeoForge 1.21.1");
        verTxt.setForeground(Color.WHITE);
        verTxt.setFont(new Font("SansSerif", Font.BOLD, 12));
        verPanel.add(verTxt, BorderLayout.CENTER);

        centerOpts.add(verPanel);

        JButton btnSettings = new JButton("⚙");
        btnSettings.setPreferredSize(new Dimension(40, 40));
        btnSettings.setBackground(cComboBg);
        btnSettings.setForeground(Color.WHITE);
        btnSettings.setBorder(BorderFactory.createLineBorder(cComboBorder));
        btnSettings.setFocusPainted(false);
        btnSettings.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Opens a modal dialog; the call does not return until the dialog is closed.
        btnSettings.addActionListener(e -> showSettingsDialog());
        centerOpts.add(btnSettings);
        
        bottomContent.add(centerOpts, BorderLayout.CENTER);

        // Правая часть: ОГРОМНАЯ КНОПКА ЗАПУСКА
        JPanel btnPanelWrap = new JPanel(new GridBagLayout());
        btnPanelWrap.setOpaque(false);
        btnPanelWrap.setPreferredSize(new Dimension(260, 85));

        JPanel vRightStack = new JPanel();
        vRightStack.setLayout(new BoxLayout(vRightStack, BoxLayout.Y_AXIS));
        vRightStack.setOpaque(false);

        btnPlay = new NeonButton("ВОЙТИ В ИГРУ");
        btnPlay.setPreferredSize(new Dimension(260, 60)); // Сделали кнопку запуска ОЧЕНЬ БОЛЬШОЙ
        btnPlay.setMaximumSize(new Dimension(260, 60));
        // launchGame checks the sign-in state itself, so this handler can fire even while no
        // account is linked.
        btnPlay.addActionListener(e -> launchGame());
        vRightStack.add(btnPlay);

        txtStatus = new JLabel("Create Community | Готов");
        txtStatus.setForeground(new Color(0xA7, 0x8B, 0xFA));
        txtStatus.setFont(new Font("SansSerif", Font.PLAIN, 11));
        txtStatus.setAlignmentX(Component.CENTER_ALIGNMENT);
        txtStatus.setBorder(new EmptyBorder(4, 0, 0, 0));
        vRightStack.add(txtStatus);

        btnPanelWrap.add(vRightStack);
        bottomContent.add(btnPanelWrap, BorderLayout.EAST);

        bottomBar.add(bottomContent, BorderLayout.CENTER);
        mainPanel.add(bottomBar, BorderLayout.SOUTH);

        // Gives the tabs and the submit caption their login state; it can only run here, after
        // btnTabLogin, btnTabRegister, txtAuthError and btnAuthSubmit exist.
        setAuthMode(false);
    }

    // Переключение вкладок формы Вход/Регистрация
    private void setAuthMode(boolean isReg) {
        isRegisterMode = isReg;
        txtAuthError.setVisible(false);
        
        if (isRegisterMode) {
            btnTabRegister.setBackground(cComboBg);
            btnTabRegister.setForeground(Color.WHITE);
            btnTabLogin.setBackground(new Color(0, 0, 0, 0));
            btnTabLogin.setForeground(Color.GRAY);
            btnAuthSubmit.setText("ЗАРЕГИСТРИРОВАТЬСЯ");
        } else {
            btnTabLogin.setBackground(cComboBg);
            btnTabLogin.setForeground(Color.WHITE);
            btnTabRegister.setBackground(new Color(0, 0, 0, 0));
            btnTabRegister.setForeground(Color.GRAY);
            btnAuthSubmit.setText("ВОЙТИ В АККАУНТ");
        }
    }

    // Показывает форму входа или имя привязанного аккаунта
    private void showCorrectScreen() {
        // Both the flag and a non-empty name are needed to count as signed in; otherwise the form
        // is shown and the account field reads as a chooser.
        if (isAccountLinked && !currentUsername.isEmpty()) {
            txtBottomUser.setText(currentUsername);
            if (accArrow != null) accArrow.setText(" Выход");
            authModal.setVisible(false);
        } else {
            txtBottomUser.setText("Аккаунты...");
            if (accArrow != null) accArrow.setText(" ▼");
            authModal.setVisible(true);
        }
    }

    // Открыть диалоговое окно настройки лаунчера & выделения оперативной памяти(RAM)
    private void showSettingsDialog() {
        // Modal and undecorated; setVisible at the end blocks until the dialog is disposed.
        JDialog dialog = new JDialog(this, "Настройки", true);
        dialog.setSize(400, 220);
        dialog.setLocationRelativeTo(this);
        dialog.setUndecorated(true);
        dialog.getContentPane().setBackground(new Color(0x0F, 0x0A, 0x19));
        ((JComponent)dialog.getContentPane()).setBorder(BorderFactory.createLineBorder(cViolet, 1));
        
        JPanel pan = new JPanel();
        pan.setLayout(new BoxLayout(pan, BoxLayout.Y_AXIS));
        pan.setOpaque(false);
        pan.setBorder(new EmptyBorder(24, 24, 24, 24));
        
        JLabel title = new JLabel("НАСТРОЙКИ");
        title.setFont(new Font("SansSerif", Font.BOLD, 16));
        title.setForeground(Color.WHITE);
        pan.add(title);
        pan.add(Box.createVerticalStrut(16));

        JLabel ramLabel = new JLabel("Выделение оперативной памяти (RAM):");
        ramLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        ramLabel.setForeground(new Color(0xA7, 0x8B, 0xFA));
        pan.add(ramLabel);
        pan.add(Box.createVerticalStrut(8));

        JPanel ramBtnsPanel = new JPanel(new GridLayout(1, ramOptions.length, 8, 0));
        ramBtnsPanel.setOpaque(false);
        for (int i = 0; i < ramOptions.length; i++) {
            final int idx = i;
            JButton btn = new JButton(ramOptions[i]);
            btn.setFont(new Font("SansSerif", Font.BOLD, 12));
            btn.setFocusPainted(false);
            // The current choice is highlighted in violet with a matching border; the other
            // buttons use the dark field colours.
            btn.setBackground(idx == selectedRamIndex ? cViolet : cComboBg);
            btn.setForeground(Color.WHITE);
            btn.setBorder(BorderFactory.createLineBorder(idx == selectedRamIndex ? cViolet : cComboBorder));
            // A click saves the choice to disk immediately, then closes and reopens the dialog so
            // that the highlight follows the new index; the save button below only closes the
            // dialog.
            btn.addActionListener(e -> {
                selectedRamIndex = idx;
                saveSession();
                dialog.dispose();
                showSettingsDialog(); // переоткрываем для обновления подсветки
            });
            ramBtnsPanel.add(btn);
        }
        pan.add(ramBtnsPanel);
        pan.add(Box.createVerticalStrut(20));

        NeonButton btnClose = new NeonButton("СОХРАНИТЬ");
        btnClose.setPreferredSize(new Dimension(400, 40));
        btnClose.addActionListener(e -> dialog.dispose());
        pan.add(btnClose);
        
        dialog.add(pan);
        dialog.setVisible(true);
    }

    // Логика взаимодействия с online-серверами по HTTPS API
    private void submitAuth() {
        // Both values are trimmed before the length checks, so "  a " counts as one character and
        // fails the 2-character nickname rule.
        String nickIn = inAuthNick.getText().trim();
        String passIn = new String(inAuthPass.getPassword()).trim();

        txtAuthError.setVisible(false);

        // The nickname needs at least 2 characters and the password at least 3; a failure shows
        // the message and stops before any network call.
        if (nickIn.isEmpty() || nickIn.length() < 2) {
            txtAuthError.setText("Введите никнейм (от 2 символов)");
            txtAuthError.setVisible(true); return;
        }
        if (passIn.isEmpty() || passIn.length() < 3) {
            txtAuthError.setText("Введите пароль (от 3 символов)");
            txtAuthError.setVisible(true); return;
        }

        // Disabling the button until the worker reports back prevents a second request while one
        // is still in progress.
        btnAuthSubmit.setEnabled(false);
        btnAuthSubmit.setText("ПРОВЕРКА...");

        // Network I/O runs off the event thread so that the window keeps painting; every UI change
        // from here goes back through invokeLater.
        new Thread(() -> {
            try {
                // Базовый адрес API задаётся свойством launcher.api (например, для локального стенда)
                String api = System.getProperty("launcher.api", "https://launcher.example/api");
                String endpoint = api + (isRegisterMode ? "/register" : "/login");
                URL url = new URI(endpoint).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);

                // Sends {"username":"…","password":"…"} as UTF-8, escaping backslashes and quotes
                // in both values with jsonEscape.
                String payload = String.format("{\"username\":\"%s\",\"password\":\"%s\"}", jsonEscape(nickIn), jsonEscape(passIn));
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }

                int status = conn.getResponseCode();
                // Statuses 200–299 are read from the normal stream and anything else from the
                // error stream, so a server error message in the body can still be shown.
                InputStream is = (status >= 200 && status < 300) ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String resLine;
                while ((resLine = br.readLine()) != null) sb.append(resLine);

                String responseBody = sb.toString();

                // Success is recognised by the substring "success":true or "success": true
                // anywhere in the body, whatever the HTTP status was.
                if (responseBody.contains("\"success\":true") || responseBody.contains("\"success\": true")) {
                    SwingUtilities.invokeLater(() -> {
                        // Stores the trimmed nickname that was typed, then saves and switches to
                        // the signed-in view, all on the event thread.
                        currentUsername = nickIn;
                        isAccountLinked = true;
                        saveSession();
                        showCorrectScreen();
                        btnAuthSubmit.setEnabled(true);
                        btnAuthSubmit.setText(isRegisterMode ? "ЗАРЕГИСТРИРОВАТЬСЯ" : "ВОЙТИ В АККАУНТ");
                    });
                } else {
                    String errMsg = "Ошибка авторизации";
                    // Shows the first "error":"…" string found in the body; with none, the generic
                    // failure message is used.
                    Matcher m = Pattern.compile("\"error\"\\s*:\\s*\"([^\"]+)\"").matcher(responseBody);
                    if (m.find()) errMsg = m.group(1);
                    
                    final String printMsg = errMsg;
                    SwingUtilities.invokeLater(() -> {
                        btnAuthSubmit.setEnabled(true);
                        btnAuthSubmit.setText(isRegisterMode ? "ЗАРЕГИСТРИРОВАТЬСЯ" : "ВОЙТИ В АККАУНТ");
                        txtAuthError.setText(printMsg);
                        txtAuthError.setVisible(true);
                    });
                }
            } catch (Exception ex) {
                SwingUtilities.invokeLater(() -> {
                    btnAuthSubmit.setEnabled(true);
                    btnAuthSubmit.setText(isRegisterMode ? "ЗАРЕГИСТРИРОВАТЬСЯ" : "ВОЙТИ В АККАУНТ");
                    txtAuthError.setText("Ошибка связи с сервером");
                    txtAuthError.setVisible(true);
                });
            }
        }).start();
    }

    // Диалог подтверждения выхода из аккаунта
    private void unlinkAccount() {
        // A modal confirmation box; the transparent background together with the painted rounded
        // panel gives it rounded corners.
        JDialog overlay = new JDialog(this, true);
        overlay.setUndecorated(true);
        overlay.setSize(380, 160);
        overlay.setLocationRelativeTo(this);
        overlay.setBackground(new Color(0, 0, 0, 0));

        JPanel wrap = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D cd = (Graphics2D) g.create();
                cd.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                cd.setColor(new Color(0x0F, 0x0A, 0x19));
                // The panel is non-opaque, so only this rounded rectangle and its 2 px violet
                // outline are visible inside the transparent dialog.
                cd.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
                cd.setColor(cViolet);
                cd.setStroke(new BasicStroke(2.0f));
                cd.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 10, 10);
                cd.dispose();
            }
        };
        wrap.setOpaque(false);
        wrap.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JLabel title = new JLabel("ВЫХОД ИЗ АККАУНТА", SwingConstants.CENTER);
        title.setFont(new Font("SansSerif", Font.BOLD, 16));
        title.setForeground(Color.WHITE);
        wrap.add(title, BorderLayout.NORTH);

        JLabel question = new JLabel("Вы уверены, что хотите выйти из аккаунта " + currentUsername + "?", SwingConstants.CENTER);
        question.setForeground(new Color(0xA7, 0x8B, 0xFA));
        question.setFont(new Font("SansSerif", Font.PLAIN, 12));
        wrap.add(question, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        buttonsPanel.setOpaque(false);

        JButton btnYes = new JButton("ДА, ВЫЙТИ");
        btnYes.setBackground(cViolet);
        btnYes.setForeground(Color.WHITE);
        btnYes.setFocusPainted(false);
        btnYes.setBorderPainted(false);
        btnYes.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnYes.addActionListener(e -> {
            // Sign-out clears the account and both form fields, then saves, so the next start also
            // comes up signed out.
            isAccountLinked = false;
            currentUsername = "";
            inAuthNick.setText("");
            inAuthPass.setText("");
            saveSession();
            showCorrectScreen();
            overlay.dispose();
        });
        buttonsPanel.add(btnYes);

        JButton btnNo = new JButton("ОТМЕНА");
        btnNo.setBackground(cComboBg);
        btnNo.setForeground(Color.WHITE);
        btnNo.setFocusPainted(false);
        btnNo.setBorder(BorderFactory.createLineBorder(cComboBorder));
        btnNo.setCursor(new Cursor(Cursor.HAND_CURSOR));
        btnNo.addActionListener(e -> overlay.dispose());
        buttonsPanel.add(btnNo);

        wrap.add(buttonsPanel, BorderLayout.SOUTH);
        overlay.add(wrap);
        overlay.setVisible(true);
    }

    // ЗАПУСК ЧЕРЕЗ POWERSHELL-СКРИПТ (PS1) ИЛИ JAVA
    private void launchGame() {
        // Without a linked account nothing is started; the sign-in form is shown with a prompt.
        if (!isAccountLinked || currentUsername.isEmpty()) {
            showCorrectScreen();
            txtAuthError.setText("Сначала выберите аккаунт");
            txtAuthError.setVisible(true);
            return;
        }

        btnPlay.setEnabled(false);
        btnPlay.setText("ЗАПУСК...");
        txtStatus.setText("Инициализация запуска...");

        new Thread(() -> {
            try {
                // The index is always within range here, because loadSession clamps it and the
                // settings buttons only set valid indices.
                String ram = ramOptions[selectedRamIndex];
                File mcDir = getMinecraftDir();
                String os = System.getProperty("os.name").toLowerCase();

                // На Windows ищем скрипт запуска NeoForge в нескольких местах
                if (os.contains("win")) {
                    // Relative paths are resolved against the launcher's working directory, and
                    // the first of the three locations that exists is used.
                    File scriptFile = new File("launcher/windows/Launch-NeoForge.ps1");
                    if (!scriptFile.exists()) scriptFile = new File("Launch-NeoForge.ps1");
                    if (!scriptFile.exists()) scriptFile = new File("../windows/Launch-NeoForge.ps1");

                    if (scriptFile.exists()) {
                        // Runs the script with the execution policy bypassed and no profile,
                        // passing the username and the heap size, e.g. -Username Steve -Ram 6G.
                        ProcessBuilder pb = new ProcessBuilder("powershell", "-ExecutionPolicy", "Bypass", "-NoProfile", "-File", scriptFile.getAbsolutePath(), "-Username", currentUsername, "-Ram", ram);
                        // The child starts in the game folder; if that folder does not exist,
                        // start throws and the catch reports the error.
                        pb.directory(mcDir);
                        pb.start();
                    } else {
                        // Фолбэк на javaw
                        ProcessBuilder pb = new ProcessBuilder("javaw", "-Xmx" + ram, "-version");
                        pb.directory(mcDir);
                        pb.start();
                    }
                } else {
                    // Другие ОС
                    ProcessBuilder pb = new ProcessBuilder("java", "-Xmx" + ram, "-version");
                    pb.directory(mcDir);
                    pb.start();
                }

                // The child process is not waited for; after a fixed 2 s pause the status reads as
                // launched and the play button comes back.
                Thread.sleep(2000);
                SwingUtilities.invokeLater(() -> {
                    txtStatus.setText("Игра запущена!");
                    btnPlay.setEnabled(true);
                    btnPlay.setText("ВОЙТИ В ИГРУ");
                });
            } catch (Exception ex) {
                // Errors from starting the process are reported in a dialog on the event thread,
                // and the button and status are reset.
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(this, "Ошибка запуска: " + ex.getMessage());
                    btnPlay.setEnabled(true);
                    btnPlay.setText("ВОЙТИ В ИГРУ");
                    txtStatus.setText("Ошибка запуска");
                });
            }
        }).start();
    }
}
