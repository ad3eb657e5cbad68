// Stand-in for the unavailable EasyBLE library (cn.wandersnail.ble): settings of a connection.
package cn.wandersnail.ble;

/**
 * Settings of a connection: how long connecting and each request may take, whether a lost link is
 * connected again, and connectGatt's autoConnect.
 */
public class ConnectionConfiguration {
    int connectTimeoutMillis = 10000;
    int requestTimeoutMillis = 3000;
    boolean autoReconnect;
    boolean useAutoConnect;

    public ConnectionConfiguration setConnectTimeoutMillis(int millis) {
        connectTimeoutMillis = millis;
        return this;
    }

    public ConnectionConfiguration setRequestTimeoutMillis(int millis) {
        requestTimeoutMillis = millis;
        return this;
    }

    public ConnectionConfiguration setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        return this;
    }

    public ConnectionConfiguration setUseAutoConnect(boolean useAutoConnect) {
        this.useAutoConnect = useAutoConnect;
        return this;
    }
}
