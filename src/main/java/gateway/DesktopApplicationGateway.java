/*
 * Runs the gateway as a desktop application. initialize picks the UI language from the
 * configuration file or the system locale, locks the user directory and exits if it cannot, then
 * starts one Modbus TCP server per configured entry. Each server has its own single-thread
 * scheduler that polls it for new clients every 200 ms. startup loads stored connections and, when
 * a tray icon can be built, puts it in the system tray so closing the main frame only hides it.
 * The gatewayOn property, bound to the toggle action, records whether the servers run; shutdown
 * closes USB, releases the directory lock and removes the tray icon.
 */
package gateway;

import gateway.application.ApplicationLock;
import gateway.application.xml.GatewayConfigurationFile;
import gateway.application.xml.generated.GatewayConfigType;
import gateway.application.xml.generated.ModbusTcpServerListType;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.ModbusTCPSettings;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.weg.wcomm.modbus.management.ModbusTcpServerDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.server.modbus.tcp.TCPManagement;
import net.weg.wcomm.usb.USBCommProvider;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class DesktopApplicationGateway extends SingleFrameApplication {

    /**
     * FTP provider started and stopped by the FTP methods below; its user manager is handed to the
     * Modbus TCP settings dialog.
     */
    private final ModbusFtpClientImpl ftpClientProvider = new ModbusFtpClientImpl();
    /**
     * Null when the platform has no system tray or building the icon failed, and in that case no
     * exit listener is registered.
     */
    private TrayIcon trayIcon;

    /**
     * At startup load the connections and add the application to the system tray.
     * Closing the main frame then only hides it.
     */
    @Override
    protected void startup() {
        // The framework calls initialize before startup, so the servers are already running when
        // connections are loaded here.
        ConnectionHandler.load(this);

        trayIcon = createTray();
        if (trayIcon != null) {
            addToTray();
            // The listener is registered only when a tray icon exists, so without a tray, closing
            // the main frame exits as usual.
            addExitListener(new ExitListener() {

                public boolean canExit(EventObject e) {
                    // Closing the main frame hides the view and vetoes the exit; any other source,
                    // or a null event, lets the exit proceed.
                    if (e != null && e.getSource() == getMainFrame()) {
                        hide(DesktopApplicationGateway.this.getMainView());
                        return false;
                    }
                    return true;
                }

                public void willExit(EventObject event) {
                }
            });
        }
    }

    /**
     * This method is to initialize other windows before they are shown.
     *
     * It is invoked within the <tt>show</tt> method. Subclasses can override it
     * to initialize and configure additional windows and dialogs. By default it
     * does nothing.
     */
    @Override
    protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     *
     * @return the instance of DesktopApplicationGateway
     */
    public static DesktopApplicationGateway getApplication() {
        return Application.getInstance(DesktopApplicationGateway.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(DesktopApplicationGateway.class, args);
    }

    @Override
    protected void initialize(String[] args) {
        printAppInfo();
        // The file is read here only to pick the language; startCommunicationGateway reads the
        // same file again to build the servers.
        GatewayConfigType config = GatewayConfigurationFile.loadFile(new File(CONFIGURATION_DIR, GATEWAY_CONFIGURATION_FILE_NAME).getPath());

        m_strLanguage = GatewayConfigurationFile.getLanguage(config);

        // With no language in the file, the system locale decides; for example, de_DE has language
        // "de", which falls to the default branch and gives English.
        if (m_strLanguage == null) {
            switch (Locale.getDefault().getLanguage()) {
                case "en":
                    m_strLanguage = ENGLISH_LANGUAGE;
                    break;
                case "pt":
                    m_strLanguage = PORTUGUESE_LANGUAGE;
                    break;
                case "es":
                    m_strLanguage = SPANISH_LANGUAGE;
                    break;
                default:
                    m_strLanguage = ENGLISH_LANGUAGE;
                    break;
            }
        }

        // The chosen language becomes the default locale with a fixed country, so "portuguese"
        // gives pt_BR; any other string matches no case and leaves the locale unchanged.
        switch (m_strLanguage) {
            case ENGLISH_LANGUAGE:
                Locale.setDefault(new Locale("en", "US"));
                break;
            case PORTUGUESE_LANGUAGE:
                Locale.setDefault(new Locale("pt", "BR"));
                break;
            case SPANISH_LANGUAGE:
                Locale.setDefault(new Locale("es", "ES"));
                break;
        }

        // verifica se já existe uma instancia da aplicação rodando
        lock();

        try {
            // An IOException from starting the servers skips the msg file and is only logged, so
            // the application still comes up.
            startCommunicationGateway();

            // An empty file named msg is created in the working directory when it is absent; a
            // failure here is logged the same way.
            File file = new File("msg");
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException ex) {
            Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, ex.getMessage());
        }
    }

    @Override
    protected void shutdown() {
        // guarda o estado da janela somente se ela foi criada
        if (!GraphicsEnvironment.isHeadless() && applicationView != null) {
            super.shutdown();
        }
        // Finaliza a conexão com o USB, se ela existir
        USBCommProvider.getInstance().closeUSBComm();

        // libera o diretório de usuário
        m_applicationLock.unLockUserDirectory();

        // A no-op when no tray icon was created.
        removeFromTray();
    }
    /**
     * Stays null until the window is first requested; shutdown and the hide coil in
     * GatewayConnection test it before using it.
     */
    DesktopApplicationGatewayView applicationView = null;

    /**
     * Returns the main view of the application, creating it on first use.
     *
     * @return the instance of DesktopApplicationGatewayView
     */
    public synchronized DesktopApplicationGatewayView getDesktopApplicationGatewayView() {
        // The method is synchronized, so two callers cannot both see null and build two separate
        // views.
        if (applicationView == null) {
            applicationView = new DesktopApplicationGatewayView(this);
        }
        return applicationView;
    }

    protected TrayIcon createTray() {
        TrayIcon icon = null;
        if (SystemTray.isSupported()) {
            String strToolTip = getContext().getResourceMap().getString("Application.title");
            // Any NullPointerException while building the icon, for example from a missing
            // resource, is logged and makes the method return null, so the application runs
            // without a tray.
            try {
                Image image = getContext().getResourceMap().getImageIcon("trayIcon").getImage();

                // construct a TrayIcon
                icon = new TrayIcon(image, strToolTip);
                icon.setImageAutoSize(true);

                // set the TrayIcon properties
                icon.addActionListener(getContext().getActionMap().get("open"));
                icon.setPopupMenu(createMenu());

            } catch (NullPointerException ex) {
                Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.INFO, ex.getMessage());
                icon = null;
            }
        } else {
            Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.INFO, "SystemTray is not supported");
        }
        return icon;
    }

    /**
     * Builds the tray menu from the framework's open and quit actions, using each action's NAME
     * value as the item label.
     */
    protected PopupMenu createMenu() {
        PopupMenu popup = new PopupMenu();
        MenuItem openMenuItem = new MenuItem();
        openMenuItem.setName("openMenuItem");
        openMenuItem.addActionListener(getContext().getActionMap().get("open"));
        openMenuItem.setLabel((String) getContext().getActionMap().get("open").getValue(javax.swing.Action.NAME));
        popup.add(openMenuItem);
        popup.addSeparator();
        MenuItem exitMenuItem = new MenuItem();
        exitMenuItem.setName("exitMenuItem");
        exitMenuItem.addActionListener(getContext().getActionMap().get("quit"));
        exitMenuItem.setLabel((String) getContext().getActionMap().get("quit").getValue(javax.swing.Action.NAME));
        popup.add(exitMenuItem);
        return popup;
    }

    /**
     * Returns false and logs when the tray rejects the icon; startup ignores the result.
     */
    public boolean addToTray() {
        try {
            SystemTray.getSystemTray().add(trayIcon);
            return true;
        } catch (AWTException e) {
            Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.INFO, "TrayIcon could not be added.");
            return false;
        }
    }

    public void removeFromTray() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
    }

    @Action
    public void open() {
        // The first call builds the view through the lazy getter; the frame icon is set again from
        // the trayIcon resource on every call.
        show(getDesktopApplicationGatewayView());
        getMainFrame().setIconImage(getContext().getResourceMap().getImageIcon("trayIcon").getImage());
    }

    private void printAppInfo() {
        System.out.println("Application: " + getContext().getResourceMap().getString("Application.name"));
        System.out.println("Version: " + getContext().getResourceMap().getString("Application.version"));
    }

    private void lock() {
        m_applicationLock = new ApplicationLock();
        // If the lock fails, a modal error dialog blocks initialize until it is dismissed, and
        // then exit is requested.
        if (m_applicationLock.lockUserDirectory() == false) {
            JOptionPane.showMessageDialog(null, getContext().getResourceMap().getString("LockUserDir"),
                    getContext().getResourceMap().getString("Application.name"), JOptionPane.ERROR_MESSAGE);
            exit();
        }
    }

    public List<ModbusTcpServerListType> getModbusTcpServerList() {
        return modbusTcpServerList;
    }

    public List<TCPManagement> getCommunicationServers() {
        return communicationServers;
    }

    /**
     * Created in lock and released in shutdown.
     */
    private ApplicationLock m_applicationLock = null;
    /**
     * Null while the gateway is off; toggleCommunicationGateway uses null as its on/off test, and
     * each start replaces the list.
     */
    private List<TCPManagement> communicationServers;
    /**
     * One scheduler for each server that was built successfully, kept so that all of them can be
     * stopped when the gateway is toggled off.
     */
    private List<ScheduledExecutorService> communicationSchedulers;
    /**
     * Null until initialize resolves it; afterwards it holds whatever the configuration names, or
     * one of the three language constants.
     */
    private String m_strLanguage = null;
    private List<ModbusTcpServerListType> modbusTcpServerList;

    public String getLanguage() {
        return m_strLanguage;
    }

    public void setLanguage(String m_strLanguage) {
        this.m_strLanguage = m_strLanguage;
    }

    public void startCommunicationGateway() throws IOException {
        // Re-reading the file lets a restart through the toggle action pick up the edited server
        // list and language.
        GatewayConfigType config = GatewayConfigurationFile.loadFile(new File(CONFIGURATION_DIR, GATEWAY_CONFIGURATION_FILE_NAME).getPath());

        // a configuration without a language keeps the one chosen at start
        if (GatewayConfigurationFile.getLanguage(config) != null) {
            m_strLanguage = GatewayConfigurationFile.getLanguage(config);
        }

        modbusTcpServerList = config.getModbusTcpServerList();

        communicationServers = new ArrayList<>();
        communicationSchedulers = new ArrayList<>();
        modbusTcpServerList.forEach(s -> {
            // A server whose construction throws is logged and skipped, so the other entries still
            // start; an authorized address that does not resolve is also logged and skipped.
            try {
                TCPManagement communicationServer = new TCPManagement(s.getPortNumber());
                communicationServers.add(communicationServer);
                communicationServer.subscribeClients(s.getSubscribe());
                s.getAuthorizedAddress().forEach(authorizedAddress -> {
                    try {
                        communicationServer.addAuthorizedAddress(InetAddress.getByName(authorizedAddress));
                    } catch (UnknownHostException ex1) {
                        Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                });
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                communicationSchedulers.add(scheduler);
                // Runs addTCPClientConnection at once and then 200 ms after each call finishes, so
                // a slow call delays the next one instead of overlapping it.
                scheduler.scheduleWithFixedDelay(() -> {
                            communicationServer.addTCPClientConnection();
                        }, 0, 200, TimeUnit.MILLISECONDS);
            } catch (IOException ex) {
                Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, ex.getMessage());
            }
        });
        // Registered on every start, including each restart through the toggle action.
        ModbusTcpServerDeviceConnection serverConnection = new GatewayConnection();
        TargetDeviceConnectionManager.addServerDeviceConnection(serverConnection);
        setGatewayOn(true);
    }

    public void startFtpServer() throws IOException {
        ftpClientProvider.startFtpServer();
        // If starting throws, store is not reached; the same holds for stopFtpServer.
        ConnectionHandler.store();
    }

    public boolean isFtpServerOn() {
        return ftpClientProvider.isFtpServerOn();
    }

    public void stopFtpServer() throws IOException {
        ftpClientProvider.stopFtpServer();
        ConnectionHandler.store();
    }

    /**
     * selectedProperty keeps the action's selected state tied to gatewayOn, which both branches
     * update.
     */
    @Action(selectedProperty = "gatewayOn")
    public void toggleCommunicationGateway() {
        // A failed start is logged and leaves gatewayOn false.
        if (communicationServers == null) {
            try {
                startCommunicationGateway();
            } catch (IOException ex) {
                Logger.getLogger(DesktopApplicationGateway.class.getName()).log(Level.SEVERE, "Could not start server: {0}", ex.getMessage());
            }
        } else {
            // Schedulers are shut down first, which cancels their periodic polling before each
            // server is closed; a poll already running may still finish.
            communicationSchedulers.forEach(ScheduledExecutorService::shutdown);
            communicationServers.forEach(s -> {
                s.shutDownServer();
            });
            communicationServers = null;
            setGatewayOn(false);
        }
    }
    /**
     * Starts true before any server is started.
     */
    private boolean gatewayOn = true;

    /**
     * @return the gatewayOn
     */
    public boolean isGatewayOn() {
        return gatewayOn;
    }

    /**
     * @param on the gatewayOn to set
     */
    public void setGatewayOn(boolean on) {
        // The old value is read first so listeners receive both the previous and the new value of
        // the bound property.
        boolean old = isGatewayOn();
        gatewayOn = on;
        firePropertyChange("gatewayOn", old, isGatewayOn());
    }

    @Action
    public void showModbusTCPSettings() {
        JFrame mainFrame = DesktopApplicationGateway.getApplication().getMainFrame();
        // The dialog receives the FTP user manager and is centred on the main frame before the
        // framework shows it.
        JDialog dialog = new ModbusTCPSettings(mainFrame, ftpClientProvider.getUserManager());
        dialog.setLocationRelativeTo(mainFrame);
        DesktopApplicationGateway.getApplication().show(dialog);
    }

    /**
     * Resolved against the working directory as conf/gateway_configuration.xml.
     */
    public static final String CONFIGURATION_DIR = "conf";
    public static final String GATEWAY_CONFIGURATION_FILE_NAME = "gateway_configuration.xml";
    /**
     * Language values as stored in the configuration file and in m_strLanguage.
     */
    public static final String ENGLISH_LANGUAGE = "english";
    public static final String PORTUGUESE_LANGUAGE = "portuguese";
    public static final String SPANISH_LANGUAGE = "spanish";
}
