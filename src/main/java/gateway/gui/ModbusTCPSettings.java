/*
 * Dialog for the gateway's settings: the Modbus TCP servers of conf/gateway_configuration.xml
 * (saved with OK, applied when the gateway is switched off and on again), the FTP server switch
 * and the FTP users. The texts come from the class's resource map, injected by component name.
 */
package gateway.gui;

import gateway.DesktopApplicationGateway;
import gateway.application.xml.GatewayConfigurationFile;
import gateway.application.xml.generated.GatewayConfigType;
import gateway.application.xml.generated.ModbusTcpServerListType;
import gateway.application.xml.generated.ObjectFactory;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jdesktop.application.ResourceMap;

/**
 * Modal dialog. Server edits change the in-memory configuration at once but reach the file only
 * through OK; Cancel just disposes, and each new dialog rereads the file. The FTP switch and the
 * user buttons act on the running server and user store immediately, whichever button closes the
 * dialog.
 */
public class ModbusTCPSettings extends JDialog {

    private static final String FILE_NAME = new File(DesktopApplicationGateway.CONFIGURATION_DIR,
            DesktopApplicationGateway.GATEWAY_CONFIGURATION_FILE_NAME).getPath();

    private final DesktopApplicationGateway application = DesktopApplicationGateway.getApplication();
    private final ResourceMap resourceMap = application.getContext().getResourceMap(ModbusTCPSettings.class);
    private final UserManager userManager;
    /** The configuration edited in memory; a missing file gives an empty one. */
    private final GatewayConfigType config = Objects.requireNonNullElseGet(
            GatewayConfigurationFile.loadFile(FILE_NAME), GatewayConfigType::new);
    /**
     * The model holds the very objects in config's server list, so editing one in place changes
     * both.
     */
    private final DefaultListModel<ModbusTcpServerListType> serverModel = new DefaultListModel<>();
    /**
     * Each component's name is the key prefix under which injectComponents finds its texts in the
     * resource map.
     */
    private final JList<ModbusTcpServerListType> serverList = named(new JList<>(serverModel), "serverList");
    private final JTextField portField = named(new JTextField(6), "portField");
    private final JCheckBox subscribeCheckBox = named(new JCheckBox(), "subscribeCheckBox");
    private final JTextField addressesField = named(new JTextField(20), "addressesField");
    private final JCheckBox ftpCheckBox = named(new JCheckBox(), "ftpCheckBox");
    private final DefaultListModel<String> userModel = new DefaultListModel<>();
    private final JList<String> userList = named(new JList<>(userModel), "userList");
    private final JTextField userNameField = named(new JTextField(10), "userNameField");
    private final JPasswordField passwordField = named(new JPasswordField(10), "passwordField");
    private final JTextField homeDirectoryField = named(new JTextField(20), "homeDirectoryField");

    public ModbusTCPSettings(JFrame parent, UserManager userManager) {
        super(parent, true);
        this.userManager = userManager;
        setName("ModbusTCPSettings");
        config.getModbusTcpServerList().forEach(serverModel::addElement);
        serverList.setVisibleRowCount(4);
        userList.setVisibleRowCount(4);
        // Each row shows the server.text resource formatted with the port, the subscribe flag and
        // the addresses joined by ", ".
        serverList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                ModbusTcpServerListType server = (ModbusTcpServerListType) value;
                return super.getListCellRendererComponent(list, resourceMap.getString("server.text", server.getPortNumber(),
                        server.getSubscribe(), String.join(", ", server.getAuthorizedAddress())), index, selected, focus);
            }
        });
        // Copies the selected server into the fields. With several selected, the last one's values
        // stay; an empty selection leaves the fields as they are.
        serverList.addListSelectionListener(e -> serverList.getSelectedValuesList().forEach(server -> {
            portField.setText(String.valueOf(server.getPortNumber()));
            subscribeCheckBox.setSelected(server.getSubscribe());
            addressesField.setText(String.join(",", server.getAuthorizedAddress()));
        }));
        ftpCheckBox.setSelected(application.isFtpServerOn());
        // An action listener fires on user clicks but not on setSelected, so resetting the box
        // after a failure does not call this again.
        ftpCheckBox.addActionListener(e -> toggleFtpServer());
        refreshUsers();

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        add(row(label("serversLabel")));
        add(new JScrollPane(serverList));
        add(row(label("portLabel"), portField, subscribeCheckBox, label("addressesLabel"), addressesField));
        add(row(button("addServerButton", this::addServer), button("changeServerButton", this::changeServer),
                button("removeServerButton", this::removeServer)));
        add(row(label("noteLabel")));
        add(row(ftpCheckBox));
        add(row(label("usersLabel")));
        add(new JScrollPane(userList));
        add(row(label("userNameLabel"), userNameField, label("passwordLabel"), passwordField));
        add(row(label("homeDirectoryLabel"), homeDirectoryField, button("addUserButton", this::addUser),
                button("removeUserButton", this::removeUser)));
        add(row(button("okButton", this::save), button("cancelButton", this::dispose)));
        // Injection finds components by name among those already added, so it must follow the
        // layout. pack comes after it so the size fits the injected texts.
        resourceMap.injectComponents(this);
        pack();
    }

    /** Copies the port, subscribe and authorized address fields into a server. */
    private void fill(ModbusTcpServerListType server) {
        // A port that is not a whole number throws NumberFormatException here, before anything
        // changes, so addServer then adds nothing. Surrounding spaces are trimmed: " 502 " gives
        // 502.
        server.setPortNumber(Integer.parseInt(portField.getText().trim()));
        server.setSubscribe(subscribeCheckBox.isSelected());
        server.getAuthorizedAddress().clear();
        for (String address : addressesField.getText().split(",")) {
            if (!address.isBlank()) {
                server.getAuthorizedAddress().add(address.trim());
            }
        }
    }

    private void addServer() {
        ModbusTcpServerListType server = new ObjectFactory().createModbusTcpServerListType();
        fill(server);
        // The same new object goes into both the configuration and the list model, which keeps the
        // two in step.
        config.getModbusTcpServerList().add(server);
        serverModel.addElement(server);
    }

    private void changeServer() {
        // Every selected server gets the same field values. repaint is needed because changing the
        // objects in place does not notify the model.
        serverList.getSelectedValuesList().forEach(this::fill);
        serverList.repaint();
    }

    private void removeServer() {
        // getSelectedValuesList returns a new list, so removing from the model does not disturb
        // the loop. remove matches by identity, since the binding does not override equals.
        serverList.getSelectedValuesList().forEach(server -> {
            config.getModbusTcpServerList().remove(server);
            serverModel.removeElement(server);
        });
    }

    /** Writes the whole configuration, language and revision included, and closes. */
    private void save() {
        // The whole configuration object is written, so the language and anything else read from
        // the file go back out with the server edits.
        GatewayConfigurationFile.writeFile(FILE_NAME, config);
        dispose();
    }

    private void toggleFtpServer() {
        try {
            if (ftpCheckBox.isSelected()) {
                application.startFtpServer();
            } else {
                application.stopFtpServer();
            }
        } catch (IOException ex) {
            // When starting or stopping fails, the error is shown and the box is set back to the
            // server's actual state.
            showError(ex);
            ftpCheckBox.setSelected(application.isFtpServerOn());
        }
    }

    private void refreshUsers() {
        // When getAllUserNames fails, the list is left empty.
        userModel.clear();
        try {
            for (String name : userManager.getAllUserNames()) {
                userModel.addElement(name);
            }
        } catch (FtpException ex) {
            showError(ex);
        }
    }

    private void addUser() {
        // The name is checked before the home directory, so with both blank only the name is
        // reported. The password may be empty.
        String missing = userNameField.getText().isBlank() ? "userNameLabel.text"
                : homeDirectoryField.getText().isBlank() ? "homeDirectoryLabel.text" : null;
        if (missing != null) {
            JOptionPane.showMessageDialog(this, resourceMap.getString("missingField.text", resourceMap.getString(missing)),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        BaseUser user = new BaseUser();
        user.setName(userNameField.getText());
        user.setPassword(new String(passwordField.getPassword()));
        user.setHomeDirectory(homeDirectoryField.getText());
        user.setEnabled(true);
        user.setAuthorities(List.of(new WritePermission()));
        try {
            userManager.save(user);
        } catch (FtpException ex) {
            showError(ex);
        }
        // The list is read again even after a failed save, so it shows what the store actually
        // holds.
        refreshUsers();
    }

    private void removeUser() {
        // The try wraps the whole loop, so the first failed delete stops the rest.
        try {
            for (String name : userList.getSelectedValuesList()) {
                userManager.delete(name);
            }
        } catch (FtpException ex) {
            showError(ex);
        }
        refreshUsers();
    }

    private void showError(Exception ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Returns the same component with its type kept, so it can be used in field initialisers.
     */
    private static <T extends Component> T named(T component, String name) {
        component.setName(name);
        return component;
    }

    private static JLabel label(String name) {
        return named(new JLabel(), name);
    }

    private static JButton button(String name, Runnable action) {
        JButton button = named(new JButton(), name);
        button.addActionListener(e -> action.run());
        return button;
    }

    private static JPanel row(JComponent... components) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JComponent component : components) {
            row.add(component);
        }
        return row;
    }
}
