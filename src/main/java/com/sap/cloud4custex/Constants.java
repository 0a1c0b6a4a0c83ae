/*
 * Shared settings for the embedded servers: on/off switch, file URI prefix, IPC payload threshold
 * and local ports.
 */
package com.sap.cloud4custex;

public interface Constants {
    boolean ENABLE_EMBEDDED_WEBSERVER = true;
    String FILE_PROTOCOL= "file://";
    String LOCAL_RESOURCE_SERVER = "";
    int IPC_PAYLOAD_THRESHOLD = 200000; // 200 KB
    int EMBEDDED_SERVER_PORT = 9043;
    int WEBSOCKET_SERVER_PORT = 9044;
}
