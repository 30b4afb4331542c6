/*
 * Runs a desktop window that lists servers in a sortable table and lets the user start, stop or
 * restart the selected one, view its log file and watch its memory use. main redirects stderr,
 * sets look-and-feel defaults, builds the model and this view, then fills the table through
 * loadServers. The constructor links the controller to both the model and this view before
 * registering both as model observers. Each start, stop or restart click runs the controller call
 * on an OperationThread, which logs to the text area, drives the one-second status timer and sets
 * buttons and the status cell from the controller's last status. lastServer and selectedrow are
 * written on mouse presses and shared by the operation threads, the log button and the memory
 * polling thread, while operationCompleted links a finished operation to the timer that resets the
 * progress bar.
 */
package solberel.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

import solberel.kernel.JRun;
import solberel.launcher.utils.SortableHeaderListener;
import solberel.launcher.utils.SortableTableModel;
import solberel.server.ServerManagement;
import solberel.util.PropertiesUtil;
import solberel.util.RB;
import solberel.util.StringUtils;
import solberel.util.ui.BusyJFrame;

/**
 * update is empty, so model notifications change nothing here; the table changes only through
 * loadServers and OperationThread.updateUI.
 */
public class GUIView extends BusyJFrame implements Observer{

    /**
     * These texts are resolved once when the class loads, so changing the default locale
     * afterwards does not change them.
     */
    public static final String WINDOW_TITLE = RB.getString(GUIView.class, "GUIView.WindowTitle");
    public static final String ERROR_DIALOG_TITLE = RB.getString(GUIView.class, "GUIView.ErrorDialog");

    public static final String START_SERVER_TEXT = RB.getString(GUIView.class, "GUIView.StartServer");
    public static final String STOP_SERVER_TEXT = RB.getString(GUIView.class, "GUIView.StopServer");
    public static final String RESTART_SERVER_TEXT = RB.getString(GUIView.class, "GUIView.RestartServer");
    public static final String UPDATE_TEXT = RB.getString(GUIView.class, "GUIView.UpdateServer");

    public static final String NEWLINE = System.getProperty("line.separator");
    
    /**
     * Delay of the status timer in milliseconds; the progress bar's "secs" label counts one per
     * tick, so it is only right while this stays at 1000.
     */
    public static final int ONE_SECOND = 1000;
    
    private GUIModel model;
    private GUIController controller;

    /**
     * The order here fixes the column indexes used elsewhere: 0 server name (read on mouse press),
     * 1 status (sorted by loadServers, written by updateUI), 2 web port, 3 SSL port, 4 directory,
     * and a sixth column with a blank header.
     */
    private String[] tablecolumns = { RB.getString(GUIView.class, "GUIView.ServersTableHeader"),
                                      RB.getString(GUIView.class, "GUIView.ServersTableStatus"),
                                      RB.getString(GUIView.class, "GUIView.ServersTableWebPort"),
                                      RB.getString(GUIView.class, "GUIView.ServersTableSSLPort"),
                                      RB.getString(GUIView.class, "GUIView.ServersTableDirectory"),
                                      ""
    };

    /**
     * defaultSort casts the table's model to SortableTableModel, so this model must stay one.
     */
    private ServersTableModel tablemodel = new ServersTableModel(tablecolumns);
    private JTable serversTbl = new JTable(tablemodel);
    private JScrollPane serversScroll = new JScrollPane(serversTbl);
    /**
     * One renderer serves every column header and the sort listener, so the pressed and selected
     * column set in defaultSort is drawn across the whole header.
     */
    TableHeaderRenderer renderer = new TableHeaderRenderer();
    
    private JButton startBtn = new JButton(RB.getString(GUIView.class, "GUIView.StartButton"));
    private JButton stopBtn = new JButton(RB.getString(GUIView.class, "GUIView.StopButton"));
    private JButton restartBtn = new JButton(RB.getString(GUIView.class, "GUIView.RestartButton"));
    private JButton refreshBtn = new JButton(RB.getString(GUIView.class, "GUIView.RefreshButton"));
    private JButton clearlogBtn = new JButton(RB.getString(GUIView.class, "GUIView.ClearLogButton"));
    private JButton exitBtn = new JButton(RB.getString(GUIView.class, "GUIView.ExitButton"));
    private JButton viewlogBtn = new JButton(RB.getString(GUIView.class, "GUIView.ViewLogButton"));

    private JTextArea logArea = new JTextArea();
    private JScrollPane logAreaScroll = new JScrollPane(logArea);
    
    /**
     * Height of one text line in pixels, measured from the log area's font before the constructor
     * switches it to Label.font; it sizes the log pane at two lines and is the step append scrolls
     * by.
     */
    private int logAreaRowHeight;

    // Selected row of the servers table
    private int selectedrow = -1;

    // Status bar on the bottom.
    StatusPanel statusPanel = new StatusPanel();
    
    Container contentPane = null;
    
    // for gui updates
    private Timer timer = null;
    
    /**
     * Read on every timer tick; the tick that sees true stops the timer and sets it back to false
     * for the next operation.
     */
    private boolean operationCompleted;

    /**
     * stderr goes to a temporary file only while the window is built and the servers first load;
     * the finally block restores it and deletes the file, so errors after startup reach the real
     * stream.
     */
    public static void main(String[] args){
        
        PrintStream syserr = null;
        File tempFile = null;
        PrintStream prs = null;
          
        try {
        	// swallow initial system errors
        	syserr = System.err;
        	tempFile = File.createTempFile("syserr", "log");
            prs = new PrintStream(new FileOutputStream(tempFile));
	        try {
	            System.setErr(prs);
	            // default to system native look and feel
	            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		        // set global UI properties
		        GUIView.setUIProperties();
		        GUIModel model = new GUIModel();
		        
		        GUIView gui = new GUIView(model);
		        GUIView.centerWindow(gui);
		        gui.setVisible(true);
		        // Called after setVisible so the window is already showing while the server list
		        // loads.
		        gui.loadServers();
	        } finally {
	        	// reset initial error stream
	        	System.setErr(syserr);
	        	if (prs != null) {
	        		prs.close();
	        	}
	        	if (tempFile != null) {
	        		tempFile.delete();
	        	}
	        }
         
        } catch(Exception e) {
            // Reached after the inner finally has restored stderr, so this trace goes to the
            // original stream.
            e.printStackTrace();
        }

    }
    
    public GUIView(GUIModel model){
        // Uses a fresh controller; the two-argument constructor lets a caller supply its own.
        this(model, new GUIController());
    }
    
    public GUIView(GUIModel model, GUIController newController){

        super(WINDOW_TITLE);
        ImageIcon icon = GUIView.getIcon("jrun_logo.gif");
        if (icon != null) this.setIconImage(icon.getImage());
        this.model = model;
        controller = newController;
        // The controller gets the model and this view before either observer is registered, so it
        // is fully linked before any notification can reach it.
        controller.setModel(model);
        controller.setView(this);
        model.addObserver(this);
        model.addObserver(controller);
        // keep a reference to content pane
        contentPane = this.getContentPane();
        contentPane.setForeground(getJRunLightColor());
        
        // Measured before setFont below, so logAreaRowHeight reflects the default text area font,
        // not Label.font.
        FontMetrics metrics = logArea.getFontMetrics(logArea.getFont());
        logAreaRowHeight = metrics.getHeight();
        // initialize settings for servers table
        startBtn.setEnabled(false);
        stopBtn.setEnabled(false);
        restartBtn.setEnabled(false);
        viewlogBtn.setEnabled(false);
        logArea.setBorder(BorderFactory.createEmptyBorder());
        logArea.setWrapStyleWord(true);
        logArea.setEditable(false);
        logArea.setFont(UIManager.getFont("Label.font"));
        logArea.setLineWrap(true);
        logArea.setOpaque(true);
        // Preferred height is two text lines; the 100 width is only a floor, since the split pane
        // and GridBag fill stretch it.
        logAreaScroll.setPreferredSize(new Dimension(100, 2 * logAreaRowHeight));
        logAreaScroll.setBorder(BorderFactory.createLoweredBevelBorder());

        JTableHeader header = serversTbl.getTableHeader();
        // Make it unmoveable
        header.setReorderingAllowed(false);
        // Set sortable flag.
        header.addMouseListener(new SortableHeaderListener(header, renderer));
        // With auto-resize off, the minimum widths from setColumnProperties (100 + 75 + 75 + 75 +
        // 300 = 625 pixels) already exceed the 500-pixel viewport, so the table scrolls sideways
        // instead of squeezing columns.
        serversTbl.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        serversTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        serversTbl.setShowGrid(false);
        serversTbl.setColumnSelectionAllowed(false);
        serversTbl.setRowSelectionAllowed(true);    

        // Preferred viewport shows ten rows, e.g. 10 × 16 = 160 pixels when the row height is 16.
        int tableHeight = 10 * serversTbl.getRowHeight();
        serversTbl.setPreferredScrollableViewportSize(new Dimension(500, tableHeight));
        
        serversScroll.setBorder(BorderFactory.createLoweredBevelBorder());
        
        setColumnProperties();
        // add components to frame content pane
        buildContentPane();
        addUIListeners();
        pack();
       
        // The counter lives in this listener, so it survives between ticks and returns to 0 only
        // when a completed operation is seen. The first tick shows 0, which updateStatus turns
        // into a blank label, the second shows "1 secs", and so on.
        timer = new Timer(ONE_SECOND, new ActionListener() {

            private int time = 0;
            
            public void actionPerformed(ActionEvent evt) {
                statusPanel.updateStatus(time++, "");
                
                // Checked after the count is shown, so the tick that sees completion shows the
                // count briefly and then clears it within the same tick.
                if (isOperationCompleted()) {
                    timer.stop();
                    statusPanel.updateStatus(0, "");
                    time = 0;
                    // reset operation completion status
                    operationCompleted = false;
                }
            }
         });
    }

    // build main content pane
    private void buildContentPane() {
       // layout components
       JPanel serversPanel = buildServersPanel();
       JPanel logPanel = buildLogPanel();
       
       JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, serversPanel, logPanel);
       splitPane.setDividerSize(5);
       // 80 percent of any extra height goes to the servers panel on top and 20 percent to the log
       // panel.
       splitPane.setResizeWeight(0.8);
       contentPane.setLayout(new BorderLayout(0,0));
       // The string constraints "Center" and "South" are the BorderLayout.CENTER and SOUTH names.
       contentPane.add("Center", splitPane);
       contentPane.add("South", statusPanel);
    }
    
    // Build servers panel at the top of split pane
    private JPanel buildServersPanel(){
       
        JPanel panel = new JPanel(); 
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // layout components
        gbc.gridx = 1;
        gbc.gridy = 1;
        // The table spans the five grid columns that the five buttons below occupy one each, and
        // it takes all extra width and three quarters of the weighted height.
        gbc.gridwidth = 5;
        gbc.weightx = 1;
        gbc.weighty = 0.75;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(10, 10, 10, 10);
        panel.add(serversScroll, gbc);
        
        // The constraints object is reused, so each button inherits gridy 2 and the zero weights
        // set here and changes only gridx and insets.
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 2, 10, 0);
        panel.add(startBtn, gbc);
        
        gbc.gridx = 2;
        gbc.insets = new Insets(0, 0, 10, 0);
        panel.add(stopBtn, gbc);
        
        gbc.gridx = 3;
        panel.add(restartBtn, gbc);
        
        gbc.gridx = 4;
        gbc.insets = new Insets(0, 0, 10, 2);        
        panel.add(refreshBtn, gbc);
        
        gbc.gridx = 5;
        panel.add(viewlogBtn, gbc);

        return panel;
    }
    
    // build log panel at the bottom of split pane
    private JPanel buildLogPanel(){
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // layout components
        gbc.gridx = 1;
        gbc.gridy = 1;
        // The log spans three grid columns so that clear sits in column 1 and exit in column 3,
        // with column 2 left empty between them.
        gbc.gridwidth = 3;
        gbc.weighty = 1;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(10, 10, 10, 10);
        panel.add(logAreaScroll, gbc);
        
        gbc.gridy = 2;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 10, 10, 0);
        panel.add(clearlogBtn, gbc);

        gbc.gridx = 3;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.insets = new Insets(0, 0, 10, 10);
        panel.add(exitBtn, gbc);
        
        return panel;
    }
    
    private void setColumnProperties(){
        
        // Every column gets the shared renderer so the sort markers it draws appear on all
        // headers.
        for (int i = 0; i < tablemodel.getColumnCount(); i++) {
            serversTbl.getColumnModel().getColumn(i).setHeaderRenderer(renderer);
        }

        TableColumn serversCol = serversTbl.getColumnModel().getColumn(0);
        
        serversCol.setMinWidth(100);
       
        TableColumn statusCol = serversTbl.getColumnModel().getColumn(1);
        statusCol.setMaxWidth(100);
        statusCol.setMinWidth(75);

        TableColumn webPortCol = serversTbl.getColumnModel().getColumn(2);
        webPortCol.setMaxWidth(100);
        webPortCol.setMinWidth(75);
      
        TableColumn sslPortCol = serversTbl.getColumnModel().getColumn(3);
        sslPortCol.setMaxWidth(100);
        sslPortCol.setMinWidth(75);

        TableColumn dirCol = serversTbl.getColumnModel().getColumn(4);
        dirCol.setMinWidth(300);
    }
  
    /**
     * Rebuilds all rows from the model and reselects the row of lastServer if it is still listed,
     * then sorts by status in descending order. Any exception is shown in the error dialog, which
     * leaves whatever rows were already added.
     */
    private void loadServers(){
        // Rows are cleared before the try, so a failure part-way leaves only the rows added before
        // the exception.
        tablemodel.removeAllRows(); // Remove existing rows
        // i equals the row index only while rows are appended in iteration order; defaultSort runs
        // afterwards and can reorder them.
        int i = 0;
        try {
            statusPanel.updateStatus(RB.getString(this, "GUIView.LoadingServerInfo"));
            setBusy(true);
            model.refreshServers();
            model.updateStatus();
            // A raw iterator, so each element is cast to String; a non-String name would throw
            // ClassCastException and end up in the error dialog.
            Iterator iterator = model.getServerNames().iterator();
            while(iterator.hasNext()){
                String serverName = (String)iterator.next();
                tablemodel.addRow(addServerRow(serverName));
                if(lastServer!=null){
                    if(lastServer.equals(serverName)){
                        serversTbl.setRowSelectionInterval(i, i);
                    }
                }
                i++;
            }
            // On an exception this line is skipped, but viewError clears the busy state instead.
            setBusy(false);
            statusPanel.updateStatus("");
            // sort by the status column initially
            defaultSort(serversTbl.getTableHeader(), 1, false);
        } catch (Exception e) {
            statusPanel.updateStatus("");
            viewError(String.valueOf(e), e);
        }
    }
    
    /**
     * Converts the view column to a model column, marks it pressed and selected in the shared
     * renderer, and sorts the model; col 1 with ascending false gives the descending status order
     * used on load.
     */
    private void defaultSort(JTableHeader header, int col, boolean ascending) {
        
        int sortCol = header.getTable().convertColumnIndexToModel(col);
        renderer.setPressedColumn(col);
        renderer.setSelectedColumn(col);
        header.repaint();
        // Ends any cell edit in progress so the editor is not left holding a row that the sort is
        // about to move.
        if( header.getTable().isEditing() )
        {
            header.getTable().getCellEditor().stopCellEditing();
        }
        // Fetch table model.
        ( (SortableTableModel)header.getTable().getModel() ).sortByColumn(sortCol, ascending);
    }
    
    /**
     * Turns a missing value, such as a port the XPath query did not find, into the localized "not
     * available" text.
     */
    private String resetNullString(String value){
        if(value==null){
            return RB.getString(GUIView.class, "GUIView.ValueNotAvailable");
        }
        return value;
    }
    
    /**
     * Builds the five cells for one row. A null name returns five nulls. Otherwise status is the
     * running text if the model says running, "not available" if the model marks it NA, else
     * empty, and both ports come from the server's config file.
     */
    private Object[] addServerRow(String server){
        String[] serverData = new String[5];
        if(server==null){
            return serverData;
        }
        String jrunXml = getJRunXml(server);
        serverData[0] = server;
        serverData[1] = "";
        if(model.isRunning(server)){
            serverData[1] = getServerStatus(GUIModel.STATUS_STARTED);
        } else if(model.isNA(server)){
            serverData[1] = RB.getString(GUIView.class, "GUIView.ValueNotAvailable");
        }
        // Selects the text of the port attribute on the service named WebService; the next line
        // does the same for SSLService.
        serverData[2] = resetNullString(GUIController.getAttributeValue(jrunXml, "//service[@name=\"WebService\"]/attribute[@name=\"port\"]/text()"));
        serverData[3] = resetNullString(GUIController.getAttributeValue(jrunXml, "//service[@name=\"SSLService\"]/attribute[@name=\"port\"]/text()"));
        serverData[4] = getServerPath(server);
        return serverData;
     }

    
    /**
     * Only STATUS_STARTED has text. Every other state, including the stopped states passed in from
     * updateUI, yields an empty string.
     */
    private String getServerStatus(int state){
        if(state==GUIModel.STATUS_STARTED){
            return RB.getString(GUIView.class, "GUIView.ServerStatusRunning");
        }
        return "" ;
    }
    
    /**
     * Converts every separator to the platform's and adds a trailing one, e.g. "C:/srv/one"
     * becomes "C:\srv\one\" on Windows and "/opt/srv/one" becomes "/opt/srv/one/" elsewhere. Any
     * exception yields "", which makes getJRunXml return a relative path.
     */
    private String getServerPath(String server){
        try {
            String serverPath = ServerManagement.getServerRootDirectory(server);
            
            if(File.separator.equals("\\")){
                serverPath = StringUtils.substitute(serverPath, "/", "\\");
                if (!serverPath.endsWith("\\")) {
                    serverPath += "\\";
                }
            }
            else{
                serverPath = StringUtils.substitute(serverPath, "\\", "/");
                if (!serverPath.endsWith("/")) {
                    serverPath += "/";
                }
            }
            return serverPath;
        }catch (Exception e) { }
        return "";
    }
    
    /**
     * Appends SERVER-INF and the jrun.xml file name to the normalized root, with the same
     * separator the root uses, so the result is always an absolute or relative file path, never a
     * URL.
     */
    private String getJRunXml(String server){
        String jrunXml = "";
        String serverPath = getServerPath(server);
        if(File.separator.equals("\\")){
            jrunXml += serverPath + "SERVER-INF\\jrun.xml";
        }
        else{
            jrunXml += serverPath + "SERVER-INF/jrun.xml";
        }
        return jrunXml;
    }
    
    /**
     * The shown code has no other way to stop the progress timer; the flag is read on each tick.
     */
    public void setOperationCompleted(boolean completed) {
        operationCompleted = completed;
    }
    
    public boolean isOperationCompleted() {
        return operationCompleted;
    }
    
    OperationThread oper = null;

    private void addUIListeners(){
        
        addWindowListener(new WindowAdapter(){
            // Closing the window ends the whole JVM with status 1, not just this frame.
            public void windowClosing(WindowEvent e){
                dispose();
                System.exit(1);
            }
        });
        
        serversTbl.addMouseListener(new MouseAdapter(){
            
            public void mousePressed(MouseEvent me){
                // Only a mouse press updates selectedrow, lastServer and the buttons; moving the
                // selection with the keyboard changes none of them.
                selectedrow = serversTbl.getSelectedRow();
                if(selectedrow!=-1){
                    // Get server name and set button state.
                    lastServer = (String)tablemodel.getValueAt(selectedrow ,0);
                    setServer(lastServer);
                }
            }
        });
    
        refreshBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                loadServers();
            }
        });
    
        exitBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                // Clears the alive flag so MemoryThread leaves its loop, though System.exit
                // follows right away.
                statusPanel.destroy();
                dispose();
                System.exit(1);
            }
        });
    
        startBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                // Start asks for no confirmation, unlike stop and restart. The button is disabled
                // at once so it cannot be clicked twice; updateUI re-enables buttons only on
                // success, otherwise it stays disabled until the row is pressed again and
                // setServer runs.
                startBtn.setEnabled(false);
                setBusy(true);
                // A new thread per click; oper keeps only the most recent one and nothing waits on
                // it.
                oper = new OperationThread(GUIController.START_SERVER);
                oper.start();
                // dont update the table ( shows updated UI )
            }
        });
    
        restartBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                if(showConfirmationMessage(RB.getString(
                         this, "GUIView.RestartServerTitle"),
                         RB.getString(this, "GUIView.ConfirmRestartServer", "\""+ lastServer + "\""))){
                    // The restart branch of updateUI only writes to the log, so this button stays
                    // disabled after any restart until the row is pressed again.
                    restartBtn.setEnabled(false);
                    setBusy(true);
                    oper = new OperationThread(GUIController.RESTART_SERVER);
                    oper.start();
                }
                // dont update the table ( shows updated UI )
            }
        });
    
        stopBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                if(showConfirmationMessage(RB.getString(
                         this, "GUIView.StopServerTitle"),
                         RB.getString(this, "GUIView.ConfirmStopServer", "\""+ lastServer + "\""))){
                    stopBtn.setEnabled(false);
                    setBusy(true);
                    oper = new OperationThread(GUIController.STOP_SERVER);
                    oper.start();
                }
                // dont update the table ( refresh provides updated info )
            }
        });
    
        viewlogBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {

                // Without a pressed row there is no server to read the log setting from.
                if (lastServer == null) {
                    return;
                }

                // Called before the log file name is expanded, in the same order as the calls that
                // follow.
                JRun.setSystemProperties(lastServer);

                String jrunXml = getJRunXml(lastServer);
                // Reads the filename attribute of the FileLogEventHandler service, then expands
                // its variables against that server's system properties to get a real path.
                String logFileAttr = GUIController.getAttributeValue(
                         jrunXml,
                        "//service[@name=\"FileLogEventHandler\"]/attribute[@name=\"filename\"]/text()");
                String logFileName = PropertiesUtil.expandDynamicVariables(
                         logFileAttr,
                         null,
                         ServerManagement.getSystemProperties(lastServer));
                try {
                    // A null name makes the File constructor throw, which lands in the same
                    // handler, so every failure here reports the config file path.
                    File logFile = new File(logFileName);
                
                    if (logFile.exists()) {
                        new GUILogDialog(GUIView.this, RB.getString(this, "GUILogDialog.title"), logFile);
                    } else {
                        JOptionPane.showMessageDialog(
                             GUIView.this,
                             RB.getString(this, "GUILogDialog.logFileNotExists", logFile.getAbsolutePath()));
                    }
                } catch (Exception e) {
                    viewError(
                             RB.getString(
                                         GUIView.class,
                                         "GUIView.logFileNameRetrieveError",
                                         jrunXml),
                             e);
                }
            }
        });
        
        clearlogBtn.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent ae) {
                logArea.setText("");
            }
        });
    }
    
    // static methods
    public static ImageIcon getIcon(String fileName) {
        // Tries the thread's context class loader first and falls back to the system class loader
        // when that finds nothing.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL iconURL = cl.getResource("solberel/launcher/resources/" + fileName);
        if (iconURL == null) {
            iconURL = ClassLoader.getSystemResource("solberel/launcher/resources/" + fileName);
        }

        return new ImageIcon(iconURL);
    }

    
    /**
     * Background of every component named in UIConstants.UICOMPONENTS, set in setUIProperties.
     */
    public static Color getJRunColor() {
    	return new Color(225, 235, 230);
    }

    /**
     * Used only as the content pane's foreground in the constructor.
     */
    public static Color getJRunLightColor() {
        return new Color(80, 100, 90);
    }
    
    /**
     * Background for option panes and panels in setUIProperties.
     */
    public static Color getJRunDarkColor() {
        return new Color(115, 166, 140);
    }
    
    
    /**
     * Needs the window's final size, so call it after pack; e.g. a 1920×1080 screen and an 800×600
     * window give (560, 240). A window larger than the screen gets a negative position.
     */
    public static void centerWindow(Window win) {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        int xpos = (d.width - win.getSize().width) / 2;
        int ypos = (d.height - win.getSize().height) / 2;
        win.setLocation(xpos, ypos);
    }
    
    /**
     * UIManager defaults are read when components are created, so this must run before the window
     * is built; main calls it after setting the look and feel. A backslash separator is taken to
     * mean Windows, and English on Windows gets Arial 11 while everything else gets Dialog 11.
     */
    public static void setUIProperties() {
    	Locale currentLocale = Locale.getDefault();
        Font smallFont = new Font("Dialog", Font.PLAIN, 11);
        if (currentLocale.getLanguage().equalsIgnoreCase("en")
            && File.separator.equals("\\")) {
             smallFont = new Font("Arial", Font.PLAIN, 11);
        }
        
        if (File.separator.equals("\\")) {
            // Zero spacing and one-pixel cells make a chunked Windows-style progress bar fill
            // smoothly.
            UIManager.put("ProgressBar.cellSpacing", new Integer(0));
            UIManager.put("ProgressBar.cellLength", new Integer(1));
        }
        
        // For each name, sets the font and background keys; the explicit puts after the loop run
        // later, so they win for Panel and any other name they share.
        String[] uiElements = UIConstants.UICOMPONENTS;
        for (int i = 0; i < uiElements.length; i++) {
            UIManager.put(uiElements[i]+".font", smallFont);
            UIManager.put(uiElements[i]+".background", getJRunColor());
        }
        UIManager.put("OptionPane.background", getJRunDarkColor());
        UIManager.put("SplitPane.background", SystemColor.control);
        UIManager.put("Panel.background", getJRunDarkColor());
        UIManager.put("Tableheader.background", SystemColor.control);
        UIManager.put("ToolTip.background", SystemColor.info);
        UIManager.put("Table.focusCellHighlightBorder", BorderFactory.createEmptyBorder());
    }

    /**
     * Recurses into children before changing each child, so the whole tree below comp is set, but
     * comp itself is left unchanged.
     */
    public static void setUIState(Container comp, boolean enable) {
        Component[] allcomps = comp.getComponents();
        for (int i = 0; i < allcomps.length; i++) {
            if (allcomps[i] instanceof Container) {
                GUIView.setUIState((Container) allcomps[i], enable);
            }
            GUIView.setTextEnable(allcomps[i], enable);
        }
    }
    
    /**
     * Text components also change background: system control gray when disabled, white when
     * enabled; other components only change enabled state.
     */
    public static void setTextEnable(Component comp, boolean enable) {
        comp.setEnabled(enable);
        if (comp instanceof JTextComponent && !enable) {
            comp.setBackground(SystemColor.control);
        } else if (comp instanceof JTextComponent) {
            comp.setBackground(Color.white);
        }
    }
    public boolean showConfirmationMessage(String title, String message)
    {
       // Returns true only for YES; NO or closing the dialog gives false.
       int ret = JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION);
       if (ret == JOptionPane.YES_OPTION)
       {
          return true;
       }
       return false;
    }
 
   // Observer interface method
    public void update(Observable o, Object arg){
    }

    public void viewError(String message) {
        // Both variants clear the busy state before opening their dialog, so the window is not
        // left busy behind it.
        this.setBusy(false);
        new GUILogDialog(this, ERROR_DIALOG_TITLE, message);
    }
    
    public void viewError(String errorDescription, Throwable t) {
        this.setBusy(false);
        new ErrorDialog(this, ERROR_DIALOG_TITLE, errorDescription, t);
    }

    /**
     * Name of the last pressed row. It survives a refresh so loadServers can reselect it, and it
     * is read by the log button, the operation threads and MemoryThread.
     */
    private String lastServer = null;

    public String getLastServer() {
        return lastServer;
    }
    
    /**
     * Chooses start only for a stopped server, stop and restart only for a running one, and none
     * for NA; view log is enabled whatever the state.
     */
    private void setServer(String server){
        lastServer = server;
        
        if(model.isRunning(server)){
            setStartedState();
        }else if(model.isNA(server)){
            setNAState();
        }else{
            setStoppedState();
        }
        viewlogBtn.setEnabled(true);

    }
    
    public GUIController getController() {
        return this.controller;
    }

    public void setController(GUIController controller) {
        this.controller = controller;
    }

    private void setStartedState(){
        startBtn.setEnabled(false);
        restartBtn.setEnabled(true);
        stopBtn.setEnabled(true);
    }
    
    private void setStoppedState(){
        startBtn.setEnabled(true);
        restartBtn.setEnabled(false);
        stopBtn.setEnabled(false);
    }
    
    private void setNAState(){
        startBtn.setEnabled(false);
        restartBtn.setEnabled(false);
        stopBtn.setEnabled(false);
    }
    
    /**
     * Runs one controller operation off the event thread, so the window keeps repainting and the
     * timer keeps ticking while the call blocks.
     */
    private class OperationThread extends Thread{

        private int operation;
        
        public OperationThread(int operationType) {
            operation = operationType;
            // An empty log starts scrolling from 0; otherwise it continues from the scroll bar's
            // current maximum.
            if (logArea.getText().equals("")) {
                this.scrollBarMax = 0;
            } else {
                this.scrollBarMax =
			logAreaScroll.getVerticalScrollBar().getMaximum();
            }
        }
        /**
         * Field initializers run before the constructor body, so this 0 never overwrites the value
         * set above.
         */
        int scrollBarMax = 0;
        
        /**
         * Moves the scroll bar down one text line per message so the newest line stays in view,
         * e.g. row height 15 and a start of 300 give 315, then 330.
         */
        public void append(String text) {
            logArea.append(text);
            scrollBarMax += logAreaRowHeight;
            logAreaScroll.getVerticalScrollBar().setValue(scrollBarMax);
            logArea.append(NEWLINE);
        }
        /**
         * Compares the requested operation with the status the controller reports after
         * handleEvent. A successful start or stop also sets the buttons and the status cell, a
         * successful restart only logs, and every other combination logs the failure text.
         */
        private void updateUI(){
            // For a stop, STATUS_STOPPED and STATUS_NA both count as stopped.
            int state = getController().getLastServerStatus();
            if(operation==GUIController.START_SERVER && state==GUIModel.STATUS_STARTED){
                append(RB.getString(this, "GUIView.LogServerRunning", lastServer));
                setStartedState();
                if(selectedrow!=-1){
                    // A successful start writes the running text into the status column of the
                    // pressed row.
                    tablemodel.setValueAt(getServerStatus(state), selectedrow, 1);
                }
            }
            else if(operation==GUIController.RESTART_SERVER && state==GUIModel.STATUS_STARTED){
                append(RB.getString(this, "GUIView.LogServerRunning", lastServer));
            }
            else if(operation==GUIController.STOP_SERVER && ((state==GUIModel.STATUS_NA) || state==GUIModel.STATUS_STOPPED)){
                append(RB.getString(this, "GUIView.LogServerStopped", lastServer));
                setStoppedState();
                if(selectedrow!=-1){
                    // For a stop, getServerStatus returns an empty string for both stopped and NA,
                    // so the status cell is cleared.
                    tablemodel.setValueAt(getServerStatus(state), selectedrow, 1);
                }
            }
            else{
                append(RB.getString(this, "GUIView.LogStartServerFailed", lastServer));
            }
            setBusy(false);
        }

        /**
         * The three buttons pass only these three codes; any other code would return before the
         * timer starts or the busy state is cleared.
         */
        public void run(){
            String message = null;
            if (operation == GUIController.START_SERVER) {
                message = RB.getString(this, "GUIView.LogStartServer", lastServer);
            } else if (operation == GUIController.RESTART_SERVER) {
                message = RB.getString(this, "GUIView.LogRestartServer", lastServer);
            } else if (operation == GUIController.STOP_SERVER) {
                message = RB.getString(this, "GUIView.LogStopServer",  lastServer);
            }
            else{
                return;
            }
            
            // Started before the blocking controller call so the seconds count while it runs; the
            // timer stops only when operationCompleted is set.
            timer.start();
            append(message);
            // Blocks this thread until the controller returns; updateUI then reads the status the
            // controller recorded.
            getController().handleEvent(operation);
            updateUI();
        }
    }
    
    // returns a status panel for the application
    class StatusPanel extends JPanel implements Status {

        /**
         * Eight spaces stand in for empty text so the labels keep their height and some width.
         */
        private String DEF_LBL = "        ";
        private JLabel statusLbl = new JLabel(DEF_LBL);
        private JLabel memoryLbl = new JLabel(DEF_LBL);
        /**
         * With a maximum of 30 and one tick per second, the bar fills after 30 seconds and then
         * stays full while its text keeps counting, because the model clamps higher values.
         */
        private JProgressBar progressBar = new JProgressBar(0, 30);
        
        private String statusMessage;
        
        /**
         * Zero insets let the three bevelled cells reach the panel's edges.
         */
        public Insets getInsets() {
            return new Insets(0,0, 0, 0);
        }
        public StatusPanel() {
            statusLbl.setOpaque(true);
            memoryLbl.setOpaque(true);
            statusLbl.setBorder(BorderFactory.createLoweredBevelBorder());
            memoryLbl.setBorder(BorderFactory.createLoweredBevelBorder());
            progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
            progressBar.setStringPainted(true);
            progressBar.setString("");  
            initStatusPanel();
            MemoryThread memTh = new MemoryThread(this);
            memTh.start();
        }
        
        public void initStatusPanel() {
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            // layout components
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.BOTH;
            add(statusLbl, gbc);
    
            gbc.gridx = 2;
            gbc.weightx = 0.00;
            add(memoryLbl, gbc);
            
            gbc.gridx = 3;
            add(progressBar, gbc);
        }
    
        public void updateStatus(int progress, String message) {
            progressBar.setValue(progress);
            // Progress 0 clears the text rather than showing "0 secs", so an idle or reset bar is
            // blank.
            if(progress==0){
                progressBar.setString("");
            }
            else{
                progressBar.setString(progress+" secs");
            }
            updateStatus(message);
        }
        
        public void updateStatus(String message) {
            // Null and empty messages both show the blank placeholder, so a cleared label keeps
            // its size.
            if(message==null || message.length()==0){
                statusLbl.setText(DEF_LBL);
            }
            else{
                statusLbl.setText(message);
            }
        }
    
        public void updateMemory(String message){
            if(message==null || message.length()==0){
                memoryLbl.setText(DEF_LBL);
            }
            else{
                memoryLbl.setText(message);
            }
        }
        /**
         * Read by MemoryThread before each poll; once destroy clears it, the thread ends after at
         * most one more sleep of two seconds.
         */
        private boolean alive = true;
        
        public void destroy() {
            alive = false;
        }
    
        public boolean isAlive() {
            return alive;
        }
    }
   
    /**
     * Gives MemoryThread only the calls it needs on the panel, so the thread does not depend on
     * StatusPanel itself.
     */
    private interface Status {
        public void updateStatus(int progress, String message);
        public void updateStatus(String message);
        public void updateMemory(String message);
        public void destroy();
        public boolean isAlive();
    }
    
    /**
     * Polls every two seconds. The label is blank unless lastServer names a running server with a
     * positive total not below free. Values are whole megabytes by integer division, e.g.
     * 256,000,000 total and 56,000,000 free bytes show "200M / 256M".
     */
    class MemoryThread extends Thread {
        private Status status;
    
        public MemoryThread(Status statusTarget) {
            status = statusTarget;
        }
        public void run() {
            while (status.isAlive()) {
    
                if (GUIModel.isNullString(lastServer)
                        || !model.isRunning(lastServer)) {
                    status.updateMemory("");
                } else {
                    // megabytes are computed with 1000000
                    long total = Launcher.getServerTotalMemory(lastServer)/1000000;
                    long free = Launcher.getServerFreeMemory(lastServer)/1000000;
                    if ((total <= 0) || total < free) {
                        status.updateMemory("");
                    } else {
                        // A free value under one megabyte rounds to 0 and is shown as 1, e.g. 64
                        // total and 0 free gives 63M used.
                        if (free == 0) {
                            free = 1;
                        }
                        long used = (total - free);
                        if (used < 0) {
                            used = 0;
                        }
                        status.updateMemory("  " + used + "M / " + total + "M  ");
                    }
                }
    
                try {
                    // Any exception while sleeping, including an interrupt, is ignored and polling
                    // goes on while the panel is alive.
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
            }
        }
    }

}
