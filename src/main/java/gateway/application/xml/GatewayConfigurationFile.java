/*
 * Reads and writes the gateway file, conf/gateway_configuration.xml: the language and the Modbus
 * TCP servers that the gateway starts.
 */
package gateway.application.xml;

import gateway.application.xml.generated.GatewayConfigType;
import gateway.application.xml.generated.ObjectFactory;

public class GatewayConfigurationFile {

    /**
     * Returns null when the file is missing or unreadable.
     */
    public static GatewayConfigType loadFile(String strFileName) {
        return (GatewayConfigType) ConfigurationFile.read(strFileName);
    }

    /**
     * The configured language, or null when there is no configuration or it names none.
     */
    public static String getLanguage(GatewayConfigType config) {
        return config == null ? null : config.getLanguage();
    }

    public static void writeFile(String strFileName, GatewayConfigType config) {
        ConfigurationFile.write(strFileName, new ObjectFactory().createGatewayConfig(config));
    }
}
