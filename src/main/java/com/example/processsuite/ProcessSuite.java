/*
 * Builds a Swing window with five tabs that show running processes, startup entries, network
 * connections, a chosen folder's size and system details, read through OSHI, JNA registry calls,
 * the JDK process API and shell commands. One daemon scheduler thread refreshes the process,
 * network and system tabs every two seconds and also runs folder scans. Each tab gathers its data
 * and then passes table or text changes to the Swing event thread through invokeLater. Startup
 * entries are read once when their tab is built, and folder sizes only when a folder is chosen.
 */
package com.example.processsuite;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.FileSystem;
import oshi.software.os.NetworkParams;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * The main frame. The inner tab classes read its os, hal and scheduler fields directly, so those
 * fields must be set before the tabs are created.
 */
public class ProcessSuite extends JFrame {
    private final SystemInfo si = new SystemInfo();
    private final OperatingSystem os = si.getOperatingSystem();
    private final HardwareAbstractionLayer hal = si.getHardware();
    /**
     * There is a single worker thread, so the periodic refresh, netstat parsing and folder walks
     * run one after another and never overlap. The thread is a daemon, so it does not keep the JVM
     * alive after the window closes.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ps-refresh");
        t.setDaemon(true);
        return t;
    });

    /**
     * Field initializers run in order, so these tabs are built after scheduler exists. This
     * matters because NetworkTab's constructor already submits work to it.
     */
    private final ProcessTab processTab = new ProcessTab();
    private final AutorunsTab autorunsTab = new AutorunsTab();
    private final NetworkTab networkTab = new NetworkTab();
    private final DiskTab diskTab = new DiskTab();
    private final SysInfoTab sysInfoTab = new SysInfoTab();

    public ProcessSuite() {
        super("Process Suite — OSHI + JNA");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1200, 800);
        setLocationRelativeTo(null);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Processes", processTab);
        tabs.addTab("Startup / Autoruns", autorunsTab);
        tabs.addTab("Network", networkTab);
        tabs.addTab("Disk", diskTab);
        tabs.addTab("System Info", sysInfoTab);

        add(tabs, BorderLayout.CENTER);

        // refresh processes, network and system info every 2s
        scheduler.scheduleAtFixedRate(() -> {
            // This runs on the ps-refresh thread, and each refresh sends its own Swing updates
            // through invokeLater. With an initial delay of zero the first refresh happens at
            // once. Under fixed-rate scheduling, a run that takes longer than two seconds delays
            // the next run rather than overlapping it.
            processTab.refresh();
            networkTab.refresh();
            sysInfoTab.refresh();
        }, 0, 2, TimeUnit.SECONDS);
    }

    public static void main(String[] args) {
        // The frame and all tabs are built on the event thread, so the tab constructors' first
        // loads start there.
        SwingUtilities.invokeLater(() -> new ProcessSuite().setVisible(true));
    }

    // ---------------- Processes tab ----------------
    class ProcessTab extends JPanel {
        private final ProcessTableModel model = new ProcessTableModel();
        private final JTable table = new JTable(model);
        private final JTextField filter = new JTextField();

        /**
         * Lays out a filterable, sortable process table with a right-click menu. refresh() swaps
         * in new rows without losing the user's selection.
         */
        ProcessTab() {
            super(new BorderLayout());
            // The filter listener below casts getRowSorter() to TableRowSorter, which works
            // because auto-creation installs that sorter type.
            table.setAutoCreateRowSorter(true);
            add(new JScrollPane(table), BorderLayout.CENTER);

            JPanel top = new JPanel(new BorderLayout());
            top.add(new JLabel("Filter:"), BorderLayout.WEST);
            top.add(filter, BorderLayout.CENTER);
            add(top, BorderLayout.NORTH);

            // Case-insensitive literal filter across all columns
            filter.getDocument().addDocumentListener(new SimpleDocListener(() -> {
                // Pattern.quote makes the text literal and (?i) ignores case. With no column
                // indices the filter checks every column's text, so typing "12" keeps PID 1234 as
                // well as any name containing 12.
                String q = filter.getText().trim();
                @SuppressWarnings("unchecked")
                TableRowSorter<TableModel> sorter = (TableRowSorter<TableModel>) table.getRowSorter();
                if (q.isEmpty()) sorter.setRowFilter(null);
                else sorter.setRowFilter(RowFilter.regexFilter("(?i)" + Pattern.quote(q)));
            }));

            // Right-click menu
            JPopupMenu popup = new JPopupMenu();
            JMenuItem kill = new JMenuItem("Kill");
            JMenuItem tree = new JMenuItem("Show Tree");
            kill.addActionListener(e -> {
                int r = table.getSelectedRow();
                if (r < 0) return;
                // The view row differs from the model row once the table is sorted or filtered, so
                // it is converted before reading the PID in column 0.
                int m = table.convertRowIndexToModel(r);
                Long pidObj = (Long) model.getValueAt(m, 0);
                if (pidObj == null) return;
                // Kill via ProcessHandle, forcibly if the normal request fails
                ProcessHandle.of(pidObj).ifPresent(ph -> {
                    // If destroy() cannot make a normal termination request, a forcible one is
                    // tried. ProcessHandle.of is empty when the PID no longer exists, and then
                    // nothing happens.
                    if (!ph.destroy()) ph.destroyForcibly();
                });
            });
            tree.addActionListener(e -> {
                int r = table.getSelectedRow();
                if (r < 0) return;
                int m = table.convertRowIndexToModel(r);
                Long pidObj = (Long) model.getValueAt(m, 0);
                if (pidObj == null) return;
                showTree(pidObj);
            });
            popup.add(kill);
            popup.add(tree);
            table.setComponentPopupMenu(popup);
        }

        void refresh() {
            // The new rows are gathered on the calling scheduler thread without touching
            // model.rows. Only the swap below, done on the event thread, changes what the table
            // reads.
            List<Object[]> fresh = model.refresh();
            SwingUtilities.invokeLater(() -> {
                int r = table.getSelectedRow();
                // The selected PID is saved before the rows are cleared, because
                // fireTableDataChanged drops the selection.
                Object selected = r < 0 ? null : model.getValueAt(table.convertRowIndexToModel(r), 0);
                model.rows.clear();
                model.rows.addAll(fresh);
                model.fireTableDataChanged();
                // Selects again the row whose PID matches the saved one. convertRowIndexToView
                // returns -1 for rows hidden by the filter, so those are skipped. When nothing was
                // selected, equals(null) is false and nothing is selected.
                for (int m = 0; m < model.getRowCount(); m++) {
                    int v = table.convertRowIndexToView(m);
                    if (v >= 0 && model.getValueAt(m, 0).equals(selected)) table.setRowSelectionInterval(v, v);
                }
            });
        }

        void showTree(long rootPid) {
            // Use OSHI's OSProcess list to build a mapping of parent->children.
            List<OSProcess> all = os.getProcesses();
            // Groups every process under its parent PID. For example, processes 10 and 11 with
            // parent 5 give the map entry 5 → [10, 11].
            Map<Long, List<OSProcess>> map = all.stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(p -> (long) p.getParentProcessID()));
            // DFS print
            StringBuilder sb = new StringBuilder();
            buildTreeOS(sb, map, rootPid, 0);
            JTextArea ta = new JTextArea(sb.toString());
            ta.setFont(new Font("Monospaced", Font.PLAIN, 12));
            JOptionPane.showMessageDialog(this, new JScrollPane(ta), "Tree for " + rootPid, JOptionPane.PLAIN_MESSAGE);
        }

        void buildTreeOS(StringBuilder sb, Map<Long, List<OSProcess>> map, long pid, int depth) {
            // Two spaces per level, so depth 2 indents by four spaces.
            String indent = " ".repeat(Math.max(0, depth) * 2);
            // Each process is looked up again by PID. A process that exited after the list was
            // taken prints as "<gone>", and its children are not visited.
            OSProcess p = os.getProcess((int) pid);
            if (p == null) {
                sb.append(indent).append(pid).append(" <gone>\n");
                return;
            }
            sb.append(indent).append(pid).append("  ").append(p.getName()).append("\n");
            // A PID with no map entry has no children, so recursion stops there.
            for (OSProcess child : map.getOrDefault(pid, List.of())) {
                // skip processes listed as their own parent
                if (child != null && child.getProcessID() != pid) buildTreeOS(sb, map, child.getProcessID(), depth + 1);
            }
        }
    }

    static class ProcessTableModel extends AbstractTableModel {
        /**
         * The order here must match the Object[] built in refresh() and the types in
         * getColumnClass.
         */
        private final String[] cols = new String[]{"PID", "Name", "CPU%", "CPU Time", "RSS", "Threads", "User", "Start"};
        private final List<Object[]> rows = new ArrayList<>();
        /**
         * This nested class is static and cannot reach the frame's os, so it keeps its own
         * SystemInfo.
         */
        private final SystemInfo si = new SystemInfo();
        private final OperatingSystem os = si.getOperatingSystem();

        List<Object[]> refresh() {
            List<Object[]> fresh = new ArrayList<>();
            // Processes come back sorted by CPU, highest first, so the table starts in that order
            // until the user sorts a column.
            List<OSProcess> procs = os.getProcesses(null, OperatingSystem.ProcessSorting.CPU_DESC, 0);
            if (procs == null) procs = Collections.emptyList();
            for (OSProcess p : procs) {
                if (p == null) continue;
                long pid = p.getProcessID();
                String name = p.getName();
                // Turns the fraction into a percentage; for example, 0.05 becomes 5.0.
                double cpu = p.getProcessCpuLoadCumulative() * 100.0;
                // Adds kernel and user time to give total CPU time.
                long cpuTime = p.getKernelTime() + p.getUserTime();
                long rss = p.getResidentSetSize();
                int threads = p.getThreadCount();
                String user = p.getUser();
                String start = "";
                try {
                    // Treats the start time as epoch milliseconds shown in the local zone. If it
                    // cannot be formatted, the cell stays empty.
                    start = Instant.ofEpochMilli(p.getStartTime()).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                } catch (Exception ignored) {}
                fresh.add(new Object[]{pid, name, cpu, cpuTime, rss, threads, user, start});
            }
            return fresh;
        }

        @Override
        public int getRowCount() { return rows.size(); }
        @Override
        public int getColumnCount() { return cols.length; }
        @Override
        public String getColumnName(int c) { return cols[c]; }
        @Override
        public Object getValueAt(int r, int c) { return rows.get(r)[c]; }
        @Override
        public Class<?> getColumnClass(int c) {
            // These classes let the row sorter compare PID, CPU, time, RSS and thread counts as
            // numbers instead of text.
            return switch (c) {
                case 0 -> Long.class;
                case 2 -> Double.class;
                case 3,4 -> Long.class;
                case 5 -> Integer.class;
                default -> String.class;
            };
        }
    }

    // ---------------- Autoruns tab ----------------
    class AutorunsTab extends JPanel {
        private final DefaultTableModel model = new DefaultTableModel(new String[]{"Location", "Name", "Command"}, 0);
        private final JTable table = new JTable(model);
        AutorunsTab() {
            super(new BorderLayout());
            add(new JScrollPane(table), BorderLayout.CENTER);
            refresh();
        }

        void refresh() {
            // The whole table is rebuilt on the event thread. setRowCount(0) first clears the old
            // entries so a rebuild does not duplicate them.
            SwingUtilities.invokeLater(() -> {
                model.setRowCount(0);
                if (isWindows()) {
                    readWindowsRunKeys();
                }
                // Common Linux / user places
                readStartupFolders();
            });
        }

        void readWindowsRunKeys() {
            try {
                // Each key is checked under both HKLM and HKCU.
                String[] runKeys = {
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run",
                        "SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Run",
                        "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce"
                };
                for (String key : runKeys) {
                    if (Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, key)) {
                        Map<String, Object> values = Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, key);
                        for (var e : values.entrySet()) {
                            // Location is the hive prefix plus the key path. Registry values need
                            // not be strings, so String.valueOf turns each into text.
                            model.addRow(new Object[]{"HKLM\\" + key, e.getKey(), String.valueOf(e.getValue())});
                        }
                    }
                    if (Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, key)) {
                        Map<String, Object> values = Advapi32Util.registryGetValues(WinReg.HKEY_CURRENT_USER, key);
                        for (var e : values.entrySet()) {
                            model.addRow(new Object[]{"HKCU\\" + key, e.getKey(), String.valueOf(e.getValue())});
                        }
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable also covers errors from loading the native library. Any
                // failure adds one Error row and stops reading the remaining keys, while rows
                // already added stay.
                model.addRow(new Object[]{"Error", "", "" + t.getMessage()});
            }
        }

        void readStartupFolders() {
            // Common Windows startup folder (user)
            String userHome = System.getProperty("user.home");
            // The per-user Windows Startup folder is built from user.home. Where it does not
            // exist, no rows are added.
            Path startMenu = Paths.get(userHome, "AppData", "Roaming", "Microsoft", "Windows", "Start Menu", "Programs", "Startup");
            if (Files.exists(startMenu)) {
                // Every entry in the folder becomes a row with the folder, file name and full
                // path. An IO failure while listing keeps the rows already added.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(startMenu)) {
                    for (Path p : ds) {
                        model.addRow(new Object[]{startMenu.toString(), p.getFileName().toString(), p.toString()});
                    }
                } catch (IOException ignored) {}
            }
            // Linux desktop autostart
            Path linux = Paths.get(userHome, ".config", "autostart");
            if (Files.exists(linux)) {
                // Only entries matching *.desktop are listed.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(linux, "*.desktop")) {
                    for (Path p : ds) {
                        model.addRow(new Object[]{linux.toString(), p.getFileName().toString(), p.toString()});
                    }
                } catch (IOException ignored) {}
            }
        }
    }

    // ---------------- Network tab ----------------
    class NetworkTab extends JPanel {
        private final DefaultTableModel model = new DefaultTableModel(new String[]{"Proto", "Local", "Remote", "State", "PID", "Process"}, 0);
        private final JTable table = new JTable(model);
        NetworkTab() {
            super(new BorderLayout());
            add(new JScrollPane(table), BorderLayout.CENTER);
            refresh();
        }
        void refresh() {
            // The command runs on the scheduler thread, and only the parsing and row building run
            // on the event thread.
            scheduler.submit(() -> {
                List<String> lines = dumpNetstat();
                SwingUtilities.invokeLater(() -> {
                    model.setRowCount(0);
                    // ss output begins with a header starting with "Netid". That header picks the
                    // column layout used for every line below it.
                    boolean ss = !lines.isEmpty() && lines.get(0).startsWith("Netid");
                    for (String line : lines) {
                        String[] toks = line.trim().split("\\s+");
                        // Lines with fewer than four tokens, such as blank lines, are dropped, so
                        // the fixed indexes below are in range.
                        if (toks.length < 4) continue;
                        String proto = toks[0];
                        if (proto.equalsIgnoreCase("Proto") || proto.equals("Netid")) continue;
                        String local = toks[ss ? 4 : 1];
                        String remote = toks[ss ? 5 : 2];
                        String state = ss ? toks[1] : toks.length >= 5 ? toks[3] : "";
                        Matcher pidMatch = Pattern.compile("pid=(\\d+)").matcher(line);
                        // In ss layout the PID comes from the process field; for example,
                        // users:(("sshd",pid=812,fd=3)) gives 812. Without a match it is empty.
                        String pid = !ss ? toks[toks.length - 1] : pidMatch.find() ? pidMatch.group(1) : "";
                        String proc = "";
                        try {
                            // An empty or non-numeric PID makes parseLong throw, and that is
                            // ignored. A PID that has exited or has no known command also leaves
                            // the process column empty.
                            proc = ProcessHandle.of(Long.parseLong(pid))
                                    .flatMap(ph -> ph.info().command())
                                    .orElse("");
                        } catch (NumberFormatException ignored) {}
                        model.addRow(new Object[]{proto, local, remote, state, pid, proc});
                    }
                });
            });
        }

        List<String> dumpNetstat() {
            boolean win = isWindows();
            List<String> out = new ArrayList<>();
            try {
                // Through sh -c, netstat runs only if ss fails or is missing.
                ProcessBuilder pb = win ? new ProcessBuilder("netstat", "-ano") : new ProcessBuilder("sh", "-c", "ss -tunap || netstat -tunap");
                // Merging stderr means a failed command's messages come back as ordinary lines
                // rather than being lost.
                pb.redirectErrorStream(true);
                Process p = pb.start();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) out.add(line);
                }
            } catch (IOException e) { out.add("Error: " + e.getMessage()); }
            return out;
        }
    }

    // ---------------- Disk tab ----------------
    class DiskTab extends JPanel {
        private final DefaultTableModel model = new DefaultTableModel(new String[]{"Path", "Size (bytes)"}, 0);
        private final JTable table = new JTable(model);
        DiskTab() {
            super(new BorderLayout());
            add(new JScrollPane(table), BorderLayout.CENTER);
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            JButton choose = new JButton("Choose Folder");
            p.add(choose);
            add(p, BorderLayout.NORTH);
            choose.addActionListener(e -> chooseFolder());
        }

        /**
         * Nothing happens if the dialog is cancelled. Otherwise the table is cleared and the scan
         * runs on the scheduler thread. Because that thread is shared, periodic refreshes wait
         * until a large walk finishes.
         */
        void chooseFolder() {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int r = fc.showOpenDialog(this);
            if (r != JFileChooser.APPROVE_OPTION) return;
            Path root = fc.getSelectedFile().toPath();
            model.setRowCount(0);
            scheduler.submit(() -> {
                try {
                    long s = folderSize(root);
                    SwingUtilities.invokeLater(() -> model.addRow(new Object[]{root.toString(), s}));
                } catch (Exception ex) {
                    // Any exception becomes an Error row showing its message in place of a size.
                    SwingUtilities.invokeLater(() -> model.addRow(new Object[]{"Error", ex.getMessage()}));
                }
            });
        }

        long folderSize(Path root) throws IOException {
            // A one-element array holds the total so the anonymous visitor can add to it.
            final long[] total = {0};
            // skip what can't be read below the chosen folder
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) {
                    try {
                        // Only regular files add to the total. A file whose size cannot be read is
                        // skipped. For example, a.txt at 100 bytes plus sub/b.txt at 50 bytes
                        // gives 150.
                        if (Files.isRegularFile(p)) total[0] += Files.size(p);
                    } catch (IOException ignored) {}
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFileFailed(Path p, IOException e) throws IOException {
                    // If the chosen folder itself cannot be read, the exception goes up to
                    // chooseFolder and becomes an Error row. Unreadable entries below it are
                    // skipped.
                    if (p.equals(root)) throw e;
                    return FileVisitResult.CONTINUE;
                }
            });
            return total[0];
        }
    }

    // ---------------- SysInfo tab ----------------
    class SysInfoTab extends JPanel {
        private final JTextArea area = new JTextArea();
        SysInfoTab() {
            super(new BorderLayout());
            area.setEditable(false);
            area.setFont(new Font("Monospaced", Font.PLAIN, 12));
            add(new JScrollPane(area), BorderLayout.CENTER);
            refresh();
        }

        /**
         * Builds the text on the calling thread: the frame's construction thread the first time,
         * then the scheduler. Only setText is passed to the event thread.
         */
        void refresh() {
            StringBuilder sb = new StringBuilder();
            sb.append("OS: ").append(os.toString()).append("\n");
            sb.append("CPU: ").append(hal.getProcessor().getProcessorIdentifier().getName()).append("\n");
            sb.append("Cores (logical): ").append(hal.getProcessor().getLogicalProcessorCount()).append("\n");
            sb.append("Memory: total=").append(hal.getMemory().getTotal()).append(" free=").append(hal.getMemory().getAvailable()).append("\n");
            // File stores
            FileSystem fs = os.getFileSystem();
            for (OSFileStore store : fs.getFileStores()) {
                // Used space is total minus usable; for example, 500 total and 200 usable gives
                // 300 used.
                sb.append("Disk: ").append(store.getName()).append(" -> ").append(store.getTotalSpace()).append(" total, used: ").append(store.getTotalSpace() - store.getUsableSpace()).append("\n");
            }
            NetworkParams np = os.getNetworkParams();
            sb.append("Hostname: ").append(np.getHostName()).append(" Domain: ").append(np.getDomainName()).append("\n");
            SwingUtilities.invokeLater(() -> area.setText(sb.toString()));
        }
    }

    // ---------------- Utilities ----------------
    static boolean isWindows() { return System.getProperty("os.name").toLowerCase().contains("win"); }

    /**
     * Runs the same action for inserts, removals and attribute changes, so the filter is applied
     * again on every edit to the field.
     */
    static class SimpleDocListener implements javax.swing.event.DocumentListener {
        private final SimpleDocAction action; SimpleDocListener(SimpleDocAction action){this.action=action;}
        public void insertUpdate(javax.swing.event.DocumentEvent e){action.run();}
        public void removeUpdate(javax.swing.event.DocumentEvent e){action.run();}
        public void changedUpdate(javax.swing.event.DocumentEvent e){action.run();}
    }

    /**
     * A single-method callback that SimpleDocListener runs for each document event.
     */
    interface SimpleDocAction { void run(); }
}
