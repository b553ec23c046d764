// Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario), which no registry serves.
package com.starmicronics.stario;

public class PortInfo {
    private final String portName;
    private final String modelName;

    PortInfo(String portName, String modelName) {
        this.portName = portName;
        this.modelName = modelName;
    }

    public String getPortName() { return portName; }
    public String getModelName() { return modelName; }
}
