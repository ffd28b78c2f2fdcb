/*
 * Runs the launcher's Swing window end to end under JUnit. A separate JVM serves
 * stubs/AuthServer.java on a loopback port for the whole class, and before each test user.home and
 * launcher.api are pointed at a fresh temp folder and that server. Every UI read runs through
 * onEdt, which executes a Callable on the event thread and waits for its result. The await methods
 * poll such probes until they yield something, and click and clickAccountBox queue their actions
 * with invokeLater, so a modal dialog they open never blocks the test thread. Tests then check
 * labels and the files under .create-community.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives launcher windows as a user would, under a temporary user.home, against the account server
 * stand-in from stubs/ on a loopback port. Modal dialogs are answered from the test thread.
 */
class CreateLauncherTest {

    /**
     * Started once for all tests, so accounts registered by one test stay on the server for the
     * rest of the run; tests therefore register different names.
     */
    static Process authServer;
    static int authPort;

    /**
     * A new folder per test, so saved session and config files never carry over between tests.
     */
    @TempDir
    Path home;

    @BeforeAll
    static void startAuthServer() throws Exception {
        authPort = freePort();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Uses the same java binary as the tests, with the stub path resolved against the working
        // directory; inheritIO sends its output to the test console.
        authServer = new ProcessBuilder(java, "stubs/AuthServer.java", String.valueOf(authPort)).inheritIO().start();
        // Retries every 100 ms for up to 30 s while the child JVM compiles and starts the source
        // file; past the deadline the last connect failure is rethrown.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", authPort)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopAuthServer() {
        authServer.destroy();
    }

    @BeforeEach
    void setUp() {
        // Set before any window opens, so the launcher's files land under home/.create-community,
        // where read and linkSteve look.
        System.setProperty("user.home", home.toString());
        System.setProperty("launcher.api", "http://127.0.0.1:" + authPort + "/api");
    }

    @AfterEach
    void closeAll() throws Exception {
        // Also called in the middle of tests to drop the current window before opening a new one
        // on the same home.
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }

    @Test
    void startShowsLoginFormOrRestoredAccount() throws Exception {
        open();
        await("Аккаунты...");
        await("АВТОРИЗАЦИЯ");
        closeAll();

        // The second half seeds a linked session, so the account name must show and the login
        // header must be absent.
        linkSteve();
        open();
        await("Steve");
        assertNull(onEdt(() -> find(text("АВТОРИЗАЦИЯ"))));
    }

    @Test
    void ramChoiceIsSavedAndReadBack() throws Exception {
        open();
        click("⚙");
        // Keeps this button instance so the wait below can tell that the panel was rebuilt with a
        // new 12G button; the config already holds ram=3 before saving.
        JComponent first = await("12G");
        click("12G");
        await(() -> !first.isShowing());
        await("12G");
        assertTrue(read("config.txt").contains("ram=3\n"));
        click("СОХРАНИТЬ");
        await(() -> find(text("НАСТРОЙКИ")) == null);
        closeAll();

        open();
        click("⚙");
        // After reopening, the saved choice is shown by the button's background colour.
        assertEquals(new Color(139, 92, 246), await("12G").getBackground());
    }

    @Test
    void logoutAsksFirst() throws Exception {
        linkSteve();
        open();
        // Cancel must leave the session linked; only the confirm button unlinks it and brings back
        // the login form.
        clickAccountBox("Steve");
        click("ОТМЕНА");
        await(() -> find(text("ОТМЕНА")) == null);
        await("Steve");
        assertTrue(read("session.json").contains("\"isLinked\":true"));

        clickAccountBox("Steve");
        click("ДА, ВЫЙТИ");
        await("Аккаунты...");
        await("АВТОРИЗАЦИЯ");
        assertTrue(read("session.json").contains("\"isLinked\":false"));
    }

    @Test
    void playNeedsAccountAndStartsInGameFolder() throws Exception {
        open();
        click("ВОЙТИ В ИГРУ");
        await("Сначала выберите аккаунт");
        closeAll();

        linkSteve();
        // With the game folder present the launch succeeds; playWithoutGameFolderReportsError
        // covers its absence.
        Files.createDirectory(home.resolve(".minecraft"));
        open();
        click("ВОЙТИ В ИГРУ");
        await("Игра запущена!");
    }

    @Test
    void playWithoutGameFolderReportsError() throws Exception {
        linkSteve();
        open();
        click("ВОЙТИ В ИГРУ");
        // The message pane's first button is pressed through invokeLater, so the modal loop does
        // not hold the test thread.
        Container message = await(() -> find(c -> c instanceof JOptionPane));
        AbstractButton ok = onEdt(() -> find(message, c -> c instanceof AbstractButton));
        SwingUtilities.invokeLater(ok::doClick);
        await("Ошибка запуска");
    }

    @Test
    void registerLinksNewNameOnly() throws Exception {
        open();
        submit(true, "Alex", "secret");
        await("Alex");
        assertNull(onEdt(() -> find(text("АВТОРИЗАЦИЯ"))));
        String session = read("session.json");
        assertTrue(session.contains("\"username\":\"Alex\"") && session.contains("\"isLinked\":true"));
        // The server still holds Alex, so a second registration of that name from a logged-out
        // window must be refused.
        reopenLoggedOut();
        submit(true, "Alex", "other");
        await("Никнейм уже занят");
    }

    @Test
    void loginChecksPassword() throws Exception {
        open();
        submit(true, "Robin", "secret");
        await("Robin");
        reopenLoggedOut();
        submit(false, "Robin", "wrong");
        await("Неверный пароль");
        submit(false, "Robin", "secret");
        await("Robin");
        assertTrue(read("session.json").contains("\"isLinked\":true"));
    }

    @Test
    void formChecksNameAndPasswordLength() throws Exception {
        open();
        // A one-character name and then a two-character password are each rejected before any
        // request is sent.
        submit(false, "A", "secret");
        await("Введите никнейм (от 2 символов)");
        submit(false, "Al", "ab");
        await("Введите пароль (от 3 символов)");
    }

    @Test
    void unreachableServerIsReported() throws Exception {
        // A port just released by freePort has no listener, so the request fails to connect.
        System.setProperty("launcher.api", "http://127.0.0.1:" + freePort() + "/api");
        open();
        submit(false, "Alex", "secret");
        await("Ошибка связи с сервером");
    }

    // --- helpers ---

    static void open() throws Exception {
        onEdt(() -> {
            new CreateLauncher().setVisible(true);
            return null;
        });
    }

    // Drops the saved session and opens a new window on the login form
    void reopenLoggedOut() throws Exception {
        closeAll();
        Files.delete(home.resolve(".create-community/session.json"));
        open();
    }

    // A saved session with the account Steve linked
    void linkSteve() throws IOException {
        Path dir = Files.createDirectories(home.resolve(".create-community"));
        Files.writeString(dir.resolve("session.json"), "{\"username\":\"Steve\",\"isLinked\":true}");
    }

    String read(String file) throws IOException {
        return Files.readString(home.resolve(".create-community").resolve(file));
    }

    // Picks the tab, fills the form and presses its submit button
    static void submit(boolean register, String nick, String pass) throws Exception {
        click(register ? "Регистрация" : "Вход");
        // The name field is matched by exact class because JPasswordField is itself a JTextField,
        // and an instanceof test could return the password field.
        onEdt(() -> {
            ((JTextField) find(c -> c.getClass() == JTextField.class)).setText(nick);
            ((JTextField) find(c -> c instanceof JPasswordField)).setText(pass);
            return null;
        });
        click(register ? "ЗАРЕГИСТРИРОВАТЬСЯ" : "ВОЙТИ В АККАУНТ");
    }

    // Clicks the button once it shows and is enabled; does not wait for a dialog it opens
    static void click(String label) throws Exception {
        // The label must belong to a button; a JLabel with the same text would throw
        // ClassCastException here.
        AbstractButton b = (AbstractButton) await(label);
        await(b::isEnabled);
        SwingUtilities.invokeLater(b::doClick);
    }

    static void clickAccountBox(String name) throws Exception {
        // Climbs from the matched label to the nearest ancestor with a mouse listener, then sends
        // that component a single click at (5,5).
        Component box = await(name);
        while (box.getMouseListeners().length == 0) box = box.getParent();
        Component target = box;
        SwingUtilities.invokeLater(() -> target.dispatchEvent(
                new MouseEvent(target, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
    }

    static JComponent await(String label) throws Exception {
        return await(() -> find(text(label)));
    }

    // Polls on the event thread until the probe gives a value other than null or false
    static <T> T await(Callable<T> probe) throws Exception {
        // Gives up after 15 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            T v = onEdt(probe);
            // Treating FALSE like null lets boolean probes such as isEnabled act as wait
            // conditions.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeLater(task);
        // Throws TimeoutException if the event thread stays busy for 15 s.
        return task.get(15, TimeUnit.SECONDS);
    }

    static Predicate<Component> text(String label) {
        // Only buttons and labels whose text equals the label exactly match.
        return c -> c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())
                || c instanceof JLabel && label.equals(((JLabel) c).getText());
    }

    // The first showing component in any window that matches
    static <T extends Component> T find(Predicate<Component> match) {
        for (Window w : Window.getWindows()) {
            T found = find(w, match);
            if (found != null) return found;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Predicate<Component> match) {
        for (Component c : root.getComponents()) {
            // Depth-first search in which a matching component wins before its children; hidden
            // components never match, but their children are still walked.
            if (c.isShowing() && match.test(c)) return (T) c;
            if (c instanceof Container) {
                T found = find((Container) c, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port, which is released when the socket closes on return.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
