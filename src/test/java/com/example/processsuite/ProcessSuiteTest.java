/*
 * Opens the real ProcessSuite window once through main and drives it from the test thread, finding
 * Swing components by walking the component tree depth-first. Every read or change of component
 * state goes through until or invokeAndWait, so it runs on the event thread. until also retries a
 * check until it passes or 20 seconds go by. Tests find their tab by its index in the first
 * JTabbedPane. They start real sh, sleep, mkdir and rm processes, and each process a test spawns
 * is forcibly destroyed in a finally block.
 */
package com.example.processsuite;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the real ProcessSuite window, as main opens it, under a display (Xvfb in CI). */
class ProcessSuiteTest {
    /**
     * Set once in start and shared by every test, so a change one test makes to the window (filter
     * text, sort keys) can be seen by the tests after it.
     */
    static ProcessSuite suite;
    static final ProcessHandle me = ProcessHandle.current();
    /**
     * This JVM's executable file name, e.g. "/usr/bin/java" gives "java"; orElseThrow fails class
     * setup if the command is unknown.
     */
    static final String name = Path.of(me.info().command().orElseThrow()).getFileName().toString();

    @BeforeAll
    static void start() throws Exception {
        ProcessSuite.main(new String[0]);
        // main can return before its frame shows, so this polls the frames until a showing
        // ProcessSuite exists.
        suite = until(() -> Arrays.stream(Frame.getFrames()).filter(f -> f instanceof ProcessSuite && f.isShowing())
                .map(ProcessSuite.class::cast).findFirst().orElse(null));
    }

    @Test
    void windowShowsFiveTabsInOrder() throws Exception {
        JTabbedPane tabs = all(suite, JTabbedPane.class).get(0);
        // A list is never null or false, so until returns the first read taken on the event
        // thread; the titles must already be in place.
        assertEquals(List.of("Processes", "Startup / Autoruns", "Network", "Disk", "System Info"),
                until(() -> IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).toList()));
    }

    @Test
    void processesListOwnPidWithName() throws Exception {
        JTable t = table(0);
        // Column 0 holds the pid as a Long, since equals with a boxed long only matches a Long.
        until(() -> IntStream.range(0, t.getModel().getRowCount())
                .anyMatch(r -> t.getModel().getValueAt(r, 0).equals(me.pid()) && name.equals(t.getModel().getValueAt(r, 1))));
        // while the event thread is busy (a long paint or sort) the rows stay as it saw them; refreshes go on after it
        Callable<List<Object>> pids = () -> IntStream.range(0, t.getModel().getRowCount()).mapToObj(r -> t.getModel().getValueAt(r, 0)).toList();
        // Holds the started process so it can be read outside the lambda that creates it.
        List<Process> sleep = new ArrayList<>();
        // Runs on the event thread and blocks it for 4 s while a new process starts; it gives true
        // only if the pid column read before and after is the same.
        FutureTask<Boolean> busy = new FutureTask<>(() -> {
            List<Object> before = pids.call();
            sleep.add(new ProcessBuilder("sleep", "60").start());
            Thread.sleep(4000);
            return pids.call().equals(before);
        });
        SwingUtilities.invokeAndWait(busy);
        try {
            assertTrue(busy.get());
            // Once the event thread is free, the new sleep pid must appear in the table within the
            // 20 s poll.
            until(() -> pids.call().contains(sleep.get(0).pid()));
        } finally {
            sleep.forEach(Process::destroyForcibly);
        }
    }

    @Test
    void filterIsLiteralAndIgnoresCase() throws Exception {
        JTable t = table(0);
        JTextField filter = all(tab(0), JTextField.class).get(0);
        // Upper-casing the process name checks that matching ignores case.
        String q = name.toUpperCase();
        // More than one row is needed so that filtering can visibly drop rows.
        until(() -> t.getModel().getRowCount() > 1);
        SwingUtilities.invokeAndWait(() -> filter.setText(q));
        // Compares view rows with model rows, and each shown row must hold q in some cell,
        // ignoring case.
        until(() -> t.getRowCount() > 0 && t.getRowCount() < t.getModel().getRowCount() && IntStream.range(0, t.getRowCount())
                .allMatch(r -> IntStream.range(0, t.getColumnCount()).anyMatch(c -> String.valueOf(t.getValueAt(r, c)).toUpperCase().contains(q))));
        // For "JAVA" this sets "J.VA", which as a regular expression would match "JAVA"; a literal
        // match leaves no rows.
        SwingUtilities.invokeAndWait(() -> filter.setText(q.charAt(0) + "." + q.substring(2)));
        until(() -> t.getRowCount() == 0);
        // A single space must show every model row again, which also leaves the table unfiltered
        // for later tests.
        SwingUtilities.invokeAndWait(() -> filter.setText(" "));
        until(() -> t.getRowCount() == t.getModel().getRowCount());
    }

    @Test
    void threadsSortAscending() throws Exception {
        JTable t = table(0);
        try {
            // The cast in the check needs column 5 to hold Integer values.
            SwingUtilities.invokeAndWait(() -> t.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(5, SortOrder.ASCENDING))));
            until(() -> t.getRowCount() > 1 && IntStream.range(1, t.getRowCount())
                    .allMatch(r -> (Integer) t.getValueAt(r - 1, 5) <= (Integer) t.getValueAt(r, 5)));
        } finally {
            // Clears the sort in every outcome, so later tests see the rows unsorted.
            SwingUtilities.invokeAndWait(() -> t.getRowSorter().setSortKeys(null));
        }
    }

    @Test
    void showTreeListsSelectedShellAndItsChild() throws Exception {
        // The trailing true keeps sleep from being the shell's last command, so sleep runs as a
        // separate child of sh.
        Process sh = startShell();
        try {
            ProcessHandle child = until(() -> sh.toHandle().children().findFirst().orElse(null));
            chooseAfterRefresh(sh.pid(), "Show Tree");
            // The tree dialog is found by its title, "Tree for" followed by the pid.
            JDialog d = until(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog
                    && ((JDialog) w).getTitle().equals("Tree for " + sh.pid())).map(JDialog.class::cast).findFirst().orElse(null));
            String text = until(() -> all(d, JTextArea.class).get(0).getText());
            SwingUtilities.invokeAndWait(d::dispose);
            // Expects the root line as pid, two spaces, name, then the child indented by two
            // spaces, e.g. "100  sh\n  101  sleep\n".
            assertTrue(text.startsWith(sh.pid() + "  sh\n  " + child.pid() + "  sleep\n"), text);
        } finally {
            // Descendants are killed first so the sleep child is not left running after sh dies.
            sh.descendants().forEach(ProcessHandle::destroyForcibly);
            sh.destroyForcibly();
        }
    }

    @Test
    void killEndsSelectedProcess() throws Exception {
        Process sh = startShell();
        try {
            ProcessHandle child = until(() -> sh.toHandle().children().findFirst().orElse(null));
            chooseAfterRefresh(child.pid(), "Kill");
            // A TimeoutException after 10 s fails the test if the process did not end.
            child.onExit().get(10, SECONDS);
        } finally {
            sh.descendants().forEach(ProcessHandle::destroyForcibly);
            sh.destroyForcibly();
        }
    }

    @Test
    void autorunsListOnlyDesktopFiles(@TempDir Path home) throws Exception {
        Path autostart = Files.createDirectories(home.resolve(".config/autostart"));
        for (String f : List.of("a.desktop", "b.desktop", "notes.txt")) Files.writeString(autostart.resolve(f), "");
        String userHome = System.getProperty("user.home");
        // The tab built below reads the temporary home; the real value is restored in finally.
        System.setProperty("user.home", home.toString());
        try {
            // A new AutorunsTab is built on the event thread, and it is built again on each retry
            // until it contains a table.
            JTable t = until(() -> all(suite.new AutorunsTab(), JTable.class).get(0));
            until(() -> t.getRowCount() > 0);
            // Sorting removes any order dependence; notes.txt must be left out because only
            // .desktop files count.
            assertEquals(List.of("a.desktop", "b.desktop"),
                    until(() -> IntStream.range(0, t.getRowCount()).mapToObj(r -> (String) t.getValueAt(r, 1)).sorted().toList()));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void networkShowsListeningSocketWithPidAndCommand() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback with a backlog of 50.
        try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            JTable t = table(2);
            // A header row whose first cell is "Netid" must not appear as data. Column 1 must end
            // with the port, column 3 must read LISTEN, column 4 must hold the pid as text and
            // column 5 must hold the full command.
            until(() -> IntStream.range(0, t.getRowCount()).noneMatch(r -> t.getValueAt(r, 0).equals("Netid"))
                    && IntStream.range(0, t.getRowCount()).anyMatch(r -> t.getValueAt(r, 1).toString().endsWith(":" + s.getLocalPort())
                    && t.getValueAt(r, 3).equals("LISTEN") && t.getValueAt(r, 4).equals(String.valueOf(me.pid()))
                    && t.getValueAt(r, 5).equals(me.info().command().orElseThrow())));
        }
    }

    @Test
    void diskSumsNestedFilesOrShowsError(@TempDir Path dir) throws Exception {
        // Sizes are 300 + 40 + 5 = 345 bytes across three nesting levels.
        Files.write(Files.createDirectories(dir.resolve("a/b")).resolve("f1"), new byte[300]);
        Files.write(dir.resolve("a/f2"), new byte[40]);
        Files.write(dir.resolve("f3"), new byte[5]);
        // a folder that can't be opened is skipped: past the system's path length limit, as root reads every folder
        String deep = "d".repeat(255);
        new ProcessBuilder("mkdir", "-p", (deep + "/").repeat(17)).directory(dir.toFile()).start().waitFor();
        try {
            // The deep folders are empty, so the expected sum stays 345 and the unreadable part
            // does not turn the row into an error.
            assertEquals(List.of(dir.toString(), 345L), chooseFolder(dir.toFile()));
        } finally {
            // Removed by its relative top name from dir, so the temporary directory can be deleted
            // afterwards.
            new ProcessBuilder("rm", "-rf", deep).directory(dir.toFile()).start().waitFor();
        }
        assertEquals("Error", chooseFolder(dir.resolve("missing").toFile()).get(0));
    }

    @Test
    void sysInfoNamesOsCoresAndHost() throws Exception {
        JTextArea area = all(tab(4), JTextArea.class).get(0);
        String text = until(() -> area.getText().contains("\nHostname: ") ? area.getText() : null);
        assertTrue(text.startsWith("OS: ") && text.contains(System.getProperty("os.name")), text);
        assertTrue(text.contains("\nCores (logical): " + Runtime.getRuntime().availableProcessors() + "\n"), text);
    }

    static Process startShell() throws Exception {
        return new ProcessBuilder("sh", "-c", "sleep 60; true").start();
    }

    /** Selects the process's row just after a refresh, waits for the next one, then picks the item from the table's popup menu. */
    static void chooseAfterRefresh(long pid, String item) throws Exception {
        JTable t = table(0);
        awaitRefresh(t);
        // peek selects the matching row as a side effect, and count must be exactly 1. Waiting for
        // a second refresh checks that the selection survives a refresh before the menu item is
        // clicked.
        until(() -> IntStream.range(0, t.getRowCount()).filter(r -> t.getValueAt(r, 0).equals(pid)).peek(r -> t.setRowSelectionInterval(r, r)).count() == 1);
        awaitRefresh(t);
        // invokeLater lets the test thread go on without waiting for the item's action; the caller
        // then polls for its effect.
        SwingUtilities.invokeLater(() -> all(t.getComponentPopupMenu(), JMenuItem.class).stream()
                .filter(i -> i.getText().equals(item)).findFirst().orElseThrow().doClick());
    }

    static void awaitRefresh(JTable t) throws InterruptedException {
        // Any model event counts as a refresh; if none comes within 10 s, the assertion fails.
        CountDownLatch refreshed = new CountDownLatch(1);
        TableModelListener l = e -> refreshed.countDown();
        t.getModel().addTableModelListener(l);
        assertTrue(refreshed.await(10, SECONDS));
        t.getModel().removeTableModelListener(l);
    }

    /** Clicks Choose Folder, picks the folder in the chooser and gives the Disk tab's one row. */
    static List<Object> chooseFolder(File folder) throws Exception {
        JTable t = table(3);
        // Clicked with invokeLater so the test thread stays free to find the chooser while the
        // click is still being handled.
        SwingUtilities.invokeLater(all(tab(3), JButton.class).stream().filter(b -> b.getText().equals("Choose Folder")).findFirst().orElseThrow()::doClick);
        JFileChooser fc = until(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .flatMap(w -> all(w, JFileChooser.class).stream()).findFirst().orElse(null));
        SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(folder); fc.approveSelection(); });
        // Yields the path and the size from the first row once the table has exactly one row.
        return until(() -> t.getRowCount() == 1 ? List.of(t.getValueAt(0, 0), t.getValueAt(0, 1)) : null);
    }

    static Component tab(int i) { return all(suite, JTabbedPane.class).get(0).getComponentAt(i); }

    static JTable table(int tab) { return all(tab(tab), JTable.class).get(0); }

    /**
     * Preorder walk that includes c itself, so a popup menu or dialog can be searched like any
     * container.
     */
    static <C> List<C> all(Component c, Class<C> type) {
        List<C> out = new ArrayList<>();
        if (type.isInstance(c)) out.add(type.cast(c));
        if (c instanceof Container) for (Component k : ((Container) c).getComponents()) out.addAll(all(k, type));
        return out;
    }

    /** Runs the check on the event thread until it gives neither null nor false (20 s at most). */
    static <T> T until(Callable<T> check) throws Exception {
        Throwable last = null;
        // The deadline uses nanoTime, with a 100 ms pause between tries.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(100)) {
            FutureTask<T> task = new FutureTask<>(check);
            SwingUtilities.invokeAndWait(task);
            try {
                T v = task.get();
                // Any other value ends the wait at once, including an empty string or a list.
                if (v != null && !Boolean.FALSE.equals(v)) return v;
            } catch (ExecutionException e) { last = e.getCause(); }
        }
        // Attaches the last exception the check threw, such as an index error from get(0) on an
        // empty result.
        throw new AssertionError("timed out", last);
    }
}
