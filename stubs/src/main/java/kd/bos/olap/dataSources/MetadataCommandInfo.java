// Stand-in for the host API: an OLAP metadata command (action, metadata type, name).
package kd.bos.olap.dataSources;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;

public class MetadataCommandInfo {
    private CommandTypes action;
    private MetadataTypes metadataType;
    private String name;

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
