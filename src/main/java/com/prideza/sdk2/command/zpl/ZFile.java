/*
 * Holds a ZPL file reference made of a memory device, a name and a type, and renders it as one
 * string with toString.
 */
package com.prideza.sdk2.command.zpl;

/**
 * Represents a file of zpl
 * <p>
 */
public class ZFile {
    private MemoryDevice memoryDevice;
    private String name;
    private ZFileType type;

    public ZFile(MemoryDevice memoryDevice, String name, ZFileType type) {
        this.memoryDevice = memoryDevice;
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // toString is called on both memoryDevice and type, so neither may be null. For example, a
        // device that prints as R, name LOGO and a type that prints as GRF give R:LOGO.GRF.
        sb.append(memoryDevice.toString()).append(":").append(name).append(".").append(type.toString());
        return sb.toString();
    }

    public ZFileType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public MemoryDevice getMemoryDevice() {
        return memoryDevice;
    }
}
