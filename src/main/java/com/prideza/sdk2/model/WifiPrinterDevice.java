package com.prideza.sdk2.model;

/**
 * A network printer, filled from a UDP search reply or added by IP and port
 */
public class WifiPrinterDevice extends PrinterDevice {
    private String id;
    private String name;
    private String version;
    private String mfc;
    private String sn;
    /**
     * Formatted "XX-XX-XX-XX-XX-XX"
     */
    private String mac;
    private boolean dhcp;
    private String dhcpTimeout;
    private String ip;
    private String netmask;
    private String gateway;
    /**
     * A reply without a port keeps the raw printing port 9100.
     */
    private int port = 9100;

    public WifiPrinterDevice() {
        super();
    }

    /**
     * The name set by {@link #setName(String)}, or the IP when there is none, so the result is
     * never null.
     */
    @Override
    public String getPrinterName() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return ip == null ? "" : ip;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMfc() {
        return mfc;
    }

    public void setMfc(String mfc) {
        this.mfc = mfc;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public String getDhcpTimeout() {
        return dhcpTimeout;
    }

    public void setDhcpTimeout(String dhcpTimeout) {
        this.dhcpTimeout = dhcpTimeout;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
